/*
 * Runs a three-page swipe guide. onCreate inflates the pages and a row of indicator dots sized
 * from scaled pixel values, then hands the pages to GuidePageAdapter, which scales each page's
 * views the first time it is instantiated. GuidePageChangeListener moves the focused dot as pages
 * change and closes the guide on the last page. When _bReShow is false, it first stores the
 * preference that hides the guide and starts Root. _bReShow is set from the FromRoot extra or by
 * onNewIntent. The Back key asks for confirmation before ending the whole process.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

import java.util.ArrayList;

public class Guide extends Activity {
	private ViewPager viewPager;  //scroll control
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ImageView imageView;
	private ImageView[] imageViews;
	private ViewGroup main, group;
	/**
	 * True when the FromRoot extra is true or a new intent arrived; then reaching the last page
	 * only finishes this activity.
	 */
	private boolean _bReShow = false;

	/**
	 * Unscaled dot size and side padding, both passed through Tool.GetScalePixelSize before use.
	 */
	int CIRCLE_HEIGHT = 32;
	int CIRCLE_PADDING = 5;
	
	@Override
	protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		_bReShow = true;
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {
		// Reset before reading the extra, so a missing or false FromRoot leaves the first-run exit
		// in place.
		_bReShow = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			if (intent.hasExtra("FromRoot")) {
				_bReShow = getIntent().getExtras().getBoolean("FromRoot");
			} 
		}
        super.onCreate(savedInstanceState);  
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		LayoutInflater inflater = getLayoutInflater(); 
		
		// The order of these adds fixes the page index that the adapter's position checks and the
		// dots rely on.
		pageViews.add(inflater.inflate(R.layout.guide_01, null)); 
		pageViews.add(inflater.inflate(R.layout.guide_03, null)); 
		pageViews.add(inflater.inflate(R.layout.guide_05, null)); 
		
		imageViews = new ImageView[pageViews.size()];  
		        
		main = (ViewGroup) inflater.inflate(R.layout.guide_main, null);
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);  
		group = (ViewGroup) main.findViewById(R.id.viewGroup);  
		
		ImageView ivWelcomeHand = (ImageView) main.findViewById(R.id.ivWelcomeHand);
		TextView txtSlideDesc = (TextView) main.findViewById(R.id.txtSlideDesc);
		
		Tool.ScaleView(getApplicationContext(), viewPager);
		Tool.ScaleView(getApplicationContext(), group);
		
		Tool.ScaleView(getApplicationContext(), ivWelcomeHand);
		Tool.ScaleView(getApplicationContext(), txtSlideDesc);
		
		//calculate circle size
		int iCircleHeight = CIRCLE_HEIGHT;
		int iPadding = CIRCLE_PADDING;
		iCircleHeight = (int) Tool.GetScalePixelSize(getApplicationContext(), iCircleHeight, 0);
		iPadding = (int) Tool.GetScalePixelSize(getApplicationContext(), iPadding, 0);
		// Each dot's square box includes the padding on both sides; for example, if scaling
		// returns 32 and 5, the box is 32 + 5 + 5 = 42 pixels wide and tall.
		iCircleHeight += iPadding + iPadding;
		
		for (int i = 0; i < pageViews.size(); i++) {    
			imageView = new ImageView(this);  
		    
			    imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(iCircleHeight, iCircleHeight));
			imageView.setPadding(iPadding, 0, iPadding, 0);
			imageViews[i] = imageView;  
		    
			// Page 0 is shown first, so its dot starts focused and the rest start plain.
			if (i == 0) {
				imageViews[i].setImageResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setImageResource(R.drawable.page_indicator);
			}
			
			group.addView(imageViews[i]);  
		}
		
		setContentView(main);
		
		viewPager.setAdapter(new GuidePageAdapter());  
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Hands out the same View objects from pageViews each time, adding them to the pager on
	 * instantiate and removing them on destroy. The per-page bScale flags keep a page that returns
	 * from being scaled again.
	 */
	class GuidePageAdapter extends PagerAdapter {
		boolean bScale0 = false;
		boolean bScale1 = false;
		boolean bScale2 = false;
		
		@Override  
		public int getCount() {  
			return pageViews == null ? 0 : pageViews.size();  
		}  
		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			return view == object;  
		}  
		@Override  
		public int getItemPosition(Object object) {  
			return super.getItemPosition(object);  
		}  
		@Override  
		public void destroyItem(View container, int position, Object object) {  
			((ViewPager) container).removeView(pageViews.get(position));  
		}  
		@Override  
		public Object instantiateItem(View container, int position) {
			View v = pageViews.get(position);
			if (v == null) {
				LogManager.ErrorLog(getClass(), "Guide::instantiateItem, v == null");
				return null;
			}
			
			// Pages 0 and 1 get their description string drawn into a welcome_textbox bitmap by
			// Tool.drawText2Bitmap before scaling; page 2 only scales its logo.
			if (position == 0) {
				if (bScale0 == false) {
					ImageView ivInstruction1 = (ImageView) v.findViewById(R.id.ivInstruction1);
					ImageView ivWelcomeTextBox1 = (ImageView) v.findViewById(R.id.ivWelcomeTextBox1);
					ImageView ivWelcomeMain1 = (ImageView) v.findViewById(R.id.ivWelcomeMain1);
					
					if (ivWelcomeTextBox1 != null) {
						Bitmap bmCur = Tool.drawText2Bitmap(getApplicationContext(), 
								R.drawable.welcome_textbox, 50, 41, 
								 getApplicationContext().getString(R.string.guide_1_desc), 
								 35.0F,
								Color.rgb(76, 76, 76));
						ivWelcomeTextBox1.setImageBitmap(bmCur);
						Tool.ScaleView(getApplicationContext(), ivWelcomeTextBox1);
						// The flag is set only when the text box exists, so a page without one has
						// its other images scaled again on every instantiation.
						bScale0 = true;
					}
					
					if (ivInstruction1 != null) 
						Tool.ScaleView(getApplicationContext(), ivInstruction1);
					if (ivWelcomeMain1 != null) 
						Tool.ScaleView(getApplicationContext(), ivWelcomeMain1);
				} //bScale0
			} else if (position == 1) {
				if (bScale1 == false) {
					ImageView ivInstruction3 = (ImageView) v.findViewById(R.id.ivInstruction3);
					ImageView ivWelcomeTextBox3 = (ImageView) v.findViewById(R.id.ivWelcomeTextBox3);
					ImageView ivWelcomeMain3 = (ImageView) v.findViewById(R.id.ivWelcomeMain3);
					
					if (ivWelcomeTextBox3 != null) {
						Bitmap bmCur = Tool.drawText2Bitmap(getApplicationContext(), 
								R.drawable.welcome_textbox, 50, 41, 
								 getApplicationContext().getString(R.string.guide_3_desc), 
								 35.0F,
								Color.rgb(76, 76, 76));
						ivWelcomeTextBox3.setImageBitmap(bmCur);
						Tool.ScaleView(getApplicationContext(), ivWelcomeTextBox3);
						bScale1 = true;
					}
					
					if (ivInstruction3 != null) 
						Tool.ScaleView(getApplicationContext(), ivInstruction3);
					if (ivWelcomeMain3 != null) 
						Tool.ScaleView(getApplicationContext(), ivWelcomeMain3);
				} //bScale1
			} else if (position == 2) {
				// Page 2 counts as done only once its logo view is found and scaled.
				if (bScale2 == false) {
					ImageView ivWelcomeLogo = (ImageView) v.findViewById(R.id.ivWelcomeLogo);
					
					if (ivWelcomeLogo != null) {
						Tool.ScaleView(getApplicationContext(), ivWelcomeLogo);
						bScale2 = true;
					}
				}//bScale2
			} //position == 2
			
			((ViewPager) container).addView(pageViews.get(position));
			
			// The page view itself serves as the key, and isViewFromObject matches it by identity.
			return pageViews.get(position);  
		}  
		@Override  
		public void restoreState(Parcelable arg0, ClassLoader arg1) {  
		}  
		@Override  
		public Parcelable saveState() {  
			return null;  
		}  
		@Override  
		public void startUpdate(View arg0) {  
		}  
		@Override  
		public void finishUpdate(View arg0) {  
		}  
	}
	
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override  
		public void onPageScrollStateChanged(int arg0) {  
		}  
		@Override  
		public void onPageScrolled(int arg0, float arg1, int arg2){  
		}  
		@Override  
		public void onPageSelected(int arg0) {
			// Guards against a selection arriving after onDestroy has dropped the dot array.
			if (imageViews == null) {
				LogManager.ErrorLog(getClass(), "Guide::onPageSelected, imageViews == null");
				return;
			}

			// An index beyond the dot array is logged and otherwise ignored.
			if (arg0 < imageViews.length) {
				for (int i = 0; i < imageViews.length; i++) {  
					// Focuses the selected dot and resets every other one; for example, selecting
					// 1 of 3 focuses dot 1 and clears dots 0 and 2.
					imageViews[arg0].setImageResource(R.drawable.page_indicator_focused);
					if (arg0 != i) {
						imageViews[i].setImageResource(R.drawable.page_indicator);
					}
				}

				// Reaching the last page ends the guide as soon as it is selected.
				if (arg0 == imageViews.length - 1) {
					if (_bReShow == false) {
						// On the first-run path, stores false under TAG_IS_SHOW_GUIDE and opens
						// Root before finishing; a re-shown guide skips both.
						Tool.SaveBooleanPreferences(getApplicationContext(), Tool.TAG_IS_SHOW_GUIDE, false);
						Intent intent = new Intent(Guide.this, Root.class);  
						startActivity(intent);
					}
					Guide.this.finish();
				} //arg0 == imageViews.length - 1
			} else {
				LogManager.ErrorLog(getClass(), "Guide::onPageSelected, arg0 >= imageViews.length");
			}
		}  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bR = false;
		
		//if 'Back' key pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and replaced by a confirmation dialog; cancelling closes the dialog
			// and keeps the guide open.
			AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
			tDialog.setIcon(android.R.drawable.ic_dialog_alert);
			tDialog.setTitle(getString(R.string.guide_quit_hint));
			tDialog.setMessage(getString(R.string.guide_quit_message));
			tDialog.setPositiveButton(R.string.guide_quit_sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
        			// Confirming calls Tool.restoreWifi, finishes the activity, then kills the
        			// process and exits.
        			Tool.restoreWifi(getApplicationContext());
	                
					Guide.this.finish();
		            android.os.Process.killProcess(android.os.Process.myPid());
		            System.exit(0);
				} //onClick
			}); //tDialog.setPositiveButton
			tDialog.setNegativeButton(R.string.guide_quit_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}); //tDialog.setNegativeButton
			tDialog.show();
			bR = true;
		} else {
			// Other keys keep the default handling.
			bR = super.onKeyDown(keyCode, event);
		}
		
		return bR;
	} //onKeyDown
	
	@Override   
	protected void onDestroy() {  
		LogManager.Debug(this.getClass(), "Guide::onDestroy");
		
		super.onDestroy();  
		Window w = this.getWindow();
		// After super.onDestroy, releases the window's drawables, drops the page, dot and
		// container references so they can be collected, and then requests a garbage collection.
		Tool.unbindWindowDrawables(w);
		
		viewPager = null;
		pageViews.clear();
		pageViews = null;
		imageView = null;  
		imageViews = null;
		main = null;
		group = null;
		
		System.gc();
	} 

}
