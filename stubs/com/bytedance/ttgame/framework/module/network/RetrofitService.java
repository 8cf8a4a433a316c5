// Stand-in for the SDK host's HTTP service: it makes the requests that the annotations of
// g.wrapper.baselib.ttnet describe, with HttpURLConnection and Gson.
package com.bytedance.ttgame.framework.module.network;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;

import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.cz;
import g.wrapper.baselib.ttnet.dt;
import g.wrapper.baselib.ttnet.ee;
import g.wrapper.baselib.ttnet.eg;
import g.wrapper.baselib.ttnet.eh;
import g.wrapper.baselib.ttnet.ei;
import g.wrapper.baselib.ttnet.eu;
import g.wrapper.baselib.ttnet.fa;
import g.wrapper.baselib.ttnet.fg;
import g.wrapper.baselib.ttnet.fs;
import g.wrapper.baselib.ttnet.go;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RetrofitService implements IRetrofitService {
    private static final Gson GSON = new Gson();

    @Override
    public IRetrofit createNewRetrofit(String baseUrl) {
        return new IRetrofit() {
            @Override
            public <T> T create(Class<T> api) {
                return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api},
                        (proxy, method, args) -> call(baseUrl, method, args)));
            }
        };
    }

    /**
     * A method returning cw makes its request when the caller hands it a callback; one returning
     * LiveData makes it when the LiveData becomes active.
     */
    private static Object call(String baseUrl, Method method, Object[] args) {
        ParameterizedType returnType = (ParameterizedType) method.getGenericReturnType();
        if (returnType.getRawType() == LiveData.class) {
            Type bodyType = ((ParameterizedType) returnType.getActualTypeArguments()[0]).getActualTypeArguments()[0];
            return new LiveData<ApiResponse<Object>>() {
                private boolean requested;

                @Override
                protected void onActive() {
                    if (requested) {
                        return;
                    }
                    requested = true;
                    new Thread(() -> {
                        try {
                            dt<Object> response = execute(baseUrl, method, args, bodyType);
                            postValue(new ApiResponse<>(response.b().c(), response.f(),
                                    response.e() ? null : "HTTP " + response.b().c()));
                        } catch (IOException e) {
                            postValue(new ApiResponse<>(0, null, e.toString()));
                        }
                    }).start();
                }
            };
        }
        Type bodyType = returnType.getActualTypeArguments()[0];
        return new cw<Object>() {
            @Override
            public void a(cz<Object> callback) {
                new Thread(() -> {
                    dt<Object> response;
                    try {
                        response = execute(baseUrl, method, args, bodyType);
                    } catch (IOException e) {
                        callback.a(this, e);
                        return;
                    }
                    callback.a(this, response);
                }).start();
            }
        };
    }

    private static dt<Object> execute(String baseUrl, Method method, Object[] args, Type bodyType) throws IOException {
        ei get = method.getAnnotation(ei.class);
        String path = get != null ? get.a() : method.getAnnotation(eu.class).a();
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        String wholeUrl = null;
        go timeouts = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof fa) {
                    append(query, ((fa) annotation).a(), args[i]);
                } else if (annotation instanceof eg) {
                    for (Map.Entry<?, ?> field : ((Map<?, ?>) args[i]).entrySet()) {
                        append(form, field.getKey(), field.getValue());
                    }
                } else if (annotation instanceof fg) {
                    wholeUrl = (String) args[i];
                } else if (annotation instanceof ee) {
                    timeouts = (go) args[i];
                }
            }
        }
        String url = new URL(new URL(baseUrl), wholeUrl != null ? wholeUrl : path).toString();
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(get != null ? "GET" : "POST");
        if (timeouts != null) {
            connection.setConnectTimeout((int) timeouts.c);
            connection.setReadTimeout((int) timeouts.d);
        }
        if (method.isAnnotationPresent(eh.class)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (bodyType == fs.class) {
            return new dt<>(status, in == null || status >= 300 ? null : (fs) () -> in);
        }
        String text = "";
        if (in != null) {
            try (InputStream body = in) {
                text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new dt<>(status, text.isEmpty() ? null : GSON.fromJson(text, bodyType));
    }

    /** A null value is left out, as a missing parameter. */
    private static void append(StringBuilder pairs, Object name, Object value) {
        if (value == null) {
            return;
        }
        if (pairs.length() > 0) {
            pairs.append('&');
        }
        pairs.append(URLEncoder.encode(String.valueOf(name), StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
    }
}
