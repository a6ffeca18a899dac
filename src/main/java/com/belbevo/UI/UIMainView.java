/*
 * Builds one scene's main view from the parsed UI configuration. The constructor looks up the
 * scene and its main view layout, and computes separate horizontal and vertical scale factors from
 * the true screen size against the design size. It then adds a background image first and one UI
 * element for each supported child layout object after it. Each add method turns design
 * coordinates into screen pixels with the same factors and loads bitmaps either from a module
 * folder under the app files directory or from packaged drawables. Those bitmaps go into the
 * inherited bitmap map under per-element keys and are read back when the element is configured.
 */
package com.belbevo.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.belbevo.Layout.LOSlideUnlock;
import com.belbevo.Layout.LOView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public abstract class UIMainView extends UIView
{
	public UIMainView(Context context, ConfigureUI cfgUI, String id)
	{
		super(context, cfgUI);
		
		try
		{
			// The id string is both the scene dictionary key and, parsed as a short, the scene id.
			// Any exception from here on, such as a non-numeric id, is printed by the catch below,
			// and construction stops at that point.
			LOScene scene = cfgUI.sceneDict.get(id);
			LOView v = cfgUI.mainViewDict.get(scene.mainViewId);
			layout = v;
			moduleId = cfgUI.moduleId;
			sceneId = Short.valueOf(id);
			viewId = Short.valueOf(scene.mainViewId);

			DisplayMetrics screen_metrics = Tool.getTrueScreenDisplay(context);
			float scaleX;
			float scaleY;
			// Applying COMPLEX_UNIT_PX returns the value unchanged, so scaleX is screen width
			// divided by design width. For example, 1080 pixels over a design width of 720 gives
			// 1.5. The two axes scale independently, so the layout can stretch unevenly.
			scaleX = screen_metrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, screen_metrics);
			scaleY = screen_metrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, screen_metrics);
			
			// The background image is added before any child element, so it comes first among the
			// added objects.
			initLayout(context, cfgUI, Short.valueOf(id), v, screen_metrics, scaleX, scaleY);
			generateChilds(context, cfgUI, Short.valueOf(id), v, screen_metrics, scaleX, scaleY);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void release()
	{
		// Inherited resources are released first, then the call is logged.
		super.release();
		LogManager.Debug(UIMainView.class, "release");
	}

	/**
	 * Loads the view background, sizes it from the bitmap's own dimensions times the scale
	 * factors, and adds it as a UIImage at the scaled view position.
	 */
	private void initLayout(Context context, ConfigureUI cfgUI, short sceneId, LOView v, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		// Module files sit in a folder named moduleId_lang_version under the app files directory.
		// For example, module 3, language 1, version 2 gives the folder 3_1_2.
		String dirPathModule = String.format("%s/%d_%d_%d", context.getFilesDir().getAbsolutePath(), cfgUI.moduleId, cfgUI.lang, cfgUI.version);
		// The default size is the design size scaled, which matches the screen size up to
		// truncation. It is kept when no background bitmap is decoded.
		int dst_width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, screen_metrics) * scaleX);
		int dst_height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, screen_metrics) * scaleY);
		
		if(cfgUI.sourceFromInternalStorage)
		{
			if(v.background != null && v.background.length() > 0)
			{
				String path = String.format("%s/%s", dirPathModule, v.background);
				
				InputStream inStream = FileManager.loadFile(context, path);
				
				if(inStream != null)
				{
					Bitmap bitmap =  BitmapFactory.decodeStream(inStream);
					if(bitmap != null)
					{
						// The size follows the image rather than the design view. A 400x300 bitmap
						// with scales 1.5 and 2 becomes 600x600 before FIT scaling.
						dst_width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmap.getWidth(), screen_metrics) * scaleX);
						dst_height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmap.getHeight(), screen_metrics) * scaleY);
						Bitmap resized_bitmap = Tool.createScaledBitmap(bitmap, dst_width, dst_height, Tool.ScalingLogic.FIT);

						bitmapResources.put("background", resized_bitmap);
						bitmap.recycle();
					}
					
					// The stream is closed whether or not decoding produced a bitmap.
					try
					{
						inStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			if(v.background.length() > 0)
			{
				// Drawables are looked up by the background file name with its extension removed,
				// because resource names carry no extension.
				int bg_resourceId =  context.getResources().getIdentifier(Tool.removeFileExtention(v.background), "drawable", context.getPackageName());
				
				Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(), bg_resourceId);
				// A name with no drawable gives id 0 and no bitmap; the default size then stays.
				if(bitmapSrc != null)
				{
					dst_width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getWidth(), screen_metrics) * scaleX);
					dst_height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bitmapSrc.getHeight(), screen_metrics) * scaleY);
					
					Bitmap resized_bitmap = Tool.createScaledBitmap(bitmapSrc, dst_width, dst_height, Tool.ScalingLogic.FIT);
					bitmapResources.put("background", resized_bitmap);
					bitmapSrc.recycle();
				}
			}
		}
		
		// The background image is created and added even when nothing was stored under the
		// background key.
		UIImage bk = new UIImage(bitmapResources.get("background"));
		bk.moduleId = cfgUI.moduleId;
		bk.sceneId = sceneId;
		bk.viewId = (short)v.id;
		// Position comes from the view's own x and y, scaled per axis.
		bk.setRect(
				(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, v.x, screen_metrics) * scaleX),
				(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, v.y, screen_metrics) * scaleY),
				dst_width,
				dst_height);
		
		addObject(bk);
	}

	/**
	 * Dispatches each non-null child to the add method for its layout type. Unsupported types are
	 * logged and skipped. Every child gets the scene id and this view's id.
	 */
	private void generateChilds(Context context, ConfigureUI cfgUI, short sceneId, LOView v, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		//add all childs
		ArrayList<LOObject> lst = v.childs;
		for(int i=0;i<lst.size();i++)
		{
			LOObject o = lst.get(i);
			if (o != null)
			{
				if(o instanceof LOButton)
					addButton(context, cfgUI, (LOButton)o, sceneId, (short)v.id, screen_metrics, scaleX, scaleY);
				else if(o instanceof LOSlideUnlock)
					addSlideUnlock(context, cfgUI, (LOSlideUnlock)o, sceneId, (short)v.id, screen_metrics, scaleX, scaleY);
				else if (o instanceof LOLabel)
					addLabel(context, cfgUI, (LOLabel)o, sceneId, (short)v.id, screen_metrics, scaleX, scaleY);
				else if (o instanceof LOImage)
					addImage(context, cfgUI, (LOImage)o, sceneId, (short)v.id, screen_metrics, scaleX, scaleY);
				else
					LogManager.ErrorLog(getClass(), "not support Object:" + o.getClass().getSimpleName());
			}
		}
	}
	
	private void addButton(Context context, ConfigureUI cfgUI, LOButton layout, short sceneId, short viewId, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		UIButton btn;
		if(layout == null)
		{
			LogManager.ErrorLog(getClass(), "UIMainView::addButton, layout == null");
			return;
		}
		
		String dirPathModule = String.format("%s/%d_%d_%d", getContext().getFilesDir().getAbsolutePath(), cfgUI.moduleId, cfgUI.lang, cfgUI.version);
		// Design width and height are scaled per axis, and a zero size stays zero.
		int width = layout.width == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, screen_metrics) * scaleX);
		int height = layout.height == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, screen_metrics) * scaleY);
		Rect rect = new Rect();
		int iX = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, screen_metrics) * scaleX);
		int iY = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, screen_metrics) * scaleY);
		rect.left = iX;
		rect.top = iY;
		rect.right = iX + width;
		// For example, x 100, width 200 and scaleX 1.5 give a left edge of 150 and a right edge of
		// 450.
		rect.bottom = iY + height;
		
		// Four bitmaps are stored under keys built from the layout id, such as button_7_normal.
		// The setters below read back the same keys, so both sets of format strings must stay
		// identical. The rect gives the target size.
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.background, rect, String.format("button_%d_background", layout.id));
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.normalSrc, rect, String.format("button_%d_normal", layout.id)); 
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.pressSrc, rect, String.format("button_%d_press", layout.id));
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.smoothSrc, rect, String.format("button_%d_smooth", layout.id));
		
		// The anonymous subclass routes each touch phase and the execute event to this view's
		// button handlers.
		btn = new UIButton(layout)
		{
			@Override
			public void onTouchMoved(UIButton sender, MotionEvent ev)
			{
				UIMainView.this.onButtonTouchMoved(sender, ev);
			}
			
			@Override
			public void onTouchEnded(UIButton sender, MotionEvent ev)
			{
				UIMainView.this.onButtonTouchEnded(sender, ev);
			}
			
			@Override
			public void onTouchBegan(UIButton sender, MotionEvent ev)
			{
				UIMainView.this.onButtonTouchBegan(sender, ev);
			}
			
			@Override
			public void onExecute(UIButton sender)
			{
				UIMainView.this.onButtonExecute(sender);
			}
		};
		btn.sceneId = sceneId;
		btn.viewId = viewId;
		btn.setName(layout.name);
		btn.setRect(rect.left, rect.top, rect.width(), rect.height());
		btn.setBackground(bitmapResources.get(String.format("button_%d_background", layout.id)));
		btn.setNormalSrc(bitmapResources.get(String.format("button_%d_normal", layout.id)));
		btn.setPressedSrc(bitmapResources.get(String.format("button_%d_press", layout.id)));
		btn.setSmoothSrc(bitmapResources.get(String.format("button_%d_smooth", layout.id)));
		
		addObject(btn);
	}

	/**
	 * Scales a slide-unlock layout, loads its three bitmaps, and adds a UISlideUnlock that reports
	 * unlocks to onTriggerSlideUnlock.
	 */
	private void addSlideUnlock(Context context, ConfigureUI cfgUI, LOSlideUnlock layout, short sceneId, short viewId, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		UISlideUnlock slide;
		if(layout == null)
		{
			LogManager.ErrorLog(getClass(), "UIMainView::addSlideUnlock, layout == null");
			return;
		}
		
		String dirPathModule = String.format("%s/%d_%d_%d", getContext().getFilesDir().getAbsolutePath(), cfgUI.moduleId, cfgUI.lang, cfgUI.version);
		int width = layout.width == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, screen_metrics) * scaleX);
		int height = layout.height == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, screen_metrics) * scaleY);
		
		// The layout object is scaled in place. The flag makes this happen once per layout object;
		// without it, every later view built from the same configuration would scale the lengths
		// and start point again.
		if (layout.isCalcScaleSize == false)
		{
			//防止unlock區略大於總長區。
			if (layout.unlockLength > layout.endLength)
				layout.unlockLength = layout.endLength;
			
			//計算拉桿總長與開鎖長度。
			if (layout.v_orientation == 0)
			{
				// Orientation 0 scales lengths by scaleX, and any other orientation uses scaleY.
				// For example, unlockLength 300 and endLength 250 first clamp to 250 each, then
				// become 375 with scaleX 1.5.
				layout.unlockLength = (int)(layout.unlockLength * scaleX);
				layout.endLength = (int)(layout.endLength * scaleX);
			}
			else 
			{
				layout.unlockLength = (int)(layout.unlockLength * scaleY);
				layout.endLength = (int)(layout.endLength * scaleY);
			}
			
			//計算路徑起始點。
			layout.start_x = (int)(layout.start_x * scaleX);
			// The start point is scaled per axis, independently of orientation.
			layout.start_y = (int)(layout.start_y * scaleY);
			
			layout.isCalcScaleSize = true;
		}
		
		Rect rect = new Rect();
		int iX = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, screen_metrics) * scaleX);
		int iY = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, screen_metrics) * scaleY);
		rect.left = iX;
		rect.top = iY;
		rect.right = iX + width;
		rect.bottom = iY + height;
		
		// The keys are slideunlock_id_background, _normal and _press, and they must match the
		// reads after construction.
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.background, rect, String.format("slideunlock_%d_background", layout.id));
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.normalSrc, rect, String.format("slideunlock_%d_normal", layout.id)); 
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.pressSrc, rect, String.format("slideunlock_%d_press", layout.id));
		
		slide = new UISlideUnlock(layout)
		{
			@Override
			public void onSlideUnlock(UISlideUnlock sender)
			{
				UIMainView.this.onTriggerSlideUnlock(sender);
			}
		};
		slide.sceneId = sceneId;
		slide.viewId = viewId;
		slide.setName(layout.name);
		// Logs the design position next to the scaled position and height.
		LogManager.Debug(getClass(), String.format("UISlideUnlock (%d,%d) --> (%d,%d) , Height --> %d", layout.x, layout.y, iX, iY, height));
		slide.setRect(rect.left, rect.top, rect.width(), rect.height());
		slide.setBackground(bitmapResources.get(String.format("slideunlock_%d_background", layout.id)));
		slide.setNormalSrc(bitmapResources.get(String.format("slideunlock_%d_normal", layout.id)));
		slide.setPressedSrc(bitmapResources.get(String.format("slideunlock_%d_press", layout.id)));
		addObject(slide);
	}

	private void addLabel(Context context, ConfigureUI cfgUI, LOLabel layout, short sceneId, short viewId, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		if(layout == null)
		{
			return;
		}
		
		String dirPathModule = String.format("%s/%d_%d_%d", getContext().getFilesDir().getAbsolutePath(), cfgUI.moduleId, cfgUI.lang, cfgUI.version);
		int width = layout.width == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, screen_metrics) * scaleX);
		int height = layout.height == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, screen_metrics) * scaleY);
		Rect rect = new Rect();
		int iX = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, screen_metrics) * scaleX);
		int iY = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, screen_metrics) * scaleY);
		rect.left = iX;
		rect.top = iY;
		rect.right = iX + width;
		rect.bottom = iY + height;
		
		// Only a background bitmap is stored for a label.
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.background, rect, String.format("label_%d_background", layout.id));
		
		// The device country picks the localization table: CN gives MGB, US gives ENU, and TW or
		// any other country gives MNC.
		String localizationKey = "MNC";
		Locale locale = Locale.getDefault();
		if (locale.getCountry().equals("TW"))
			localizationKey = "MNC";
		else if (locale.getCountry().equals("CN"))
			localizationKey = "MGB";
		else if (locale.getCountry().equals("US"))
			localizationKey = "ENU";
			
		//是否從多語言檔讀取。
		String text;
		// An index of 0 means the text starts with the 14-character prefix @Localization/.
		// substring(14) drops that prefix, so @Localization/title looks up title in the chosen
		// table.
		if (layout.text.indexOf("@Localization/") == 0)
			text = cfgUI.localizationDict.get(localizationKey).get(layout.text.substring(14));
		else
			text = layout.text;
			
		UILabel label = new UILabel(layout);
		label.setText(text);
		label.sceneId = sceneId;
		label.viewId = viewId;
		
		// Font size uses the smaller scale factor. For example, fontSize 20 with scales 1.5 and
		// 1.2 gives 24, truncated to an int.
		float min = scaleX < scaleY ? scaleX : scaleY;
		label.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.fontSize * min, screen_metrics));
				
		label.setRect(rect.left, rect.top, rect.width(), rect.height());
		addObject(label);
	}
	
	private void addImage(Context context, ConfigureUI cfgUI, LOImage layout, short sceneId, short viewId, DisplayMetrics screen_metrics, float scaleX, float scaleY)
	{
		if(layout == null)
		{
			return;
		}
		
		String dirPathModule = String.format("%s/%d_%d_%d", getContext().getFilesDir().getAbsolutePath(), cfgUI.moduleId, cfgUI.lang, cfgUI.version);
		int width = layout.width == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.width, screen_metrics) * scaleX);
		int height = layout.height == 0 ? 0 : (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.height, screen_metrics) * scaleY);
		Rect rect = new Rect();
		int iX = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.x, screen_metrics) * scaleX);
		int iY = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, layout.y, screen_metrics) * scaleY);
		rect.left = iX;
		rect.top = iY;
		rect.right = iX + width;
		rect.bottom = iY + height;
				
		// The source bitmap is stored as image_id_src and read straight back to build the image.
		putBitmap2ResourceQueue(getContext(), screen_metrics, scaleX, scaleY, cfgUI.sourceFromInternalStorage, dirPathModule, layout.src, rect, String.format("image_%d_src", layout.id));
		UIImage image = new UIImage(bitmapResources.get(String.format("image_%d_src", layout.id)));
		// The tag carries the layout id.
		image.setTag(layout.id);
				
		image.sceneId = sceneId;
		image.viewId = viewId;
				
		image.setRect(rect.left, rect.top, rect.width(), rect.height());
		addObject(image);
	}

	/**
	 * Uses reflection over the nested classes of packageName.R. It picks the first one whose name
	 * after $ equals className, so R$drawable matches drawable, and returns that class's int field
	 * called name. It returns at once on the first match, and returns 0 if nothing matches or a
	 * caught reflection error occurs.
	 */
	public int getResourceIdByName(String packageName, String className, String name)
	{
		Class r = null;
		int id = 0;
		LogManager.Debug(UIMainView.class, "packageName="+packageName+",className="+className+",name="+name);
		try
		{
			  for(int i=0;i<Class.forName(packageName+".R").getClasses().length;i++){
			  LogManager.Debug(UIMainView.class, "ResName="+Class.forName(packageName+".R").getClasses()[i].
			  getName());
			   // Splitting on $ gives the outer and nested names, and index 1 is the nested
			   // class's simple name.
			   if(Class.forName(packageName+".R").getClasses()[i].getName().split("\\$")[1].equals(className)){
			  if(Class.forName(packageName+".R").getClasses()[i]!=null){
			   r =Class.forName(packageName+".R").getClasses()[i];
			   // The field is read statically, so the object passed to getInt is not used.
			   id =r.getField(name).getInt(r);
			  }
			  return id;
			  }
			  }
		} 
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		

		return id;
	}
	
}
