package com.cn.dortara.jsgzlibrary.publicview;

//录制按钮的回调
public interface OnRecordListener {
    //按下按钮,开始录制
    void onStart();

    //录制被中途停止(再次按下或调用stop)
    void onCancel();

    //录满最长时间,自动结束
    void onFinish();
}
