package com.belbevo.UI;

import android.graphics.Rect;

/**
 * The second form takes width and height, not right and bottom.
 */
interface UIImage2Interface {
    /**
     * 设置矩形局面.
     * @param rect 矩形局面.
     */
    public abstract void setRect(Rect rect);

    /**
     * 设置矩形局面.
     * @param x x坐标.
     * @param y y坐标.
     * @param width 宽度.
     * @param height 高度.
     */
    public abstract void setRect(float x, float y, float width, float height);
}
