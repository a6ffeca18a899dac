/*
 * Hooks a surface view implements: surface lifecycle events, which UISurfaceView forwards, plus
 * the touch phases and execution of UIButton instances.
 */
package com.belbevo.UI;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

interface UISurfaceViewCallback {
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void onSurfaceCreated(SurfaceHolder holder);

    void onSurfaceDestroyed(SurfaceHolder holder);

    void onButtonTouchBegan(UIButton uiButton, MotionEvent event);

    void onButtonTouchMoved(UIButton uiButton, MotionEvent event);

    void onButtonTouchEnded(UIButton uiButton, MotionEvent event);

    void onButtonExecute(UIButton uiButton);
}
