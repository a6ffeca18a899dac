/*
 * Splash activity shown at launch. When it is the task root, it turns on Wi-Fi, shows the scaled
 * logo, asks HTTPLogin to try auto-login and logs the start, then after one second opens Guide and
 * finishes. When it is not the task root, it finishes at once and does none of this.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.belbevo.Framework.HTTPLogin;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;

import java.util.Timer;
import java.util.TimerTask;

public class Logo extends Activity {
	
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(getClass(), "Logo::onDestroy");
		super.onDestroy();
		
		//recycle bitmap resource, the following procedure can reduce memory leak
    	Window w = getWindow();
    	Tool.unbindWindowDrawables(w);
    	System.gc();
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Not being the task root means it was started inside an existing task, so this duplicate
        // finishes without starting anything.
        if (this.isTaskRoot() == false) {
        	LogManager.ErrorLog(getClass(), "Me is running");
        	finish();
        } else {
    		//set wifi
        	Tool.openWifi(this.getApplicationContext());
        	
        	//init layout
        	initLayout();
        	
        	//Try Auto Login
        	HTTPLogin.getInstance(this.getApplicationContext()).TryAutoLogin();
        	                
        	//Wait 1000 milli sec and then open Next Activity
        	Timer timer = new Timer("WaitGotoLoginTimer", true);
    		// Runs on the timer thread after 1000 ms; it stores the status bar height in
    		// Tool.STATUS_HEIGHT before Guide opens with FromRoot false.
    		timer.schedule(new TimerTask(){
				@Override
				public void run() {
					Tool.STATUS_HEIGHT = Tool.getStatusTitleHeight(Logo.this);
					
					Intent intent = new Intent(Logo.this.getApplicationContext(), Guide.class);
                    intent.putExtra("FromRoot", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Logo.this.startActivity(intent);

                    Logo.this.finish();
				}
    		}, 1000L);
        	
        	// Runs right after scheduling and does not wait for the timer.
        	WebAPI.getInstance().log2Web(this, "PHONE_Init", 0);
    	}//end else
    }//end onCreate();
    
    /**
     * findViewById needs the content view, so the layout is set before both images are looked up
     * and scaled.
     */
    private void initLayout()
    {
        setContentView(R.layout.logo);     
        
        ImageView ivLogo = (ImageView)findViewById(R.id.ivWelcomeLogo);
        ImageView ivCopyRight = (ImageView)findViewById(R.id.ivCopyRight);
        Tool.ScaleView(this, ivLogo);
        Tool.ScaleView(this, ivCopyRight);
    }
}//end class
