/*
 * Two cloud flows for voice messages, each returning a new MediatorLiveData that results are
 * posted to. Download checks connectivity, asks the game server for a voice URL, fetches the file
 * from that URL's host and writes it under the store path on a background executor. Upload fetches
 * upload credentials on a service executor, sends the recorded file with the image uploader, and
 * when that file finishes registers the uploaded key with language and region codes; the server's
 * reply to that call becomes the result. Failures are posted as error results such as -202 or -103
 * rather than thrown.
 */
package sdk.optional.voice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.Resource;
import com.bytedance.ttgame.framework.module.network.livedata.NetworkOnlyBoundResource;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.voice.api.VoiceApi;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.ss.ttuploader.TTImageInfo;
import com.ss.ttuploader.TTImageUploader;
import com.ss.ttuploader.TTImageUploaderListener;
import com.ss.ttuploader.UploadEventManager;

import g.wrapper.baselib.ttnet.cw;
import g.wrapper.baselib.ttnet.cz;
import g.wrapper.baselib.ttnet.dt;
import g.wrapper.baselib.ttnet.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * 处理和云端信息有关的逻辑
 */
public class CloudVoiceRepository {
    private VoiceParamsProvider paramsProvider;
    private Context context;
    private String storePath;
    /**
     * Each startUpload stops the previous uploader before creating a new one, and release() stops
     * the current one.
     */
    private TTImageUploader imageUploader;

    public CloudVoiceRepository(VoiceParamsProvider paramsProvider, Context context, String storePath) {
        // Stores the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.storePath = storePath;
        this.paramsProvider = paramsProvider;
    }

    /**
     * 远程获取语音下载地址接口
     */
    public LiveData<VoiceUrlResult> fetchVoiceUrl(String voiceId) {
        // 每次请求都重新创建一个新的 mediatorLiveData
        final MediatorLiveData<VoiceUrlResult> downloadResult = new MediatorLiveData<>();
        // The LiveData is returned before any value is posted; observers receive the result once
        // the network check or the request finishes.
        requestVoiceUrl(voiceId, downloadResult);
        return downloadResult;
    }

    /**
     * After this, the network check fails, so later fetchVoiceUrl calls post -202 and later
     * uploads post -103.
     */
    public void release() {
        context = null;
        storePath = null;
        if (imageUploader != null) {
            imageUploader.stop();
        }
    }

    /**
     * Error -202 marks both "no network" here and a failed file download in downloadVoiceFile, so
     * callers cannot tell the two apart by code.
     */
    private void requestVoiceUrl(final String voiceId, final MediatorLiveData<VoiceUrlResult> downloadResult) {
        if (!isNetworkAvailable(context)) {
            downloadResult.postValue(VoiceUrlResult.error(-202,
                    "current network is off."));
            return;
        }

        // Statuses other than SUCCESS and ERROR that reach the observer below are ignored.
        final LiveData<Resource<VoiceUrlResponse>> webLiveData
                = new NetworkOnlyBoundResource<VoiceUrlResponse>() {
            @NonNull
            @Override
            protected LiveData<ApiResponse<VoiceUrlResponse>> createCall() {
                IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);
                VoiceApi audioApi = retrofitService.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                        .create(VoiceApi.class);
                return audioApi.fetchVoiceUrl(voiceId);
            }
        }.asLiveData();
        // A MediatorLiveData relays its sources only while it has active observers, so if nobody
        // observes the returned LiveData this response is not handled and no download starts.
        downloadResult.addSource(webLiveData, response -> {
            if (response.status == Resource.Status.SUCCESS) {
                if (response.data != null && response.data.isSuccess()) {
                    // 默认下载主地址，主地址为空时使用备用地址
                    final String downloadUrl = TextUtils.isEmpty(response.data.data.url)
                            ? response.data.data.backupUrl : response.data.data.url;
                    Logger.debug("fetch voice download url success.");
                    downloadVoiceFile(downloadUrl, voiceId, downloadResult);
                } else {
                    // A SUCCESS status with a failing body posts that body's code and message, or
                    // -1 and an empty message when there is no body.
                    final int code = response.data == null ? -1 : response.data.code;
                    final String msg = response.data == null ? "" : response.data.message;
                    Logger.debug("response data has error, code:" + code + ", message:" + msg);
                    downloadResult.postValue(VoiceUrlResult.error(code, msg));
                }
            } else if (response.status == Resource.Status.ERROR) {
                final int code = response.data == null ? -1 : response.data.code;
                // On ERROR the resource's own message is used only when there is no body.
                final String msg = response.data == null ? response.message : response.data.message;
                Logger.debug("service has error,code:" + code + ", message:" + msg);
                downloadResult.postValue(VoiceUrlResult.error(code, msg));
            }
        });
    }

    private void downloadVoiceFile(String fileUrl, final String voiceId,
                                final MediatorLiveData<VoiceUrlResult> downloadResult) {
        IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);
        // The client's base is only the scheme and host of the file URL, while the full URL is
        // passed to downloadVoice.
        VoiceApi audioApi = retrofitService.createNewRetrofit(buildBaseUrl(fileUrl)).create(VoiceApi.class);
        audioApi.downloadVoice(fileUrl).a(new cz<fs>() {
            public void a(cw<fs> call, final dt<fs> response) {
                // When e() is false, -202 is posted and nothing is written; otherwise the body is
                // saved on executor 1 of the main internal service.
                if (!response.e()) {
                    final String errorMsg = "download voice has error:" + response.b().c();
                    Logger.debug(errorMsg);
                    downloadResult.postValue(VoiceUrlResult.error(-202, errorMsg));
                    return;
                }
                final IMainInternalService
                        service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
                // Without the service nothing is saved and no value is posted.
                if (service != null) {
                    service.getExecutor(1).execute(new Runnable() {
                        @Override
                        public void run() {
                            saveVoiceFile(voiceId, response, downloadResult);
                        }
                    });
                }
            }

            public void a(cw<fs> call, Throwable t) {
                final String errorMsg = "download voice doesn't response. error:" + t.getLocalizedMessage();
                Logger.debug(errorMsg);
                downloadResult.postValue(VoiceUrlResult.error(-202, errorMsg));
            }
        });
    }

    /**
     * The file goes to FileUtils.getDownloadFile for the id, the path VoiceFileCache checks first.
     * A false write result and an IOException both post -1.
     */
    @WorkerThread
    private void saveVoiceFile(String voiceId, dt<fs> response, MediatorLiveData<VoiceUrlResult> downloadResult) {
        try {
            InputStream inputStream = response.f().a_();
            File file = FileUtils.getDownloadFile(storePath, voiceId);
            VoiceUrlResult result = FileUtils.writeStreamToFile(inputStream, file)
                    ? VoiceUrlResult.success(file)
                    : VoiceUrlResult.error(-1, "save voice file error.");
            // Since we're already running on a background thread,
            // use {@link MutableLiveData#postValue()} to send the result to observers.
            downloadResult.postValue(result);
            Logger.debug("download and save save voice file -->" + result.toString());
        } catch (IOException e) {
            Logger.debug("save voice file error:" + e.getLocalizedMessage());
            downloadResult.postValue(VoiceUrlResult.error(-1,
                    "down voice response voice has error: " + e.getMessage()));
        }
    }

    /**
     * Keeps only scheme and host joined by ://, so any port, path or query is dropped; a string
     * with no scheme or host puts the text null in those places.
     */
    private String buildBaseUrl(String fileUrl) {
        Uri uri = Uri.parse(fileUrl);
        return uri.getScheme() + "://" + uri.getHost();
    }


    /**
     * Returns at once; all network work starts on executor 0. If the main internal service is
     * missing, the returned LiveData receives no value.
     */
    public LiveData<VoiceUploadResult> uploadVoice(final String voiceId) {
        // 每次请求都重新创建一个新的 mediatorLiveData
        final MediatorLiveData<VoiceUploadResult> uploadResult = new MediatorLiveData<>();
        final IMainInternalService
                serviceImpl = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        if (serviceImpl != null) {
            serviceImpl.getExecutor(0).execute(new Runnable() {
                @Override
                public void run() {
                    fetchUploadParams(voiceId, uploadResult);
                }
            });
        }
        return uploadResult;
    }

    /**
     * 获取文件上传所需要的信息
     */
    private void fetchUploadParams(final String voiceId, final MediatorLiveData<VoiceUploadResult> uploadResult) {

        // -103 is the code for every failure this class creates in the upload flow; only the info
        // call's server replies carry their own codes.
        if (!isNetworkAvailable(context)) {
            // 网络中断直接进行回调
            Logger.info("[CloudVoiceRepository] upload filed ---> current network is off");
            uploadResult.postValue(VoiceUploadResult.error(-103,
                    "current network is off."));
            return;
        }
        IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);
        VoiceApi audioApi = retrofitService.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                .create(VoiceApi.class);
        audioApi.fetchVoiceUploadParams().a(new cz<VoiceUploadParams>() {
            @Override
            public void a(cw<VoiceUploadParams> call, dt<VoiceUploadParams> response) {
                if (response.e()) {
                    if (response.f().isSuccess()) {
                        VoiceUploadParams.UploadParams params = response.f().params;
                        Logger.info("[CloudVoiceRepository] fetch voice upload params "
                                + "service response success = " + params);
                        // User key, authorization and upload domain come from the server reply and
                        // go straight to the uploader.
                        startUpload(params.userKey, params.authorization, params.uploadDomain, voiceId, uploadResult);
                    } else {
                        Logger.info("[CloudVoiceRepository] fetch voice upload params "
                                + "service response error, msg:" + response.f().message);
                        uploadResult.postValue(VoiceUploadResult.error(-103,
                                response.f().message));
                    }
                } else {
                    final String errorMsg = "[CloudVoiceRepository] upload voice infos service has error:"
                            + response.b().c();
                    Logger.info(errorMsg);
                    uploadResult.postValue(VoiceUploadResult.error(-103, errorMsg));
                }
            }

            @Override
            public void a(cw<VoiceUploadParams> call, Throwable t) {
                final String errorMsg =
                        "[CloudVoiceRepository] fetch voice upload params onFailed, errorMsg:" + t.getLocalizedMessage();
                Logger.info(errorMsg);
                uploadResult.postValue(VoiceUploadResult.error(-103, errorMsg));
            }
        });
    }

    private void startUpload(String userKey, String authorization, String uploadDomain, String voiceId,
                             MediatorLiveData<VoiceUploadResult> uploadResult) {
        // Any upload still running from an earlier uploadVoice call is stopped before the new one
        // starts.
        if (imageUploader != null) {
            imageUploader.stop();
        }
        try {
            // If construction throws, the field still holds the old stopped uploader, so the error
            // is posted and that uploader is not reused.
            imageUploader = new TTImageUploader();
        } catch (Exception e) {
            Logger.info("[CloudVoiceRepository] get ttuploader instance failed = " + e.toString());
            uploadResult.postValue(VoiceUploadResult.error(-103, e.toString()));
            return;
        }

        if (imageUploader != null) {
            // Uploads the record file for the id, the path VoiceFileCache falls back to; the count
            // 1 matches the one-element path array.
            File file = FileUtils.getRecordFile(storePath, voiceId);
            imageUploader.setFilePath(1, new String[]{file.getAbsolutePath()});
            imageUploader.setUserKey(userKey);
            imageUploader.setAuthorization(authorization);
            imageUploader.setImageUploadDomain(uploadDomain);
            imageUploader.setListener(new UploadListener(uploadResult));
            imageUploader.setObjectType("audio");

            IMainInternalService
                    serviceImpl = ModuleManager.INSTANCE.getService(IMainInternalService.class);
            if (serviceImpl.getSdkConfig().mIsBoe) {
                imageUploader.setOpenBoe(true);
            }
            Logger.info("[CloudVoiceRepository] begin to upload voice by ttuploader");
            imageUploader.start();
        }
    }

    /**
     * Second upload step, run from the listener's state 3: sends the uploaded object key as
     * voice_id with language and region codes, and the voiceId in the server's reply is what the
     * caller receives on success.
     */
    private void uploadVoiceInfo(String voiceId, MediatorLiveData<VoiceUploadResult> uploadResult) {
        IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);
        VoiceApi audioApi = retrofitService.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                .create(VoiceApi.class);
        Map<String, String> map = new HashMap<>();
        map.put("voice_id", voiceId);
        map.put("language_code", paramsProvider.getLanguageCode());
        // 获取区域码
        map.put("region_code", paramsProvider.getRegionCode(context));
        audioApi.uploadVoiceInfo(map)
                .a(new cz<VoiceInfoResponse>() {
                    @Override
                    public void a(cw<VoiceInfoResponse> call, dt<VoiceInfoResponse> response) {
                        if (response.e()) {
                            if (response.f().isSuccess()) {
                                Logger.info("[CloudVoiceRepository] upload voice info success.");
                                uploadResult.postValue(VoiceUploadResult.success(response.f().data.voiceId));
                            } else {
                                final int code = response.f() == null
                                        ? -1
                                        : response.f().code;
                                final String msg = response.f() == null ? "" : response.f().message;
                                Logger.info("[CloudVoiceRepository] upload voice infos service response error,"
                                        + " msg = " + msg);
                                uploadResult.postValue(VoiceUploadResult.error(code, msg));
                            }
                        } else {
                            final String errorMsg = "[CloudVoiceRepository] upload voice infos service has error:"
                                    + response.b().c();
                            Logger.info(errorMsg);
                            uploadResult.postValue(VoiceUploadResult.error(-103,
                                    errorMsg));
                        }
                    }

                    @Override
                    public void a(cw<VoiceInfoResponse> call, Throwable t) {
                        final String errorMsg = "[CloudVoiceRepository]"
                                + " upload voice infos onFailed, errorMsg:" + t.toString();
                        Logger.info(errorMsg);
                        uploadResult.postValue(VoiceUploadResult.error(-103,
                                errorMsg));
                    }
                });
    }

    /**
     * Any exception, including the null context left by release(), counts as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports to the holder of the uploadVoice call that started the upload, even after a newer
     * call.
     */
    class UploadListener implements TTImageUploaderListener {
        private final MediatorLiveData<VoiceUploadResult> uploadResult;

        private UploadListener(MediatorLiveData<VoiceUploadResult> uploadResult) {
            this.uploadResult = uploadResult;
        }

        /**
         * upload status
         * 0 upload complete
         * 2 upload fail
         * 3 single file upload complete
         * 4 single file upload fail
         */
        @Override
        public void onNotify(int state, long params, TTImageInfo info) {
            // States 0 and 2 only log; a result is posted only through state 3, after the info
            // call, or state 4.
            switch (state) {
                case 0:
                    Logger.info("[CloudVoiceRepository] upload voice complete.");
                    // Takes all pending upload events from the shared manager; here they are only
                    // logged.
                    JSONArray images = UploadEventManager.instance.popAllImageEvents();
                    Logger.info("upload voice complete, events:" + images);
                    break;
                case 2:
                    Logger.info("[CloudVoiceRepository] upload voice fail. info = " + info);
                    break;
                case 3:
                    // 上传文件完成后再通知应用层
                    Logger.info("[CloudVoiceRepository] upload single voice complete. info :" + info);
                    // The uploaded object's key, not the local voice id, is what gets registered
                    // with the server.
                    uploadVoiceInfo(info.mImageToskey, uploadResult);
                    break;
                case 4:
                    // The locale only affects how the %d error code is formatted.
                    final String errorMsg = String.format(Locale.CHINA,
                            "[CloudVoiceRepository]  upload single voice fail. errorCode: %d & info: %s",
                            info.mErrcode,
                            info);
                    Logger.info(errorMsg);
                    uploadResult.postValue(VoiceUploadResult.error(-103, errorMsg));
                    break;
                default:
            }
        }
    }
}
