/*
 * Events that AudioRecordManager reports: onVolumeChanged gets a ratio from 0 to 1, onProgress the
 * remaining milliseconds and onComplete the WAV file and its duration.
 */
package sdk.optional.voice;

import java.io.File;

public interface RecordCallback {

	void onStart();

	void onVolumeChanged(double ratio);

	void onProgress(long remainder);

	void onMaxDurationReached();

	void onCancel();

	void onError(int code);

	void onComplete(File file, long duration);
}
