/*
 * Setters for the slider's background, normal and pressed bitmaps, plus getters for its sound, tag
 * and target scene.
 */
package com.belbevo.UI;

import android.graphics.Bitmap;

interface UISlideUnlockInterface {
    // 背景图
    void setBackground(Bitmap bitmap);

    // 图片 normal
    void setNormalSrc(Bitmap normal);

    //图片 pressed
    void setPressedSrc(Bitmap pressed);

    String getSoundId();

    int getTag();

    // 要进入的场景ID
    int getLaunchSceneId();
}
