/*
 * Asks for a PIN and hands it back to the calling activity. OK accepts only input of exactly
 * PIN_SIZE characters that Integer.valueOf can parse, and returns RESULT_OK with the PIN under
 * PIN_NAME. Cancel returns INTENT_PINCODE_ERROR_RETURN, and Back finishes with no result set.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

public class PinCodeError extends Activity {
	/**
	 * Extra key under which the accepted PIN is returned.
	 */
	public static String PIN_NAME= "PIN_NAME";
	/**
	 * Result code set on cancel, separate from RESULT_OK and the default RESULT_CANCELED.
	 */
	public static int INTENT_PINCODE_ERROR_RETURN = 1118;
	private int PIN_SIZE=4;

	@Override
	protected void onDestroy() {
		LogManager.Debug(getClass(), "PinCodeError::onDestroy");
		super.onDestroy();
		Window w = this.getWindow();
		Tool.unbindWindowDrawables(w);
		System.gc();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_error);
		this.setupControls();		
	}
	
    private void setupControls() {
    	final Button btnOK = (Button) findViewById(R.id.btnOK);  
    	final Button btnCancel = (Button) findViewById(R.id.btnCancel);

    	btnOK.setOnClickListener(new View.OnClickListener() {    		
			@Override
			public void onClick(View v) {
				// The field is read when the button is tapped, so the text is current.
				EditText txtPinCode = (EditText)findViewById(R.id.txtPinCode);
				String sPinCode = txtPinCode.getText().toString();
				if(sPinCode.length()!=PIN_SIZE){
					Toast.makeText(getApplicationContext(), "PinCode Length is not "+PIN_SIZE, Toast.LENGTH_LONG).show();
				}else{
					try{
						// Parsing only validates; the typed string is returned as is, so "0042"
						// keeps its zeros, and a signed value such as "-123" also passes.
						Integer.valueOf(sPinCode);
					}catch(Exception e){					
						Toast.makeText(getApplicationContext(), "PinCode is not number", Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra(PIN_NAME, sPinCode);
					setResult(RESULT_OK,intent);
					closeMe();
				}
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {    		
			@Override
			public void onClick(View v) {
				setResult(INTENT_PINCODE_ERROR_RETURN);
				closeMe();
			}
		});

    }   
    
    @Override
    //Handle Android Back Key    
    public void onBackPressed() {
    	// No result is set, so the caller receives RESULT_CANCELED.
    	LogManager.Debug(getClass(), "PinCodeError::onBackPressed()");
    	this.finish();
    }

    private void closeMe(){
		this.finish();
    }
}
