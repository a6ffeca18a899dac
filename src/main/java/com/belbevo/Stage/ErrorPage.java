/*
 * Shows a fixed error dialog layout whose single button, like the back key, simply finishes the
 * activity. The views are scaled through Tool.ScaleView after the layout is inflated. On destroy,
 * the window's drawables are unbound before a garbage collection is requested.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

public class ErrorPage extends Activity 
{
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(getClass() , "ErrorPage::onDestroy");
		super.onDestroy();
		
		Window window = getWindow();
		Tool.unbindWindowDrawables(window);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Has to precede setContentView, otherwise Android rejects the feature request.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.error_page);
	    setupControls();
	}
		
	private void setupControls() 
	{
		ImageView ivBgDialog = (ImageView) findViewById(R.id.ivBgDialog);
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		TextView lblContent = (TextView) findViewById(R.id.lblContent);
		Button btnA = (Button) findViewById(R.id.btnA);

		// Scaling needs the inflated views, so it runs only after setContentView in onCreate.
		Tool.ScaleView(getApplicationContext(), ivBgDialog);
		Tool.ScaleView(getApplicationContext(), lblTitle);
		Tool.ScaleView(getApplicationContext(), lblContent);
		Tool.ScaleView(getApplicationContext(), btnA); 
		
		btnA.setOnClickListener
		(
				new View.OnClickListener() 
				{
				 	  public void onClick
				 	  (
				 	    View v 
				 	  ) 
				 	  {
				 		closeMe();
				 	  }
				}
			);
	}
	
	/**
	 * Replaces the default back behaviour with closeMe, so the back key and the button end the
	 * same way, without a result.
	 */
	public void onBackPressed() 
	{
		LogManager.Debug(getClass() , "ErrorPage::onBackPressed()");
		closeMe();
	}
	
	private void closeMe()
	{
		finish();
	}
}
