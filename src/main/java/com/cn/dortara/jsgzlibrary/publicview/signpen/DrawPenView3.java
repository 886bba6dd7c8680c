package com.cn.dortara.jsgzlibrary.publicview.signpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

//手写签名板:记录手指笔画,可清空,可导出透明背景的签名图片
public class DrawPenView3 extends View {

    public interface SignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path current;
    private float lastX, lastY;
    private SignedListener signedListener;

    public DrawPenView3(Context context) {
        this(context, null);
    }

    public DrawPenView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSignedListener(SignedListener signedListener) {
        this.signedListener = signedListener;
    }

    public void clear() {
        paths.clear();
        current = null;
        invalidate();
        if (signedListener != null) {
            signedListener.onClear();
        }
    }

    //签名图片:视图大小,透明背景,只含笔画
    public Bitmap getTransparentSignatureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                current = new Path();
                current.moveTo(x, y);
                current.lineTo(x + 0.1f, y);
                paths.add(current);
                if (signedListener != null) {
                    signedListener.onStartSigning();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.lineTo(x, y);
                    current = null;
                    if (signedListener != null) {
                        signedListener.onSigned();
                    }
                }
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }
}
