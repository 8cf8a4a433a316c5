/*
 * Recording contract that AudioRecordManager implements: configure, start, stop or cancel, query
 * and release.
 */
package sdk.optional.voice;

public interface AudioRecorder {
	void setConfig(RecordingConfig config);
	void start();
	void stop();
	boolean isRecording();
	void cancel();
	void release();
}
