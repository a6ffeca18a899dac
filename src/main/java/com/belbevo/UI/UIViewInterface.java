package com.belbevo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 元件共有特性之事件處理介面
 *
 */
interface UIViewInterface {
	/**
	 * 取得目前所處的應用環境。
	 * @return
	 */
	public Context getContext();
	
	/**
	 * 取得目前物件的左邊界座標。
	 * @return
	 */
	public int getLeft();

	/**
	 * 取得目前物件的上邊界座標。
	 * @return
	 */
	public int getTop();

	/**
	 * 取得目前物件的右邊界座標。
	 * @return
	 */
	public int getRight();

	/**
	 * 取得目前物件的下邊界座標。
	 * @return
	 */
	public int getBottom();

	/**
	 * 取得目前物件的高度。
	 * @return
	 */
	public int getHeight();

	/**
	 * 取得目前物件的寬度。
	 * @return
	 */
	public int getWidth();

	/**
	 * 更新使用者介面需要呈現的多國語言
	 * @param languageCode String
	 */
	public void updateLocalization(String languageCode); 
	
	/**
	 * 變更畫面物件的座標
	 * @param l 新的左邊界
	 * @param t 新的上邊界
	 * @param r 新的右邊界
	 * @param b 新的下邊界
	 */
	void layout(int l, int t, int r, int b);
	
	
	/**
	 * 新增物件到畫面內容容器中
	 * @param obj
	 */
	public void addObject(UIObject obj);
	
	
	/**
	 * 取得目前畫面內容物件列表
	 */
	public ArrayList<UIObject> getChilds();
	
	/**
	 * 變更目前畫面的顯示/關閉狀態
	 * @param visibility
	 */
	public void setVisibility(int visibility);
	
	/**
	 * 設定手指觸摸靈敏度
	 * @param sensitivity
	 */
	public void setTouchSensitivity(int sensitivity);
	
	/**
	 * 偵測並處理各種螢幕觸摸事件
	 * @param event
	 * @return
	 */
	boolean onTouchEvent(MotionEvent event);
	
	/**
	 * 畫面繪製
	 */
	public void onDraw(Canvas canvas);		

	/**
	 * 清除記憶體中所有相關的資源
	 */
	public void release();	
}
