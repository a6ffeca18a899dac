package com.belbevo.UI;

import android.graphics.Paint;

/**
 * setText in UILabel ignores null. Size, color, alignment and bold all set the one paint that
 * draws the whole label.
 */
interface UILabel2Interface {
    /**
     * 设置位置.
     * @param px 位置x.
     * @param py 位置y.
     */
    public abstract void setPosition(float px, float py);

    /**
     * 设置文本.
     *
     * @param s 文本.
     */
    public abstract void setText(String s);

    /**
     * 设置文本对齐方式.
     *
     * @param textAlign 文本对齐方式.
     */
    public abstract void setTextAlign(Paint.Align textAlign);

    /**
     * 设置粗体.
     *
     * @param fakeBoldText 是否粗体.
     */
    public abstract void setFakeBoldText(boolean fakeBoldText);

    /**
     * 设置文本大小.
     *
     * @param textSize 文本大小.
     */
    public abstract void setTextSize(float textSize);

    /**
     * 设置文本颜色.
     *
     * @param textColor 文本颜色.
     */
    public abstract void setTextColor(int textColor);
}
