// Stand-in for the file upload library: it can't be had here.
package com.ss.ttuploader;

/**
 * One file's outcome: the key under which the upload domain keeps it, or the error.
 */
public class TTImageInfo {
    public String mImageToskey;
    public int mErrcode;

    @Override
    public String toString() {
        return "TTImageInfo{key='" + mImageToskey + "', errcode=" + mErrcode + "}";
    }
}
