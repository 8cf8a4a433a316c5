/*
 * Playback strategy contract: configure, play a file, stop, release.
 */
package sdk.optional.voice;

import java.io.File;

public interface AudioPlayer {
    void setConfig(AudioPlayerConfig playConfig);

    void play(File file);

    void stop();

    void release();
}
