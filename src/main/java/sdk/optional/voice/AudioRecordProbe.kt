package sdk.optional.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Starts a short recording with [AudioRecord] to check that the microphone can be used.
 */
internal object AudioRecordProbe {
    /**
     * The lint check is suppressed and no permission check happens here. Returns true only if the
     * recorder was stopped before starting and actually reached the recording state.
     */
    @SuppressLint("MissingPermission")
    fun checkMicAvailable(): Boolean {
        val bufferSize = 44100
        // The last argument is the buffer size in bytes.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, bufferSize)
        return try {
            var state = record.recordingState == AudioRecord.RECORDSTATE_STOPPED
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.stop()
                state = false
            }
            record.stop()
            state
        } catch (e: IllegalStateException) {
            // A recorder that failed to initialise, as when the microphone is busy or not allowed.
            false
        } finally {
            // Runs even if startRecording throws, so the recorder is always released.
            record.release()
        }
    }
}
