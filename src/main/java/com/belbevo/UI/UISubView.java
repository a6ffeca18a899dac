/*
 * Builds a sliding sub-page from a ConfigureUI scene. The constructor finds the scene and its
 * LOSubView layout and works out screen scale factors. initLayout then adds a background image and
 * a full-width title bar, and generateChilds adds the layout's buttons, labels and images, all
 * scaled from design pixels. Dragging the title bar moves the whole view up or down, and on
 * release the last step's direction and openThreshold choose openMenu or closeMenu. These methods,
 * and their immediate variants, run a 20 ms daemon Timer that steps the view's top toward 0 (open)
 * or toward the closed offset, asking surfaceView to redraw after each step. tempTopMargin and
 * previousTopMargin are shared by the drag handlers and the animations, and each drag or animation
 * start first cancels both timers, so a new one stops any earlier one.
 */
package com.belbevo.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.FileManager;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.LOButton;
import com.belbevo.Layout.LOImage;
import com.belbevo.Layout.LOLabel;
import com.belbevo.Layout.LOObject;
import com.belbevo.Layout.LOScene;
import com.belbevo.Layout.LOSubView;
import com.belbevo.Layout.LOView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses get touches on generated child buttons through the onButton* methods, since each
 * button built in addButton forwards to them. They learn of drag and animation progress through
 * onStatusChanged.
 */
public abstract class UISubView extends UIView implements UISubViewInterface, UISubViewCallback{
	
    /**
     * Reported through onStatusChanged: SCROLLING on every drag move, and CLOSED or OPENED only
     * when the animated closeMenu or openMenu reaches its target. The immediate variants report
     * nothing.
     */
    public enum StatusCode
    {
    	//子頁縮小只有剩Titlebar區域code
    	CLOSED,

    	//子頁擴大全部顯示code
    	OPENED,

    	//子頁滾動中,未開啟或未關閉code
    	SCROLLING
    } 
    
    
	//===有partial Titlebar的資訊
	//三種開頭狀態: CLOSED, OPENED, SCROLLING
	private int m_iStatusTitleHeight = 0;
	/**
	 * Drag handle placed at the view's top-left, full design width and 30 design pixels tall. Its
	 * rect height, plus m_iStatusTitleHeight (set only to 0 in this class), sets how far down the
	 * view rests when closed.
	 */
	private UIButton titleBar;

	//===常數
	private static final long SubViewMsecPerFrame = 20;
	
	/**
	 * 為open/close menu過程中，紀錄tempTopMargin
	 */
	private int tempTopMargin;
	/**
	 * While dragging, this holds the top from before the most recent change, so onTouchEnded can
	 * still get the last step's direction after tempTopMargin has caught up with the current top.
	 * During animations, tempTopMargin instead holds the top the animation started from.
	 */
	private int previousTopMargin;

	/**
	 * 觸控事件開始點
	 */
	private Point pointBeganTouch;

	/**
	 * 控制畫面打開動畫
	 */
	private Timer timerOpenMenu;
	
	/**
	 * 控制畫面關閉動畫
	 */
	private Timer timerCloseMenu;
	
	/**
	 * 放開Titlebar時，若top超過此值即處理成關閉子頁
	 */
	private float openThreshold;


	/**
	 * @param context
	 * @param config 設定檔
	 * @param aSceneId 要顯示的子頁的場景Id
	 */
	public UISubView(Context context, ConfigureUI config, String aSceneId) {
		super(context, config);
		// With no config nothing is built: ids, pointBeganTouch, titleBar and children all stay
		// unset.
		if( config == null )
		{
			LogManager.ErrorLog(getClass(),"UISubView::UISubView, config == null");
			return;
		}

		m_iStatusTitleHeight = 0;

		LOScene layoutScene = config.sceneDict.get(aSceneId);
		// An unknown scene id or subview id also stops construction here, after only logging.
		if( layoutScene == null )
		{
			LogManager.FrameworkLog(UISubView.class, String.format("ConfigureUI id:%s is not define scene id:%s, please check configureUI xml.",config.id, aSceneId));
			return;
		}
		LOSubView layoutSubView = config.subViewDict.get(layoutScene.subViewId);

		if( layoutSubView == null )
		{
			LogManager.FrameworkLog(UISubView.class, String.format("ConfigureUI id:%s is not define subview id:%s, please check configureUI xml.",config.id, layoutScene.subViewId));
			return;
		}


		layout 	= layoutSubView;

		// set ids
		moduleId = config.moduleId;
		// aSceneId and subViewId must parse as short values, or Short.valueOf throws
		// NumberFormatException.
		sceneId = Short.valueOf(aSceneId);
		viewId = Short.valueOf(layoutScene.subViewId);

		pointBeganTouch = new Point();

		DisplayMetrics displayMetrics = Tool.getTrueScreenDisplay(context);
		float scaleX = displayMetrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics);
		float scaleY = displayMetrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics);

		float minScale = scaleX<scaleY?scaleX:scaleY;
		// The release threshold is two thirds of the design height, scaled by the smaller factor.
		// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so scaleX is
		// widthPixels / VIEW_WIDTH. Example: scaleX 1.5 and scaleY 2.0 give minScale = 1.5.
		openThreshold = minScale*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT*2/3, displayMetrics);

		// initLayout runs first, so the background and title bar are added before the layout's
		// children.
		initLayout(context, config, Short.valueOf(aSceneId), layoutSubView, displayMetrics, scaleX, scaleY);
		generateChilds( context, config, Short.valueOf(aSceneId), layoutSubView, displayMetrics, scaleX, scaleY);

	}

	@Override
	public void release() {
		LogManager.Debug(UISubView.class, "release");

		// Either timer may already be null, and the empty catch absorbs the NullPointerException.
		// titleBar must have been created by initLayout before this runs.
		try{
			timerOpenMenu.cancel();
			timerOpenMenu.purge();
		}
		catch(Exception e){}
		timerOpenMenu = null;

		try{
			timerCloseMenu.cancel();
			timerCloseMenu.purge();
		}
		catch(Exception e){}
		timerCloseMenu = null;

		pointBeganTouch = null;
		titleBar.release();
		titleBar = null;


		super.release();
	}


	@Override
	public void updateLocalization(String locale){
		// Adds nothing to UIView's handling. Label text chosen in addLabel from the device country
		// is not revisited here.
		super.updateLocalization(locale);
	}

	/**
	 * @param context
	 * @param config 設定檔
	 * @param sceneId 要顯示的子頁場景Id
	 * @param layout 子頁的layout描述
	 * @param displayMetrics 解析度狀態資料
	 * @param scaleX 尺寸調整值
	 * @param scaleY 尺寸調整值
	 */
	private void initLayout(Context context, ConfigureUI config, short sceneId, LOSubView layout, DisplayMetrics displayMetrics,float scaleX, float scaleY) {
		// Internal-storage files are read from <filesDir>/<moduleId>_<lang>_<version>; for
		// example, module 3, lang 1 and version 2 give <filesDir>/3_1_2.
		String resourceFolder = String.format("%s/%d_%d_%d",context.getFilesDir().getAbsolutePath(),config.moduleId,config.lang,config.version);

		int width, height, iBackGroundWidth, iBackGroundHeight;
		// The bar takes the full scaled design width and 30 design pixels scaled by scaleY. The
		// background defaults to the full scaled design size until a decoded bitmap replaces that
		// size.
		width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics)*scaleX);
		height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 30, displayMetrics)*scaleY);
		iBackGroundWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics)*scaleX);
		iBackGroundHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics)*scaleY);

		if( config.sourceFromInternalStorage )
		{
			if( layout.background != null && layout.background.length() > 0 )
			{
				String iconPath = String.format("%s/%s",resourceFolder,layout.background);
				InputStream is = FileManager.loadFile(context, iconPath);
				if(is != null) {
					try
					{
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if( bitmap != null )
						{
							// A decoded background sets the image's size from its own pixel size
							// times the scale factors. The scaled copy is stored under
							// "background" and the source bitmap is recycled.
							iBackGroundWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmap.getWidth(), displayMetrics)*scaleX);
							iBackGroundHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmap.getHeight(), displayMetrics)*scaleY);
							bitmapResources.put("background", Tool.createScaledBitmap(bitmap,iBackGroundWidth,iBackGroundHeight, Tool.ScalingLogic.FIT ) );
							bitmap.recycle();
						}
					}
					catch(java.lang.OutOfMemoryError error2){}
					try { is.close(); } catch(IOException e){}
				}
			}

			if( layout.barBackground != null && layout.barBackground.length() > 0 )
			{
				String iconPath = String.format("%s/%s",resourceFolder,layout.barBackground);
				InputStream is = FileManager.loadFile(context, iconPath);
				if(is != null) {
					try
					{
						Bitmap bitmapSrc = BitmapFactory.decodeStream(is);
						if( bitmapSrc != null )
						{
							int w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getWidth(), displayMetrics)*scaleX);
							int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getHeight(), displayMetrics)*scaleY);
							Bitmap bitmap = Tool.createScaledBitmap(bitmapSrc,w,h, Tool.ScalingLogic.FIT);
							bitmapResources.put("barBackground", bitmap);
							bitmapSrc.recycle();
						}
					}
					catch(java.lang.OutOfMemoryError error2){}
					try { is.close(); } catch(IOException e){}
				}
			}
		}
		else
		{

			if( layout.background.length() > 0 )
			{
				// Drawables are looked up by file name without its extension, so "bg.png" is found
				// as drawable "bg".
				int iconId = context.getResources().getIdentifier(
						Tool.removeFileExtention(layout.background),
						"drawable",
						context.getPackageName());
				try
				{
					Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(),iconId);
					// A name with no drawable gives id 0 and no bitmap; the default size then stays.
					if( bitmapSrc != null )
					{
						iBackGroundWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getWidth(), displayMetrics)*scaleX);
						iBackGroundHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getHeight(), displayMetrics)*scaleY);
						Bitmap bitmap = Tool.createScaledBitmap(bitmapSrc,iBackGroundWidth,iBackGroundHeight, Tool.ScalingLogic.FIT);
						bitmapResources.put("background", bitmap);
						bitmapSrc.recycle();
					}
				}
				catch(java.lang.OutOfMemoryError error2){}
			}

			if( layout.barBackground.length() > 0 )
			{
				int iconId = context.getResources().getIdentifier(
						Tool.removeFileExtention(layout.barBackground),
						"drawable",
						context.getPackageName());
				try
				{
					Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(),iconId);
					if( bitmapSrc != null )
					{
						// With COMPLEX_UNIT_PX, applyDimension would return the size unchanged, so
						// this gives the same result as the internal-storage branch.
						int w = (int)(bitmapSrc.getWidth()*scaleX);
						int h = (int)(bitmapSrc.getHeight()*scaleY);
						Bitmap bitmap = Tool.createScaledBitmap(bitmapSrc,w,h, Tool.ScalingLogic.FIT);
						bitmapResources.put("barBackground", bitmap);
						bitmapSrc.recycle();
					}
				}
				catch(java.lang.OutOfMemoryError error2){}
			}
		}

		// The background image goes at the layout's scaled x and y, with the size settled above.
		UIImage image = new UIImage(bitmapResources.get("background"));

		image.sceneId = sceneId;
		image.viewId = (short) layout.id;
		image.setRect(
			(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, displayMetrics)*scaleX),
			(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, displayMetrics)*scaleY),
			iBackGroundWidth,iBackGroundHeight);
		this.addObject(image);

		// init title bar
		titleBar = new UIButton()
		{


			// Shifts the whole subview by the vertical distance between the pointer now and where
			// it went down, keeping left and right fixed.
			public void onTouchMoved(UIButton sender, MotionEvent event) {
				int offsetY = (int)event.getY(event.findPointerIndex(pointerId)) - pointBeganTouch.y;
				int top = UISubView.this.getTop() + offsetY;
				int bottom = UISubView.this.getBottom() + offsetY;
				int right = UISubView.this.getRight();
				int left = UISubView.this.getLeft();
				UISubView.this.layout(left, top, right, bottom);


				// previousTopMargin changes only when top actually moves, so repeated events at
				// the same position keep the real last step for onTouchEnded.
				if( tempTopMargin != top )
					previousTopMargin = tempTopMargin;
				tempTopMargin = top;
				UISubView.this.onStatusChanged(StatusCode.SCROLLING);

			}


			public void onExecute(UIButton sender) {
			}

			// Decides open or close from the last drag step, the difference between the current
			// top and the previous one.
			public void onTouchEnded(UIButton sender, MotionEvent event) {
				int top = UISubView.this.getTop();
				// Example: the drag goes 300 then 290, so previousTopMargin is 300 and
				// tempTopMargin and top are 290. That makes velocity -10, an upward step, and the
				// menu opens.
				int velocity = top != tempTopMargin ? top - tempTopMargin : top - previousTopMargin;
				tempTopMargin = top;
				// Zero or negative velocity (still or moving up) means open, and positive (moving
				// down) means close.
				boolean isViewOpened = velocity > 0 ? false : true;

				// 往上放開但位置仍低於門檻時，改為關閉
				if (isViewOpened && top >= openThreshold)
				{
					isViewOpened = false;
					velocity = -1;
				}
				if (isViewOpened == true)
					UISubView.this.openMenu(velocity);
				else
					UISubView.this.closeMenu(velocity);
			}

			// Holds the same lock as the open and close methods, so stopping the timers here
			// cannot interleave with one of them starting a new timer.
			public void onTouchBegan(UIButton sender, MotionEvent event) {
				synchronized (UISubView.this) {
					//先暫停opening與closing
					try
					{
						timerOpenMenu.cancel();
						timerOpenMenu.purge();
					}
					catch(Exception e){}
					timerOpenMenu=null;

					try
					{
						timerCloseMenu.cancel();
						timerCloseMenu.purge();
					}
					catch(Exception e){}
					timerCloseMenu=null;

					// Records where this pointer went down, and onTouchMoved measures its offset
					// from here.
					int index = event.findPointerIndex(pointerId);
					pointBeganTouch.x = (int)event.getX(index);
					pointBeganTouch.y = (int)event.getY(index);
				}
			}
		};
		titleBar.sceneId = sceneId;
		titleBar.viewId = (short) layout.id;

		titleBar.setName("子選單 - 開關");
		titleBar.setRect(0.0F, 0.0F, width, height);

		// If no bar bitmap was loaded, the bar gets whatever is stored under "barBackground".
		titleBar.setNormalSrc( bitmapResources.get("barBackground") );

		this.addObject(titleBar);

	}

	/**
	 * 建立內容物
	 * @param context
	 * @param config
	 * @param sceneId
	 * @param layout
	 * @param displayMetrics
	 * @param scaleX
	 * @param scaleY
	 */
	private void generateChilds(Context context, ConfigureUI config, short sceneId, LOView layout, DisplayMetrics displayMetrics,float scaleX, float scaleY)
	{

		ArrayList<LOObject> childs = layout.childs;
		// Children are added in list order. Any LOObject that is not a button, label or image is
		// skipped.
		for( int i = 0; i < childs.size(); i++ ) {
			LOObject layoutObject = childs.get(i);
			if( layoutObject instanceof LOButton )
			{
				addButton( context, config, (LOButton)layoutObject,  sceneId,  (short) layout.id,  displayMetrics, scaleX,  scaleY);
			}
			else if( layoutObject instanceof LOLabel )
			{
				addLabel( context, config, (LOLabel)layoutObject,  sceneId,  (short) layout.id,  displayMetrics, scaleX,  scaleY);
			}
			else if( layoutObject instanceof LOImage )
			{
				addImage( context, config, (LOImage)layoutObject,  sceneId,  (short) layout.id,  displayMetrics, scaleX,  scaleY);
			}
		}

	}


	private void addButton(Context context, ConfigureUI config, LOButton layout, short sceneId, short viewId, DisplayMetrics displayMetrics,float scaleX, float scaleY)
	{

		if( layout != null )
		{
			String resourceFolder = String.format("%s/%d_%d_%d",this.getContext().getFilesDir().getAbsolutePath(),config.moduleId,config.lang,config.version);

			// A width or height of 0 in the layout stays 0 instead of being scaled.
			int width = (layout.width == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, displayMetrics)*scaleX));
			int height = (layout.height == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, displayMetrics)*scaleY));
			Rect rect = new Rect();
			int x = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, displayMetrics)*scaleX);
			int y = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, displayMetrics)*scaleY);
			rect.left = x;
			rect.top = y;
			rect.right = x + width;
			rect.bottom = y + height;

			// Each of the four bitmaps is stored under a key built from the button id, and the
			// setters below read back those same keys, so both format strings must match.
			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.background, rect, String.format("button_%d_background",layout.id));
			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.normalSrc, rect, String.format("button_%d_normal",layout.id));
			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.pressSrc, rect, String.format("button_%d_press",layout.id));
			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.smoothSrc, rect, String.format("button_%d_smooth",layout.id));


			// Every touch callback is passed on to this subview's onButton* methods, with the
			// button as sender.
			UIButton button = new UIButton(layout)
			{

				@Override
				public void onTouchMoved(UIButton sender, MotionEvent event) {
					UISubView.this.onButtonTouchMoved(sender, event);
				}

				@Override
				public void onTouchEnded(UIButton sender, MotionEvent event) {
					UISubView.this.onButtonTouchEnded(sender, event);
				}

				@Override
				public void onTouchBegan(UIButton sender, MotionEvent event) {
					UISubView.this.onButtonTouchBegan(sender, event);
				}

				@Override
				public void onExecute(UIButton sender) {
					UISubView.this.onButtonExecute(sender);
				}
			};
			button.sceneId = sceneId;
			button.viewId = viewId;
			button.setName(layout.name);
			button.setRect(rect.left,rect.top,rect.width(),rect.height());
			button.setBackground(bitmapResources.get(String.format("button_%d_background",layout.id)));
			button.setNormalSrc( bitmapResources.get(String.format("button_%d_normal",layout.id)) );
			button.setPressedSrc( bitmapResources.get(String.format("button_%d_press",layout.id)) );
			button.setSmoothSrc( bitmapResources.get(String.format("button_%d_smooth",layout.id)) );


			this.addObject(button);
		}
	}

	private void addLabel(Context context, ConfigureUI config, LOLabel layout, short sceneId, short viewId,  DisplayMetrics displayMetrics,float scaleX, float scaleY)
	{
		if( layout != null )
		{
			String resourceFolder = String.format("%s/%d_%d_%d",this.getContext().getFilesDir().getAbsolutePath(),config.moduleId,config.lang,config.version);

			int width = layout.width == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, displayMetrics)*scaleX);
			int height = layout.height == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, displayMetrics)*scaleY);
			Rect rect = new Rect();
			int x = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, displayMetrics)*scaleX);
			int y = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, displayMetrics)*scaleY);
			rect.left = x;
			rect.top = y;
			rect.right = x + width;
			rect.bottom = y + height;

			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.background, rect, String.format("label_%d_background",layout.id));


			//取得文字請注意翻譯
			  //取得Locale物件  
			Locale locale = Locale.getDefault();

			// Any country other than TW, CN or US falls back to MNC.
			String localizationKey = "MNC"; // 繁體中文 TW
			if( locale.getCountry().equals("TW")) 
			{ 
				localizationKey = "MNC";
			} 
			else if(locale.getCountry().equals("CN"))
			{ 
				localizationKey = "MGB";
			} 
			else if(locale.getCountry().equals("US"))
			{ 
				localizationKey = "ENU";
			} 

			String labelText = "";

			// Text beginning "@Localization/" is looked up by the part after that prefix; for
			// example, "@Localization/title" reads key "title" from the table for localizationKey.
			// Other text is used as written.
			if( layout.text.indexOf("@Localization/") == 0 )
			{
				labelText = config.localizationDict.get(localizationKey).get(layout.text.substring("@Localization/".length()));
			}
			else
				labelText = layout.text;

			UILabel label = new UILabel(layout);
			label.setText(labelText);
			label.sceneId = sceneId;
			label.viewId = viewId;

			// The font is scaled by the smaller factor so the text keeps its proportions on both
			// axes; for example, fontSize 20 with minScale 1.5 gives 30.
			float minScale = scaleX<scaleY?scaleX:scaleY;
			label.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.fontSize*minScale, displayMetrics));
			label.setRect(rect.left,rect.top,rect.width(),rect.height());
			
			this.addObject(label);
		}
	}
	private void addImage(Context context, ConfigureUI config, LOImage layout, short sceneId, short viewId,  DisplayMetrics displayMetrics,float scaleX, float scaleY)
	{
		if( layout != null )
		{
			String resourceFolder = String.format("%s/%d_%d_%d",this.getContext().getFilesDir().getAbsolutePath(),config.moduleId,config.lang,config.version);

			int width = layout.width == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, displayMetrics)*scaleX);
			int height = layout.height == 0 ? 0 :(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, displayMetrics)*scaleY);
			Rect rect = new Rect();
			int x = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, displayMetrics)*scaleX);
			int y = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, displayMetrics)*scaleY);
			rect.left = x;
			rect.top = y;
			rect.right = x + width;
			rect.bottom = y + height;
			putBitmap2ResourceQueue(this.getContext(), displayMetrics, scaleX, scaleY, config.sourceFromInternalStorage, resourceFolder, layout.src, rect, String.format("image_%d_src",layout.id));

			// The image's bitmap is whatever putBitmap2ResourceQueue stored under this key.
			UIImage image = new UIImage(bitmapResources.get(String.format("image_%d_src",layout.id)));

			// The tag holds the layout id.
			image.setTag(layout.id);
			image.sceneId = sceneId;
			image.viewId = viewId;
			image.setRect(
				(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, displayMetrics)*scaleX),
				(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, displayMetrics)*scaleY),
				width, height);
			this.addObject(image);
		}

	}
 

	/**
	 * 立即把子頁Close
	 */
	public void closeMenuImmediate() {
		// Holds the same lock as the drag start and the other open and close methods while it
		// swaps timers.
		synchronized (UISubView.this) {
			// tempTopMargin is reset to the starting top.
			tempTopMargin = getTop();
			try
			{
				timerOpenMenu.cancel();
				timerOpenMenu.purge();
			}
			catch(Exception e){}
			timerOpenMenu=null;

			try {
				timerCloseMenu.cancel();
				timerCloseMenu.purge();
			}
			catch(Exception e){}
			timerCloseMenu=null;


			timerCloseMenu = null;
			// This is a daemon timer that fires every SubViewMsecPerFrame (20 ms) until move
			// reaches 0.
			timerCloseMenu = new Timer("CloseMenu", true);
			timerCloseMenu.schedule(new TimerTask() {
				public void run() {

					int top = getTop();
					int bottom = getBottom();

					// Closed position: the top sits the view's height minus the bar height (and
					// m_iStatusTitleHeight) down; for example, an 800 px view with a 45 px bar
					// closes at top 755.
					int targetY = getHeight() - titleBar.getRect().height() - m_iStatusTitleHeight;

					float tempVelocity = targetY - top;


					// The step is the whole remaining distance, so the view jumps to the target on
					// the first tick. The next tick finds move 0 and cancels the timer.
					int move = (int)tempVelocity;



					if (move != 0)
					{

						top = top + move;
						bottom = bottom + move;
						UISubView.this.layout(getLeft(), top, getRight(), bottom);
						try
						{
							if( surfaceView != null )
								surfaceView.requestDraw();
						}
						catch(Exception e){}
						
					}
					else
					{		
						tempTopMargin = top;
						try
						{
							timerCloseMenu.cancel();
							timerCloseMenu.purge();
						}
						catch(Exception e){}
						timerCloseMenu=null;
					}

				}
			}, 0, SubViewMsecPerFrame);
		}

	}	

	@Override
	public void closeMenu(final int velocity) {

		synchronized (UISubView.this) {
			// This starting top is what the task measures distance travelled from, so the steps
			// grow as the view moves.
			tempTopMargin = getTop();
			try
			{
				timerOpenMenu.cancel();
				timerOpenMenu.purge();
			}
			catch(Exception e){}
			timerOpenMenu=null;

			try {
				timerCloseMenu.cancel();
				timerCloseMenu.purge();
			}
			catch(Exception e){}
			timerCloseMenu=null;


			timerCloseMenu = null;
			timerCloseMenu = new Timer("CloseMenu", true);
			timerCloseMenu.schedule(new TimerTask() {
				public void run() {

					int top = getTop();
					int bottom = getBottom();

					// This is the same closed target as in closeMenuImmediate.
					int targetY = getHeight() - titleBar.getRect().height() - m_iStatusTitleHeight;

					float tempVelocity = targetY - top;

					// Picks this tick's step from the signed distance to the target. A fraction is
					// rounded out to ±1, zero stays zero, and otherwise an accelerating step is
					// used, capped so it never passes the target.
					if(tempVelocity > -1 && tempVelocity < 0 )
						tempVelocity = -1;
					else if(tempVelocity > 0 && tempVelocity < 1 )
						tempVelocity = 1;
					else if(tempVelocity == 0)
						tempVelocity = 0;
					else if(tempVelocity > 0)
					{
						// Example moving down: velocity 5 with a start top of 100 gives a first
						// step of 5+0+1=6. After 100 px the step is 5+10+1=16, and once fewer
						// pixels remain than that, the remaining distance is used, landing exactly
						// on the target.
						int tmpVel = Math.abs(velocity)+(top-tempTopMargin)/10+1;
						if( tmpVel < tempVelocity )
							tempVelocity = tmpVel;
					}
					else {

						// Moving up, the travelled distance is negative, so the step becomes more
						// negative. The step is kept only while it is no bigger than the remaining
						// distance, which is used otherwise.
						int tmpVel = -Math.abs(velocity)+(top-tempTopMargin)/10-1;
						if( tmpVel >= tempVelocity )
							tempVelocity = tmpVel;
					}


					int move = (int)tempVelocity;


					// A move of 0 means the target has been reached. The timer stops itself,
					// tempTopMargin records the final top, and CLOSED is reported.
					if (move != 0)
					{
						
						top = top + move;
						bottom = bottom + move;
						UISubView.this.layout(getLeft(), top, getRight(), bottom);
						
						try
						{
							if( surfaceView != null )
								surfaceView.requestDraw();
						}
						catch(Exception e){}
						
						
					}
					else
					{		
						tempTopMargin = top;
						try
						{
							timerCloseMenu.cancel();
							timerCloseMenu.purge();
						}
						catch(Exception e){}
						timerCloseMenu=null;

						onStatusChanged(StatusCode.CLOSED);
					}


				}
			}, 0, SubViewMsecPerFrame);
		}

	}

	/**
	 * 立即展開
	 */
	public void openMenuImmediate() {
		// This is the same timer swap as closeMenuImmediate, but it drives the view to the open
		// position.
		synchronized (UISubView.this) {
			tempTopMargin = getTop();
			try
			{
				timerOpenMenu.cancel();
				timerOpenMenu.purge();
			}
			catch(Exception e){}
			timerOpenMenu=null;

			try {
				timerCloseMenu.cancel();
				timerCloseMenu.purge();
			}
			catch(Exception e){}
			timerCloseMenu=null;


			timerOpenMenu = new Timer("OpenMenu", true);
			timerOpenMenu.schedule(new TimerTask() {
				public void run() {

					int top = getTop();
					int bottom = getBottom();
					// Opened means the view's top is at 0.
					int targetY = 0;

					float tempVelocity = targetY - top;

					int move = (int)tempVelocity;
					// The first tick jumps the whole distance and the next finds move 0 and
					// cancels. No OPENED status is reported.
					if (move != 0)
					{						
						top = top + move;
						bottom = bottom + move;
						UISubView.this.layout(getLeft(), top, getRight(), bottom);
						
						try
						{
							if( surfaceView != null )
								surfaceView.requestDraw();
						}
						catch(Exception e){}						
					}
					else
					{
						tempTopMargin = top;
						try
						{
							timerOpenMenu.cancel();
							timerOpenMenu.purge();
						}
						catch(Exception e){}
						timerOpenMenu=null;
					}

				}
			}, 0, SubViewMsecPerFrame);
		}

	}	
	
	@Override
	public void openMenu(final int velocity) {
		synchronized (UISubView.this) {
			// The start top is kept so the step below can grow with the distance travelled.
			tempTopMargin = getTop();
			try
			{
				timerOpenMenu.cancel();
				timerOpenMenu.purge();
			}
			catch(Exception e){}
			timerOpenMenu=null;

			try {
				timerCloseMenu.cancel();
				timerCloseMenu.purge();
			}
			catch(Exception e){}
			timerCloseMenu=null;


			timerOpenMenu = new Timer("OpenMenu", true);
			timerOpenMenu.schedule(new TimerTask() {
				public void run() {

					int top = getTop();
					int bottom = getBottom();
					// This is the same step rule as closeMenu, with 0 as the target top.
					int targetY = 0;

					float tempVelocity = targetY - top;


					if(tempVelocity > -1 && tempVelocity < 0 )
						tempVelocity = -1;
					else if(tempVelocity > 0 && tempVelocity < 1 )
						tempVelocity = 1;
					else if(tempVelocity == 0)
						tempVelocity = 0;
					else if(tempVelocity > 0)
					{
						int tmpVel = Math.abs(velocity)+(top-tempTopMargin)/10+1;
						if( tmpVel < tempVelocity )
							tempVelocity = tmpVel;
					}
					else {

						// Example opening from a start top of 700 with velocity 10: the first step
						// is -10+0-1=-11. After rising 200 px it is -10-20-1=-31, and near top 0
						// the remaining distance is used.
						int tmpVel = -Math.abs(velocity)+(top-tempTopMargin)/10-1;
						if( tmpVel >= tempVelocity )
							tempVelocity = tmpVel;
					}


					int move = (int)tempVelocity;
					if (move != 0)
					{						
						top = top + move;
						bottom = bottom + move;
						UISubView.this.layout(getLeft(), top, getRight(), bottom);
						
						try
						{
							if( surfaceView != null )
								surfaceView.requestDraw();
						}
						catch(Exception e){}						
					}
					else
					{
						tempTopMargin = top;
						try
						{
							timerOpenMenu.cancel();
							timerOpenMenu.purge();
						}
						catch(Exception e){}
						timerOpenMenu=null;

						// OPENED is reported only after the timer has stopped at top 0.
						onStatusChanged(StatusCode.OPENED);

					}

				}
			}, 0, SubViewMsecPerFrame);
		}


	}

}
