// Stand-in for the file upload library: it can't be had here.
package com.ss.ttuploader;

public interface TTImageUploaderListener {
    /**
     * state: 0 all files up, 2 some failed, 3 one file up, 4 one file failed.
     */
    void onNotify(int state, long params, TTImageInfo info);
}
