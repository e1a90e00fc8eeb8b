/*
 * Stand-in for the FFmpeg Android library's handler of loadBinary (see FFmpeg in this folder).
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Only onFailure exists here; the library's handler also has onStart, onSuccess and onFinish.
 */
public class LoadBinaryResponseHandler {

    public void onFailure() {
    }
}
