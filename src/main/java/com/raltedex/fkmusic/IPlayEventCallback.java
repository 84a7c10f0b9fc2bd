/*
 * Event codes from the native player, delivered as ints through the single callback method, which
 * FkPlayer implements and Load calls.
 */
package com.raltedex.fkmusic;

public interface IPlayEventCallback {
    //事件状态为0,表示加载成功.
    int PlayerEvent_LoadSuccess = 0;
    //加载失败.
    int PlayerEvent_LoadError = 1;
    //网络流,网络断开事件
    int PlayerEvent_NetworkError = 2;
    //已停止。.
    int PlayerEvent_EOF = 3;
    //jog调整参数,跳转
    int PlayerEvent_JogParameter = 4;
    //时长改变
    int PlayerEvent_DurationChanged = 5;

    void onPlayEventCallback(int event);
}
