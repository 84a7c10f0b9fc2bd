/*
 * Loads the "fkmusic" native library when the class initializes and declares the native methods
 * that FkPlayer calls. The native side reports events through onPlayEventCallback. On end of file
 * this method stops playback first, then forwards the event to the registered callback.
 */
package com.raltedex.fkmusic;

/**
 * 主要用于java与底层的通信桥梁  (jni)
 */
public class Load {
    static {
        System.loadLibrary("fkmusic");
    }

    private IPlayEventCallback mCallback;

    /**
     * 回调（播放器状态）
     * 回传给java层
     *
     * @param event 事件  底层回调调用这个方法
     */
    public void onPlayEventCallback(int event) {
        // fkStop runs before the listener is told, so on EOF the player is already stopped when
        // the event arrives.
        if (event == IPlayEventCallback.PlayerEvent_EOF) {
            fkStop();
        }

        if (mCallback != null) {
            mCallback.onPlayEventCallback(event);
        }
    }

    /**
     * Passing null detaches the listener; after that, only the EOF stop still happens.
     */
    public void setCallback(IPlayEventCallback callback) {
        mCallback = callback;
    }

    //jni方法
    public native void fkinit(int samplerate, int buffersize);

    public native void fkPlay(String url);

    public native void fkStop();

    public native void fkPlayPause(boolean playing);

    public native void fkSetVolume(float percent);

    public native void fkSetPitchShift(int pitch);

    public native void fkBandEQ(float low, float mid, float high);

    public native boolean fkIsPlaying();

    public native void fkUninit();

    public native int fkGetCurrentPosition();

    public native int fkGetDuration();

    public native byte[] fkStereoBuffer(Integer width);

    public native void fkDebug(boolean debug);
}
