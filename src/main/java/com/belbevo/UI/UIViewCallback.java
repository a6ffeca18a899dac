package com.belbevo.UI;

import android.view.MotionEvent;

/**
 * UIView is abstract and leaves these callbacks to subclasses; package-private, so only
 * com.belbevo.UI classes can name it.
 */
interface UIViewCallback {
	/**
	 * 使用者手指觸碰到按鈕瞬間時會觸發此事件
	 * @param sender 觸發事件的來源物件
	 * @param event 手指觸碰事件資料
	 */
	void onButtonTouchBegan(UIButton sender, MotionEvent event);
	/**
	 * 使用者手指觸碰到按鈕後在螢幕上移動時會觸發此事件
	 * @param sender 觸發事件的來源物件
	 * @param event 手指移動事件資料
	 */
	void onButtonTouchMoved(UIButton sender, MotionEvent event);
	/**
	 * 使用者手指從按鈕範圍區域拿起瞬間會觸發此事件
	 * @param sender 觸發事件的來源物件
	 * @param event 手指拿起事件資料
	 */
	void onButtonTouchEnded(UIButton sender, MotionEvent event);	
	/**
	 * 當使用者觸發滑動解鎖後發送後端執行事件
	 * @param sender
	 */
	void onTriggerSlideUnlock(UISlideUnlock sender);
	/**
	 * 當執行按鈕動作成功時觸發
	 * @param sender 
	 */
	void onButtonExecute(UIButton sender);
}
