// Stand-in for the file upload library: it uploads each file by HTTP POST to the upload domain,
// on its own thread.
package com.ss.ttuploader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TTImageUploader {
    private String[] filePaths = new String[0];
    private String userKey;
    private String authorization;
    private String uploadDomain;
    private String objectType;
    private boolean openBoe;
    private TTImageUploaderListener listener;
    private volatile boolean stopped;

    public void setFilePath(int count, String[] paths) {
        filePaths = paths;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setImageUploadDomain(String uploadDomain) {
        this.uploadDomain = uploadDomain;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /** The host's test environment; this stand-in has only the one domain. */
    public void setOpenBoe(boolean openBoe) {
        this.openBoe = openBoe;
    }

    public void setListener(TTImageUploaderListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            boolean allUp = true;
            for (String path : filePaths) {
                if (stopped) {
                    return;
                }
                TTImageInfo info = new TTImageInfo();
                JSONObject event = new JSONObject();
                try {
                    event.put("file", path);
                    info.mImageToskey = upload(path);
                    event.put("key", info.mImageToskey);
                } catch (UploadException e) {
                    info.mErrcode = e.code;
                    put(event, "errcode", e.code);
                } catch (IOException | JSONException e) {
                    info.mErrcode = -1;
                    put(event, "errcode", -1);
                }
                UploadEventManager.instance.add(event);
                allUp &= info.mImageToskey != null;
                notify(info.mImageToskey != null ? 3 : 4, info);
            }
            notify(allUp ? 0 : 2, null);
        }).start();
    }

    public void stop() {
        stopped = true;
    }

    private void notify(int state, TTImageInfo info) {
        if (!stopped && listener != null) {
            listener.onNotify(state, 0, info);
        }
    }

    private static void put(JSONObject event, String name, int value) {
        try {
            event.put(name, value);
        } catch (JSONException ignored) {
            // a plain int always fits
        }
    }

    /**
     * Sends the file's bytes and returns the key that the domain keeps it under.
     */
    private String upload(String path) throws IOException, JSONException, UploadException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        URL url = new URL(uploadDomain + "/upload?user_key=" + URLEncoder.encode(userKey, StandardCharsets.UTF_8)
                + "&object_type=" + URLEncoder.encode(String.valueOf(objectType), StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new UploadException(status);
        }
        try (InputStream in = connection.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (answer.optInt("code", -1) != 0) {
                throw new UploadException(answer.optInt("code", -1));
            }
            return answer.getString("key");
        }
    }

    private static class UploadException extends Exception {
        final int code;

        UploadException(int code) {
            super("upload refused: " + code);
            this.code = code;
        }
    }
}
