/*
 * Wraps a native audio player for app code. init reads the device's output sample rate and frames
 * per buffer (API 17 and up), falls back to 44100 and 512, then creates the Load bridge, registers
 * itself as its callback and starts the native engine. Playback, volume, pitch, equalizer and
 * position calls are forwarded to Load. Native events arrive in onPlayEventCallback and are posted
 * as messages with what = 1 to a Handler, which passes arg1 to the listener set by
 * setPlayCallback. init must run before any other call, since mLoad is created there; uninit shuts
 * the engine down and drops queued events.
 */
package com.raltedex.fkmusic;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;

/**
 * 播放器api封装
 */
public class FkPlayer implements IPlayEventCallback {
    // 频率
    private String mSamplerate;
    // 缓冲区大小
    private String mBufferSize;
    // java与底层的通信桥梁
    private Load mLoad;
    /**
     * 主要用来 事件处理
     */
    private IPlayEventCallback mIPlayEventCallback;
    /**
     * 主要用于解决 底层线程和java中的ui线程的交互问题
     */
    private Handler mHandler;

    /**
     * init 初始化
     *
     * @param context 参数
     */
    public void init(@NonNull Context context) {
        // 参数设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getProperty returns a string, or null when the device does not report the value; the
            // empty checks below cover that case.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mSamplerate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            mBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        // 如果 两个参数 是空的那么给默认值
        // 采样率
        if (TextUtils.isEmpty(mSamplerate)) {
            // Used when the property is missing, or always below API 17, where the block above is
            // skipped.
            mSamplerate = "44100";
        }

        if (TextUtils.isEmpty(mBufferSize)) {
            mBufferSize = "512";
        }
        // 播放器
        mLoad = new Load();
        // 设置回调
        mLoad.setCallback(this);
        // 初始化
        mLoad.fkinit(Integer.parseInt(mSamplerate), Integer.parseInt(mBufferSize));

        // A Handler built without a Looper binds to the calling thread's Looper, so init must run
        // on a thread that has one, and events reach the listener on that thread.
        mHandler = new Handler() {
            // 这里处理 主线程的消息队列
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what = 1 is handled, which is the code onPlayEventCallback sets; arg1
                // carries the event code.
                if (msg.what == 1) {
                    if (mIPlayEventCallback != null) {
                        mIPlayEventCallback.onPlayEventCallback(msg.arg1);
                    }
                }
            }

        };
    }
    // 均衡器预设类型（低、中、高三个波段）
    public final static int EQ_T_NONE = 0;// 无

    public final static int EQ_T_FRUITY = 1;   // 蹦迪

    public final static int EQ_T_POP = 2; // 流行

    public final static int EQ_T_DEEP = 3; // 深沉大气

    public final static int EQ_T_HIGH = 4;  // 澎湃

    public final static int EQ_T_VACANT = 5;  // 空旷

    public final static int EQ_T_RAP = 6;  // 饶舌

    /**
     * EQ_T_MAX is the number of presets, equal to the row count of mEQModels, and acts as the
     * exclusive upper bound in setBandEQModel.
     */
    public final static int EQ_T_MAX = 7;
    // 音乐均衡器    这里必须和 EQ_T_MAX保持一致
    private final float[][] mEQModels = {

            {1.0f, 1.0f, 1.0f},

            {1.5f, 1.5f, 1.0f},

            {1.1f, 1.3f, 1.0f},

            {0.5f, 0.6f, 0.7f},

            {1.8f, 2.0f, 1.8f},

            {1.0f, 1.5f, 1.5f},

            {0.7f, 1.8f, 1.8f}}; // 7种

    public void setPlayCallback(IPlayEventCallback iPlayEventCallback) {
        mIPlayEventCallback = iPlayEventCallback;
    }


    /**
     * Returns false for an empty path or a path that File.exists does not find, so only local
     * files pass this check; on success it loads the file, then calls fkPlayPause(true) to start
     * it.
     */
    public boolean play(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // 验证文件是否存在
        File file = new File(url);
        if (!file.exists()) {
            return false;
        }
        // 播放音乐
        mLoad.fkPlay(url);
        mLoad.fkPlayPause(true);
        return true;
    }

    public void playPause(boolean playing) {

        mLoad.fkPlayPause(playing);
    }

    public void stop() {
        mLoad.fkStop();
    }

    /**
     * Returns 0 only before init has run, because init always leaves both values non-empty.
     */
    public int getCurrSamplerate() {
        if (TextUtils.isEmpty(mSamplerate)) {
            return 0;
        }
        return Integer.parseInt(mSamplerate);
    }

    public int getCurrBufferSize() {
        if (TextUtils.isEmpty(mBufferSize)) {
            return 0;
        }
        return Integer.parseInt(mBufferSize);
    }

    public void setVolume(float volume) {
        mLoad.fkSetVolume(volume);
    }

    public void setPitchShift(int pitchShift) {
        mLoad.fkSetPitchShift(pitchShift);
    }

    /**
     * 设置均衡器预设
     *
     * @param index 预设类型，超出范围时使用 EQ_T_NONE
     */
    public void setBandEQModel(int index) {
        //EQ_T_NONE是0
        if (index < EQ_T_NONE || index >= EQ_T_MAX) {

            // Any out-of-range index falls back to preset 0. For example, index 9 or -1 gives
            // {1.0, 1.0, 1.0}.
            index = EQ_T_NONE;
        }
        // The columns are low, mid and high gains. For example, index 2 (EQ_T_POP) passes 1.1,
        // 1.3, 1.0.
        setBandEQ(mEQModels[index][0], mEQModels[index][1], mEQModels[index][2]);
    }

    /**
     * 音频均衡器
     *
     * @param low  低音
     * @param mid  中音
     * @param high 高音
     */
    public void setBandEQ(float low, float mid, float high) {
        mLoad.fkBandEQ(low, mid, high);
    }

    public boolean isPlaying() {
        return mLoad.fkIsPlaying();
    }

    public int getDuration() {
        return mLoad.fkGetDuration();
    }

    /**
     * Stops the native engine before detaching the callback. Clearing the Handler's queue drops
     * events already posted, so the listener gets nothing after uninit.
     */
    public void uninit() {
        if (mLoad != null) {
            mLoad.fkUninit();
            mLoad.setCallback(null);
        }
        mIPlayEventCallback = null;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public void setDebug(boolean debug) {
        mLoad.fkDebug(debug);
    }

    public int getCurrentPosition() {
        return mLoad.fkGetCurrentPosition();
    }


    /**
     * len is passed on as a boxed Integer, matching the native signature.
     */
    public byte[] getStereoBuffer(Integer len) {
        return mLoad.fkStereoBuffer(len);
    }

    /**
     * Load calls this on whatever thread the native side reports from. Once uninit has cleared
     * mHandler, events are dropped.
     */
    @Override
    public void onPlayEventCallback(int event) {

        // 把底层事件转发到handler所在线程
        if (mHandler == null) {
            return;
        }

        // obtainMessage takes a Message from the pool and sets its target to mHandler.
        Message message = mHandler.obtainMessage();
        message.what = 1;
        message.arg1 = event;
        mHandler.sendMessage(message);
    }
}
