package com.belbevo.UI;

import android.view.MotionEvent;

/**
 * 按钮回调接口.
 */
interface UIButtonCallback {
	/**
	 * 鼠标按下回调
	 * 
	 * @param uiButton
	 *            按钮对象
	 * @param event
	 *            触摸事件
	 */
	public abstract void onTouchBegan(UIButton uiButton, MotionEvent event);

	/**
	 * 鼠标移动回调
	 * 
	 * @param uiButton
	 *            按钮对象
	 * @param event
	 *            触摸事件
	 */
	public abstract void onTouchMoved(UIButton uiButton, MotionEvent event);

	/**
	 * 鼠标抬起回调
	 * 
	 * @param uiButton
	 *            按钮对象
	 * @param event
	 *            触摸事件
	 */
	public abstract void onTouchEnded(UIButton uiButton, MotionEvent event);

	/**
	 * 按钮执行回调
	 * 
	 * @param uiButton
	 *            按钮对象
	 */
	public abstract void onExecute(UIButton uiButton);
}
