/*
 * Holds the child UIObjects of one screen area, draws them clipped and shifted into that area, and
 * routes touches to them. Touches are offered to children from the topmost down. When none claims
 * a touch, or more than one pointer is down, it goes to a TouchController whose callback packs the
 * touches with the module, scene and view ids and sends them through ProtocolManager. Bitmaps are
 * loaded from files or drawable resources, scaled, and stored by key. After release() the fields
 * are null, so the getters return 0 and most methods return early.
 */
package com.belbevo.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.belbevo.AiwiPacket.AiwiPacketSendTouch;
import com.belbevo.AiwiPacket.Touch;
import com.belbevo.AiwiPacket.TouchEntry;
import com.belbevo.Framework.FileManager;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.TouchController;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.LOLabel;
import com.belbevo.Layout.LOObject;
import com.belbevo.Layout.LOView;
import com.belbevo.Protocol.ProtocolManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 佈局物件(LO)中顯示或操控內容的元件類別
 * 包含物件位置、大小以及元件相關操控行為.
 */
public abstract class UIView implements UIViewInterface, UIViewCallback {
	
	/**
	 * Compared with View.VISIBLE, which is 0, in onTouchEvent and onDraw; any other value turns
	 * off both touch handling and drawing. The field starts at 0, so a new view is visible.
	 */
	protected int 						visibility;					///< 畫面物件是否可視，0=可見，非0則為不可見
	/**
	 * Filled by putBitmap2ResourceQueue under the caller's key; release() recycles each bitmap
	 * stored here.
	 */
	protected HashMap<String, Bitmap>	bitmapResources;			///< 影像資源
	protected ConfigureUI				configureUI;				///< 全域組態物件
	
	/**
	 * moduleId, sceneId and viewId are copied into every outgoing touch packet; they are not
	 * assigned in this class, so they stay 0 unless a subclass sets them.
	 */
	protected int						moduleId;					///< 模組編號
	protected short						sceneId;					///< 場景編號
	protected short						viewId;						///< 畫面編號, 對應LOView id	
	protected LOView					layout;						///< LOView物件資料
	
	public UISurfaceView	surfaceView;						///< 畫面區域物件

	private Context			context;				///< 所處的應用環境
	/**
	 * Kept in drawing order: later entries are drawn over earlier ones, which is why the hit test
	 * walks this list from the end.
	 */
	private ArrayList<UIObject> 	childs;					///< 畫面內容內的所有元素
	private Rect					currentRect;			///< 畫面區域
	private TouchController 		touchController;		///< 多點觸摸事件偵測
	/**
	 * The topmost child that claimed the last touch; while set, onDrawForTouch draws only this
	 * object.
	 */
	private UIObject				m_clsDrawUIObject = null;///< 繪畫時的指定物件


	/**
	 * Init method.
	 * @param context 應用環境
	 * @param configureUI 全域組態物件
	 */
	public UIView(Context context, ConfigureUI configureUI)
	{
		this.context = context;
		this.configureUI = configureUI;
		//初始化影像資源空間
		bitmapResources = new HashMap<String, Bitmap>();
		//保留畫面所有元素空間
		childs = new ArrayList<UIObject>();
		//初始化畫面區域
		currentRect = new Rect();
		//初始化多點觸摸事件偵測器
		touchController = new TouchController(context) {
											// Builds one packet per callback: each non-null Touch
											// becomes a TouchEntry, with x and y cast to short and
											// the phase stored as its enum ordinal in a byte.
											@Override
											public void onAvailableTouch(
													ArrayList<Touch> touches) {
												AiwiPacketSendTouch aiwiPacketSendTouch = 
														new AiwiPacketSendTouch(UIView.this.context);
												aiwiPacketSendTouch.moduleId = UIView.this.moduleId;
												aiwiPacketSendTouch.sceneId = UIView.this.sceneId;
												aiwiPacketSendTouch.viewId = UIView.this.viewId;
												for(int i = 0; i < touches.size(); i++)
												{
													Touch touch = touches.get(i);
													if(touch != null)
													{
														TouchEntry pack = new TouchEntry();
														pack.touchId = touch.touchId;
														pack.x = (short)touch.x;
														pack.y = (short)touch.y;
														pack.phase = (byte)touch.phase.ordinal();
														pack.tapCount = (byte)touch.tapCount;
														aiwiPacketSendTouch.appendTouchEntry(pack);
													}
												}
												//送出多點觸摸到控管台
												try {
													// A send failure is only printed; the packet is
													// released on the next line in both cases.
													ProtocolManager.singleton().sendTouch(UIView.this.context, aiwiPacketSendTouch);
												} catch (Exception e) {
													e.printStackTrace();
												}
												aiwiPacketSendTouch.release();
											}					
		};
	}
	
	/**
	 * 清除記憶體中所有相關的資源
	 */
	public void release()
	{
		// Locks the same monitor as the hit test in onTouchEvent, so children are not released
		// while that loop walks them.
		synchronized (this) {
			/*** 釋放手勢偵測元件 ***/
			if(null != touchController)
				touchController.release();
			touchController = null;
		
			/*** 釋放畫面資源 ***/
			if(null != childs)
			{
				// Each non-null child is released before the list is dropped; afterwards getChilds
				// returns null and addObject does nothing.
				for (UIObject item : childs) {
					if(item != null)
						item.release();
				}
				childs.clear();
				childs = null;
			}
			currentRect = null;
			
			/*** 釋放影像資源 ***/
			if(bitmapResources != null)
			{
				// Walks every key and recycles its bitmap before the map is cleared.
				Iterator<String> iter = bitmapResources.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();  
					Bitmap val = bitmapResources.get(key);
					val.recycle();
				}
				bitmapResources.clear();
				bitmapResources = null;
			} 
			// With context set to null, getContext returns null, and the loaders given this view's
			// context return null.
			context = null;
			surfaceView = null;
			m_clsDrawUIObject = null;
		}
	}
	

	/**
	 * 讀取影像資料
	 * @param context Context
	 * @param folderName String
	 * @param fileName String
	 * @return Bitmap
	 */
	protected Bitmap loadBitmap(Context context,
							String folderName,
							String fileName)
	{
		Bitmap bm = null;
		// A null or empty name returns null without reading storage. The path joins folder and
		// file with a slash, e.g. "img" and "a.png" give "img/a.png".
		if(null != fileName && fileName.length() > 0)
		{
				String fullName = 
					String.format("%s/%s",
							folderName,
							fileName);
				InputStream is = FileManager.loadFile(context, fullName);
				if(is != null)
				{
					try {
						// Returns null on an undecodable stream, an IOException or
						// OutOfMemoryError; the stream is closed either way.
						bm = BitmapFactory.decodeStream(is);
						is.close();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						try { is.close(); } catch (IOException e2) {}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
		return bm;
	}
	
	/**
	 * 讀取影像資料
	 * @param context Context
	 * @param fileName String
	 * @return Bitmap
	 */
	protected Bitmap loadBitmap(Context context,
						   String fileName)
	{
		Bitmap bm = null;
		if(null == context) return bm;
		
		// The lookup name is the file name without its extension, e.g. "btn.png" is looked up as
		// drawable "btn"; getIdentifier returns 0 when no such resource exists.
		int resId = context.getResources().getIdentifier(
				Tool.removeFileExtention(fileName), 
						"drawable",
						context.getPackageName());
			
		try {
				bm = BitmapFactory.decodeResource(
										context.getResources(), 
										resId);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bm;
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// >> interface.
	
	/*
	 * (non-Javadoc)
	 * 取得目前所處的應用環境。
	 * @see com.belbevo.UI.UIViewInterface#getContext()
	 */
	public Context getContext()
	{
		return context;
	}
	
	/*
	 * (non-Javadoc)
	 * 取得目前物件的左邊界座標。
	 * @see com.belbevo.UI.UIViewInterface#getLeft()
	 */
	public int getLeft() {
		// currentRect is null only after release(), so every bound reads 0 from then on.
		return (currentRect == null) ? 0 : currentRect.left;
	}



	/*
	 * (non-Javadoc)
	 * 取得目前物件的上邊界座標。
	 * @see com.belbevo.UI.UIViewInterface#getTop()
	 */
	public int getTop() {
		return (currentRect == null) ? 0 : currentRect.top;
	}



	/*
	 * (non-Javadoc)
	 * 取得目前物件的右邊界座標。
	 * @see com.belbevo.UI.UIViewInterface#getRight()
	 */
	public int getRight() {
		return (currentRect == null) ? 0 : currentRect.right;
	}



	/*
	 * (non-Javadoc)
	 * 取得目前物件的下邊界座標。
	 * @see com.belbevo.UI.UIViewInterface#getBottom()
	 */
	public int getBottom() {
		return (currentRect == null) ? 0 : currentRect.bottom;
	}



	/*
	 * (non-Javadoc)
	 * 取得目前物件的高度。
	 * @see com.belbevo.UI.UIViewInterface#getHeight()
	 */
	public int getHeight() {
		return (currentRect == null) ? 0 : currentRect.height();
	}



	/*
	 * (non-Javadoc)
	 * 取得目前物件的寬度。
	 * @see com.belbevo.UI.UIViewInterface#getWidth()
	 */
	public int getWidth() {
		return (currentRect == null) ? 0 : currentRect.width();
	}



	/*
	 * (non-Javadoc)
	 * 更新使用者介面需要呈現的多國語言
	 * @see com.belbevo.UI.UIViewInterface#updateLocalization(java.lang.String)
	 */
	public void updateLocalization(String languageCode)
	{
		
		// Only UILabel children are updated, each matched to the layout object whose id equals the
		// label's tag. Text starting with "@Localization/", which is 14 characters, is replaced by
		// the entry under the rest of the string, e.g. "@Localization/title" looks up key "title"
		// for languageCode.
		if(childs == null || layout == null) return;
		try
		{
			for(UIObject item : childs)
			{
				if(item instanceof UILabel)
				{
					for(int i = 0; i < layout.childs.size(); i++ )
					{
						LOObject obj = layout.childs.get(i);
						if(null != obj && obj.id == item.getTag())
						{
							// The matched layout object is cast to LOLabel; any exception here, or
							// a language missing from the dictionary, is caught below and stops
							// the update of the remaining labels.
							String strValue = ((LOLabel)obj).text;
							if(strValue.indexOf("@Localization/") == 0)
							{
								String key = strValue.substring(14);
								strValue = configureUI.localizationDict.get(languageCode)
												.get(key);
							}
							((UILabel)item).setText(strValue);
							// Stops at the first layout object with a matching id, so each label
							// takes its text from one entry only.
							break;
						}
					}
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 變更畫面物件的座標
	 * @see com.belbevo.UI.UIViewInterface#layout(int, int, int, int)
	 */
	public void layout(int l, int t, int r, int b)
	{
		// Updates the existing rectangle in place; after release() the call has no effect.
		if(currentRect != null)
		{
			currentRect.left = l;
			currentRect.top = t;
			currentRect.right = r;
			currentRect.bottom = b;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 新增物件到畫面內容容器中
	 * @see com.belbevo.UI.UIViewInterface#addObject(com.belbevo.UI.UIObject)
	 */
	public void addObject(UIObject obj)
	{
		if(childs != null)
			childs.add(obj);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 取得目前畫面內容物件列表
	 * @see com.belbevo.UI.UIViewInterface#getChilds()
	 */
	public ArrayList<UIObject> getChilds()
	{
		return childs;
	}
	
	
	/*
	 * (non-Javadoc)
	 * 變更目前畫面的顯示/關閉狀態
	 * @see com.belbevo.UI.UIViewInterface#setVisibility(int)
	 */
	public void setVisibility(int newVisibility)
	{
		visibility = newVisibility;
	}

	
	/*
	 * (non-Javadoc)
	 * 設定手指觸摸靈敏度
	 * @see com.belbevo.UI.UIViewInterface#setTouchSensitivity(int)
	 */
	public void setTouchSensitivity(int sensitivity)
	{
		if(touchController != null)
			touchController.setSensitivity(sensitivity);
	}

	
	/*
	 * (non-Javadoc)
	 * 偵測並處理各種螢幕觸摸事件
	 * @see com.belbevo.UI.UIViewInterface#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouched = false; //判斷是否點選到UIObject物件
		
		if(null == currentRect) return isTouched;
		if(visibility == View.VISIBLE)
		{
			// The event is shifted into this view's local coordinates so children test against
			// their own positions.
			int dx = currentRect.left;
			int dy = currentRect.top;
			//轉換座標點為相對位置
			event.offsetLocation(-dx, -dy);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// Lift and move actions clear the remembered object, so onDrawForTouch goes back
				// to drawing all children until a child claims a touch again.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_3_UP:
					m_clsDrawUIObject = null;
					break;
			}
			// nActionIndex is never incremented, and the loop stops at the first hit.
			// lstActionIndex is therefore null when no child was hit, and otherwise holds the one
			// action index of the hit child.
			int nActionIndex = 0;
			ArrayList<Integer> lstActionIndex = null;
			synchronized (this) {
				if(null != childs)
				{
					// Walks from the last child to the first, so the child drawn on top wins the
					// touch.
					final int count = childs.size();
					//由上而下檢查有無被點選
					for (int i=count-1; i>=0; i--) {
						UIObject obj = childs.get(i);
						if(null != obj)
						{
							if (obj.onTouchEvent(event)) {
								if (nActionIndex == 0) {
									lstActionIndex = new ArrayList<Integer>();
								}
								lstActionIndex.add(obj.getActionIndex());
								m_clsDrawUIObject = obj; //記錄被點選到的最上層的UIObject元件
								isTouched = true;
								break;
							}
						}
					}
				}
			}
			//未點選到物件或多點觸摸時, 交由多點觸摸事件偵測器處理
			if (!isTouched || event.getPointerCount() > 1)
			{
				// Reached when no child claimed the event, or when more than one pointer is down;
				// the controller's result then replaces isTouched. For example, with two fingers
				// down and one on a button, the button claims the event, its action index goes
				// into the list, and the controller is still called.
				if(touchController != null)
					isTouched = touchController.dispatchTouchEvent(event, lstActionIndex);
			}
			// Restored once here, whether or not a child claimed the event.
			//恢復座標點為原始位置
			event.offsetLocation(dx, dy);
		}

		return isTouched;
	}
	
	/*
	 * (non-Javadoc)
	 * 畫面繪製
	 * @see com.belbevo.UI.UIViewInterface#onDraw(android.graphics.Canvas)
	 */
	public void onDraw(Canvas canvas)
	{
		// Draws nothing after release(), or while visibility is anything but View.VISIBLE.
		if(canvas == null || currentRect == null || childs == null || visibility != View.VISIBLE) return;
		// The saved count lets restoreToCount undo both clips and the translation, so they do not
		// carry over to later drawing on the canvas.
		int n = canvas.save();
		
		//裁切區域
		canvas.clipRect(currentRect);
		//轉換座標點與縮放比例(Viewport)
		canvas.translate(currentRect.left, currentRect.top);	
		
		//設定畫面顯示視窗
		canvas.clipRect(0, 0, currentRect.width(), currentRect.height());
		try
		{
			// An exception from a child is swallowed, and the children after it in the list are
			// skipped for this frame.
			for (UIObject item : childs) {
				item.onDraw(canvas);
			}
		}catch(Exception ex)
		{
		}
		
		canvas.restoreToCount(n);
	}
	
	/**
	 * 畫面繪製(自訂義繪畫物件)
	 * @param canvas Canvas
	 */
	public void onDrawForTouch(Canvas canvas)
	{
		// Draws directly on the given canvas, with no clipping or translation to currentRect.
		if(m_clsDrawUIObject != null)
		{
			m_clsDrawUIObject.onDraw(canvas);
		}else
		{
			if(null != childs)
			{
				for(UIObject obj : childs)
				{
					if(null != obj)
						obj.onDraw(canvas);
				}
			}
		}
	}
	
	// <<<< interface.
	
	/**
	 * 取得影像資料並且放入影像資源容器中
	 * @param context Context
	 * @param dm DisplayMetrics
	 * @param fWidthScaleFactor float
	 * @param fHeightScaleFactor float
	 * @param bFromInternalStorage boolean
	 * @param sResourceFolder String
	 * @param sPicAttr String
	 * @param rcNewRect Rect
	 * @param sHashKey String
	 */
	protected void putBitmap2ResourceQueue(
							Context context,
							DisplayMetrics dm,
							float fWidthScaleFactor, 
							float fHeightScaleFactor,
							boolean bFromInternalStorage,
							String sResourceFolder,
							String sPicAttr,
							Rect rcNewRect,
							String sHashKey) 
	{
		// If any reference argument is null, nothing is stored and rcNewRect is left unchanged.
		if(sPicAttr != null && rcNewRect != null && context != null && 
				dm != null && sResourceFolder != null && sHashKey != null)
		{
			Bitmap bitmap = null;
			if(bFromInternalStorage)
			{
				Bitmap bm = this.loadBitmap(
										context, 
										sResourceFolder, 
										sPicAttr);
				//合理取大小
				if(bm != null)
				{
					// applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the size
					// is just pixels times the factor; e.g. width 200 with factor 1.5 gives 300. A
					// zero-width rect then gets right = left + 300.
					int nWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bm.getWidth(), 
							dm)
							*fWidthScaleFactor);
					int nHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bm.getHeight(), 
							dm)
							*fHeightScaleFactor);
					//不指定寬度
					if(rcNewRect.width() == 0)
						rcNewRect.right = rcNewRect.left+nWidth;
					if(rcNewRect.height() == 0)
						rcNewRect.bottom = rcNewRect.top+nHeight;
					
					bitmap = Tool.createScaledBitmap(bm, 
												nWidth, 
												nHeight, 
												Tool.ScalingLogic.FIT);
					bm.recycle();
				}
			}else
			{
				// The resource branch skips empty names, which the file branch already rejects
				// inside loadBitmap.
				if(sPicAttr.length() > 0)
				{
					Bitmap bm = this.loadBitmap(
										context, 
										sPicAttr);
					//合理取大小
					if(bm != null)
					{
						// The size is taken straight from the decoded bitmap; e.g. height 80 with
						// factor 0.5 gives 40.
						int nWidth = (int)(bm.getWidth()*fWidthScaleFactor);
						int nHeight = (int)(bm.getHeight()*fHeightScaleFactor);
						//不指定寬度
						if(rcNewRect.width() == 0)
							rcNewRect.right = rcNewRect.left+nWidth;
						if(rcNewRect.height() == 0)
							rcNewRect.bottom = rcNewRect.top+nHeight;
						
						bitmap = Tool.createScaledBitmap(bm, 
									nWidth, 
									nHeight, 
									Tool.ScalingLogic.FIT);
						bm.recycle();
					}
				}
			}		
			
			// Any dimension of the rect that is still zero takes the final bitmap's own size.
			if(bitmap != null)
			{
				//合理取大小
				if(rcNewRect.width() == 0)
					rcNewRect.right = rcNewRect.left+bitmap.getWidth();
				if(rcNewRect.height() == 0)
					rcNewRect.bottom = rcNewRect.top+bitmap.getHeight();
				// Storing under an existing key replaces the earlier map entry.
				if(bitmapResources != null)
					bitmapResources.put(sHashKey, bitmap);
			}
		}
	}	

	
	//for debug.
	private void dumpEvent(MotionEvent event) {
	    String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	        "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	    StringBuilder sb = new StringBuilder();
	    // Builds one log line, e.g. "event ACTION_DOWN[#0(pid 0)=120,45]". For pointer down and up
	    // actions, the pointer id is shifted out of the action bits and added in parentheses.
	    int action = event.getAction();
	    int actionCode = action & MotionEvent.ACTION_MASK;
	    sb.append("event ACTION_" ).append(names[actionCode]);
	    if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	            || actionCode == MotionEvent.ACTION_POINTER_UP) {
	        sb.append("(pid " ).append(
	                action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	        sb.append(")" );
	    }
	    sb.append("[" );
	    for (int i = 0; i < event.getPointerCount(); i++) {
	        sb.append("#" ).append(i);
	        sb.append("(pid " ).append(event.getPointerId(i));
	        sb.append(")=" ).append((int) event.getX(i));
	        sb.append("," ).append((int) event.getY(i));
	        if (i + 1 < event.getPointerCount())
	            sb.append(";" );
	    }
	    sb.append("]" );
	    
	    LogManager.Debug(getClass(), sb.toString());
	}	

}
