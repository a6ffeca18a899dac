package com.belbevo.Stage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

public class QRCodeMain extends Activity
{	
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(this.getClass(), "QRCodeMain::onDestroy");
		
		super.onDestroy();
		 
        Window window = getWindow();
		Tool.unbindWindowDrawables(window);  
	 	
	    System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.qr_code);
		
		//init controls
		setupControls();
	}
	
	private void setupControls()
	{	
		//top title
		Button btnQRCodeTitle = (Button)this.findViewById(R.id.btnQRCodeTitle);
		//left
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		//center
		ImageView ibQRCode =  (ImageView)this.findViewById(R.id.ibQRCode);
		//scale
		Tool.ScaleView(getApplicationContext(), btnQRCodeTitle);
		Tool.ScaleView(getApplicationContext(), btnBack);
		Tool.ScaleView(getApplicationContext(), ibQRCode);
		//handler
		ibQRCode.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				//callback RESULT_OK to tell the caller scan QR code done!
				setResult(RESULT_OK);
				//close this activity
				closeMe(true);
			}
		});	
		btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				//close this activity
				closeMe(false);
			}
		});	
	}
	
	@Override
    public void onBackPressed()
	{
		LogManager.Debug(this.getClass(), "QRCodeMain::onBackPressed()");
		closeMe(false);
	}
	
	private void closeMe(boolean bScan)
	{
		if(bScan)
		{
			//callback RESULT_OK to tell the caller scan QR code done!
			setResult(RESULT_OK);
		}
		else
		{
			//callback RESULT_CANCELED to tell the caller scanning is cancelled!
			setResult(RESULT_CANCELED);
		}	
		//close this activity
		this.finish();
	}
}
