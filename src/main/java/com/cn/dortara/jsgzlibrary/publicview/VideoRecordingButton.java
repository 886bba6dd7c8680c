package com.cn.dortara.jsgzlibrary.publicview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//录像按钮:按下开始录制,录制中再按下停止;录满最长时间自动结束,外圈显示进度
public class VideoRecordingButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private OnRecordListener onRecordListener;
    private long maxMillisecond = 10000;
    private long startTime;
    private boolean recording;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            if (SystemClock.uptimeMillis() - startTime >= maxMillisecond) {
                recording = false;
                invalidate();
                if (onRecordListener != null) {
                    onRecordListener.onFinish();
                }
            } else {
                invalidate();
                postDelayed(this, 50);
            }
        }
    };

    public VideoRecordingButton(Context context) {
        this(context, null);
    }

    public VideoRecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    public void setMaxMillisecond(long maxMillisecond) {
        this.maxMillisecond = maxMillisecond;
    }

    public void start() {
        if (recording) {
            return;
        }
        recording = true;
        startTime = SystemClock.uptimeMillis();
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
        postDelayed(ticker, 50);
        invalidate();
    }

    //停止录制;未在录制时不做任何事
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        removeCallbacks(ticker);
        invalidate();
        if (onRecordListener != null) {
            onRecordListener.onCancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (recording) {
                stop();
            } else {
                start();
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float stroke = Math.max(4f, Math.min(cx, cy) / 8f);
        float r = Math.min(cx, cy) - stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.parseColor("#32a5fe"));
        canvas.drawCircle(cx, cy, recording ? r * 0.4f : r * 0.75f, paint);
        if (recording) {
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) maxMillisecond);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arcRect, -90, 360 * progress, false, paint);
        }
    }
}
