/*
 * Finds cached voice files by id under a store path, split into a download area and a record area
 * whose paths FileUtils resolves. Lookups run on the caller's thread, while rename, delete and the
 * expiry sweep started by the constructor are queued on executor 1 of the main internal service.
 */
package sdk.optional.voice;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 负责按照 fileId 维护本地缓存文件的存取工作，需要关注：
 * 1. 文件管理：文件管理时，录制语音文件和下载语音文件分开管理
 * 2. 线程安全：多线程执行本地文件存取，需要引入线程池
 * 3. 空间限制：目前不支持空间限制，只支持按照过期时间删除文件
 */
public class VoiceFileCache {
    private ExecutorService executor;
    private String cacheDir;

    public VoiceFileCache(VoiceMessageConfig config) {
        IMainInternalService
                service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        if (service != null) {
            executor = service.getExecutor(1);
        }
        // Set before cleanExpired, whose queued task reads cacheDir when it runs.
        this.cacheDir = config.getVoiceStorePath();
        cleanExpired(config.getExpireTime(), config.getUnit());
    }

    /**
     * Checks the download copy first, then the record copy; either counts, but a directory of the
     * same name does not.
     */
    public boolean isCached(String voiceId) {
        File downloadFile = FileUtils.getDownloadFile(cacheDir, voiceId);
        if (downloadFile.exists() && downloadFile.isFile()) {
            return true;
        }
        File recordFile = FileUtils.getRecordFile(cacheDir, voiceId);
        return recordFile.exists() && recordFile.isFile();
    }

    public File getCachedFile(String voiceId) {
        File file = FileUtils.getDownloadFile(cacheDir, voiceId);
        if (file.exists() && file.isFile()) {
            return file;
        }
        // The fallback is not checked for existence, so the returned file may be absent; isCached
        // tells whether either copy exists.
        return FileUtils.getRecordFile(cacheDir, voiceId);
    }

    /**
     * Moves the record file to the new id; only record files are touched.
     */
    public void renameVoice(final String oldVoiceId, final String newVoiceId) {
        executor.execute(() -> {
            FileUtils.moveFile(FileUtils.getRecordFile(cacheDir, oldVoiceId),
                    FileUtils.getRecordFile(cacheDir, newVoiceId));
        });
    }

    public void deleteVoice(final String voiceId) {
        executor.execute(() -> {
            // Only the record copy is removed; a downloaded file with the same id stays until it
            // expires.
            FileUtils.deleteFileIfExists(FileUtils.getRecordFile(cacheDir, voiceId));
        });
    }

    private void cleanExpired(final long expire, final TimeUnit unit) {
        executor.execute(() -> {
            // Converted once and applied to both areas; for example, 7 with TimeUnit.DAYS gives
            // 604800000 ms.
            long expireMs = unit.toMillis(expire);
            deleteExpiredFiles(FileUtils.getDownloadDir(cacheDir), expireMs);
            deleteExpiredFiles(FileUtils.getRecordDir(cacheDir), expireMs);
        });
    }

    private void deleteExpiredFiles(String dir, long expire) {
        File root = new File(dir);
        // 目录不存在时无需清理
        if (!root.exists() || !root.isDirectory()) {
            return;
        }
        final File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Age is the current time minus the last modification time, read per file; a file
            // exactly expire ms old is deleted, and an old subdirectory is removed whole by its
            // own timestamp.
            if ((System.currentTimeMillis() - file.lastModified()) >= expire) {
                if (file.isDirectory()) {
                    FileUtils.deleteRecursively(file);
                } else {
                    FileUtils.deleteFileIfExists(file);
                }
            }
        }
    }
}
