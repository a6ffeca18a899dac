/*
 * Draws one bitmap scaled into a destination rect and never handles touches. The rect starts at
 * the origin with the bitmap's own size (0 by 0 for a null bitmap), and either setRect replaces
 * the edges.
 */
package com.belbevo.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public class UIImage extends UIObject implements UIImage2Interface {

    private Bitmap bitmap;
    private Rect dst;

    public UIImage(Bitmap bitmapSrc) {
        super();
        this.bitmap = bitmapSrc;
        this.dst = new Rect(0, 0, bitmapSrc != null ? bitmapSrc.getWidth() : 0, bitmapSrc != null ? bitmapSrc
                .getHeight() : 0);
    }

    @Override
    public void setRect(Rect rect) {
        // A null rect leaves the current bounds unchanged.
        if (rect != null) {
            this.dst.left = rect.left;
            this.dst.top = rect.top;
            this.dst.right = rect.right;
            this.dst.bottom = rect.bottom;
        }
    }

    @Override
    public void setRect(float x, float y, float width, float height) {
        // Each edge is truncated separately; for example x 10.6 and width 20.6 give left 10 and
        // right 31.
        this.dst.left = (int) x;
        this.dst.top = (int) y;
        this.dst.right = (int) (x + width);
        this.dst.bottom = (int) (y + height);
    }

    @Override
    public void release() {
        super.release();
        this.bitmap = null;
        this.dst = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // After release, bitmap and dst are null, so drawing silently does nothing.
        if (canvas != null && this.bitmap != null && this.dst != null && this.paint != null) {
            canvas.drawBitmap(this.bitmap, null, dst, this.paint);
        }
    }
}
