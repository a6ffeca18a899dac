/*
 * Touch and draw hooks that every concrete UI object must implement.
 */
package com.belbevo.UI;

import android.graphics.Canvas;
import android.view.MotionEvent;

interface UIObjectCallback {
	public abstract boolean onTouchEvent(MotionEvent event);
	public abstract void onDraw(Canvas canvas);
}
