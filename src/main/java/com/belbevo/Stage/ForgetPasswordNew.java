/*
 * Resets a forgotten password in two server calls: first requesting a verification code for an
 * account ID, then submitting the ID, the code and a new password. Both requests are validated on
 * the UI thread, then sent as a signed URL through WebAPI from a one-shot background Timer thread.
 * Their results come back through showUIByAPIResult, which posts to the UI thread. _Progress is
 * shared between the two paths and doubles as a busy flag, so a second request is dropped while
 * one is in flight. A successful reset stores the ID and new password in GlobalVar and preferences
 * and finishes with RESULT_OK.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.AliRecharge.BaseHelper;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordNew extends Activity
{
	EditText _txtPwd1 = null;
	EditText _txtPwd2 = null;
	Button _btnSure = null;
	EditText _txtVerify = null;
	EditText _txtID = null;
	/**
	 * Progress dialog of the request in flight; Tool.isProgressRunning on it is the guard that
	 * stops overlapping requests.
	 */
	ProgressDialog _Progress = null;
	TextView _lblMsg = null;
	/**
	 * Held as a field so a successful code request can disable and grey it in showUIByAPIResult.
	 */
	Button _btnGetVerifyCode = null;
	
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(getClass() , "ForgetPasswordNew::onDestroy");
		super.onDestroy();
		
		Window window = getWindow();
		Tool.unbindWindowDrawables(window);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, or Android refuses the window feature.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.forget_new_password);
	    setupControls();
	}
		
	private void setupControls() 
	{
		Button btnForgetTitle = (Button) findViewById(R.id.btnForgetTitle);
		TextView lblID = (TextView) findViewById(R.id.lblID);
		_txtID = (EditText) findViewById(R.id.txtID);
		TextView lblVerify = (TextView) findViewById(R.id.lblVerify);
		_txtVerify = (EditText) findViewById(R.id.txtVerify);
		_btnGetVerifyCode = (Button) findViewById(R.id.btnGetVerifyCode);
		TextView lblPwd1 = (TextView) findViewById(R.id.lblPwd1);
		_txtPwd1 = (EditText) findViewById(R.id.txtPwd1);
		TextView lblPwd2 = (TextView) findViewById(R.id.lblPwd2);
		_txtPwd2 = (EditText) findViewById(R.id.txtPwd2);
		_lblMsg = (TextView) findViewById(R.id.lblMsg);
		_btnSure = (Button) findViewById(R.id.btnSure);
		Button btnBack = (Button) findViewById(R.id.btnBack);

		Tool.ScaleView(getApplicationContext(), btnForgetTitle);
		Tool.ScaleView(getApplicationContext(), lblID);
		Tool.ScaleView(getApplicationContext(), _txtID);
		Tool.ScaleView(getApplicationContext(), lblVerify);
		Tool.ScaleView(getApplicationContext(), _txtVerify);
		Tool.ScaleView(getApplicationContext(), _btnGetVerifyCode);
		Tool.ScaleView(getApplicationContext(), lblPwd1);
		Tool.ScaleView(getApplicationContext(), _txtPwd1);
		Tool.ScaleView(getApplicationContext(), lblPwd2);
		Tool.ScaleView(getApplicationContext(), _txtPwd2);
		Tool.ScaleView(getApplicationContext(), _lblMsg);
		Tool.ScaleView(getApplicationContext(), _btnSure); 
		Tool.ScaleView(getApplicationContext(), btnBack);
		
		_btnGetVerifyCode.setOnClickListener
		(
				new View.OnClickListener() 
				{
				 	  public void onClick
				 	  (
				 	    View v 
				 	  ) 
				 	  {
				 		 _lblMsg.setText("");
						 
				 		 String sID = _txtID.getText().toString();
				 		
				 		 // The ID is checked here before the confirmation dialog appears, so an
				 		 // empty or malformed ID never reaches the prompt.
				 		 if (Tool.isStringEmpty(sID) == true)
							{
								BaseHelper.showDialog
								(ForgetPasswordNew.this
								, getString(R.string.recharge_hint)
								, getResources().getString(R.string.forget_pwd_id_empty)
								, android.R.drawable.ic_dialog_alert);
							}
				 		 else if(Tool.isIDFormatOK(sID) == false)
				 		 {
				 		    BaseHelper.showDialog
							(ForgetPasswordNew.this
							, getString(R.string.recharge_hint)
							, getResources().getString(R.string.forget_pwd_id_error_format)
							, android.R.drawable.ic_dialog_alert);
				 		 }
				 		 else
				 		 {
					 		 AlertDialog.Builder tDialog = new AlertDialog.Builder(ForgetPasswordNew.this);
					         tDialog.setIcon(android.R.drawable.ic_dialog_alert);
					         tDialog.setTitle(getString(R.string.recharge_hint));
					         tDialog.setMessage(getString(R.string.verify_re_gen_desc));
					         tDialog.setPositiveButton(R.string.Ensure , new DialogInterface.OnClickListener() 
					         {
					        	public void onClick(DialogInterface dialog , int which) 
					        	{
					        		runOnUiThread
					        		(
					        			new Runnable()
					        			{
					        				public void run()
					        				{
					        					_lblMsg.setText("");
					        					
					        					// The ID is read again at confirmation time because
					        					// the field may have changed while the dialog was
					        					// open, which is why reSendVerifyCode repeats the
					        					// checks.
					        					String sID = _txtID.getText().toString();
					        					
					        					reSendVerifyCode
					        					(
					        						sID
					      						);
					        				}
					        			}
					        		);
					        	}
					         });
	
					         tDialog.show();
				 		 }
				 	  } 
				}
			);
		
		_btnSure.setOnClickListener
		(
				new View.OnClickListener() 
				{
				 	  public void onClick
				 	  (
				 	    View v 
				 	  ) 
				 	  {
				 		 _lblMsg.setText("");
						 
						 String sID = _txtID.getText().toString();
						 String sVerify = _txtVerify.getText().toString();
						 String sPwd1 = _txtPwd1.getText().toString();
						 String sPwd2 = _txtPwd2.getText().toString();
						 
						 doForgotPassword
						 (
						  sID,
						  sVerify,
						  sPwd1,
						  sPwd2
						 );
				 	  } 
				}
			);
		
		//--------------------------------------------------------------
		btnBack.setOnClickListener
		(
				new View.OnClickListener() 
				{
				 	  public void onClick(View v) 
				 	  {
				 		  // Leaving without success sets no result, so the caller receives
				 		  // RESULT_CANCELED.
				 		  closeMe(false);
				 	  }
				}
			);
	}
	
	public void onBackPressed() 
	{
		LogManager.Debug(getClass() , "ForgetPasswordNew::onBackPressed()");
		closeMe(false);
	}
	
	private void closeMe
	(
	  boolean bSuccess
	)
	{
		// Only a successful reset reports RESULT_OK; the back paths pass false and leave the
		// default RESULT_CANCELED.
		if(bSuccess)
			setResult(RESULT_OK);
		
		finish();
	}
	
	private void doForgotPassword
	(
	  final String sID,
	  final String sVerifyCode,
	  final String sPwd1,
	  final String sPwd2
	)
	{
		// A request is already in flight, so this tap is ignored without any message.
		if (Tool.isProgressRunning(_Progress) == true)
		{
			LogManager.Debug(getClass() , "ForgetPasswordNew::doForgotPassword , _Progress() == true --> return");
			return;
		}
		
		// Checks run in a fixed order and only the first failure is shown. For example, a valid ID
		// with an empty code and mismatched passwords reports only the empty code.
		if (Tool.isStringEmpty(sID) == true)
		{
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.forget_pwd_id_empty)
			, android.R.drawable.ic_dialog_alert);
		}
		else if(Tool.isIDFormatOK(sID) == false)
 		{
 		    BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.forget_pwd_id_error_format)
			, android.R.drawable.ic_dialog_alert);
 		}
		else if(Tool.isStringEmpty(sVerifyCode) == true)
		{
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.verify_error_empty)
			, android.R.drawable.ic_dialog_alert);
		}
		else if (Config.VERIFY_CODE_PATTERN.matcher(sVerifyCode).matches() == false)
		{
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.verify_error_not_match_rule)
			, android.R.drawable.ic_dialog_alert);
		}
		else if(Tool.isStringEmpty(sPwd1) == true || Tool.isStringEmpty(sPwd2) == true)
		{
			// Either password being empty fails here, before the pattern check, so the dialog
			// reports emptiness rather than format.
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.modify_pwd_error_empty)
			, android.R.drawable.ic_dialog_alert);
		}
		else if(Config.PWD_PATTERN.matcher(sPwd1).matches() == false || Config.PWD_PATTERN.matcher(sPwd2).matches() == false)
		{
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.modify_pwd_error_not_match_rule)
			, android.R.drawable.ic_dialog_alert);
		}
		else if(sPwd1.equals(sPwd2) == false)
		{
			// Equality is tested last, after both values already match Config.PWD_PATTERN.
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.modify_pwd_error_newpwd_not_same)
			, android.R.drawable.ic_dialog_alert);
		}
		else
		{	
			// Opening the dialog sets _Progress, which arms the busy guard above until the
			// background task closes it.
			_Progress = BaseHelper.showProgress
			(
			  ForgetPasswordNew.this,
			  null, 
			  getString(R.string.recharge_initing), 
			  false, 
			  true 
			);			
			
			// A daemon Timer runs the network call off the UI thread; the task fires once after 10
			// milliseconds.
			Timer timer = new Timer("CallServerAPITimer" , true);
				 
			timer.schedule
			(	    		
				new TimerTask() 
				{
				   public void run() 
				   {
					   String sDesURL = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_RESET_PASSWORD;
					   // Only the MD5 of the password is sent. The sign is an MD5 over the
					   // unencoded ID, password hash, code, GUID and Config.MD5_SIGN_KEY in that
					   // order, and each value passes through Tool.encodeValue only afterwards.
					   String sPasswordMD5 = Tool.md5(sPwd1);					   
					   String sGUIDForgot = Tool.getForgotGUID();
					   String sMD5 = Tool.md5(sID + sPasswordMD5 + sVerifyCode + sGUIDForgot + Config.MD5_SIGN_KEY);
					   String sEncodedID = Tool.encodeValue(sID);
					   sPasswordMD5 = Tool.encodeValue(sPasswordMD5);
					   String sEncodedVerifyCode = Tool.encodeValue(sVerifyCode);
					   sGUIDForgot = Tool.encodeValue(sGUIDForgot);
					   sMD5 = Tool.encodeValue(sMD5);
					   
					   // Parameters are appended straight after sDesURL, with no separator of
					   // their own before username=.
					   String sUrl = sDesURL + "username=" + sEncodedID + "&newpwd=" + sPasswordMD5 + "&verifycode=" + sEncodedVerifyCode + "&actuuid=" + sGUIDForgot + "&sign=" + sMD5;
					   String sAPIResult = WebAPI.getInstance().requestWebServer(sUrl);
					  
					   LogManager.Debug(ForgetPasswordNew.class , "sAPIResult=" + sAPIResult);
					   
					   // The progress close is posted before showUIByAPIResult posts its own
					   // runnable, so on the UI queue the dialog closes before the result is
					   // shown.
					   runOnUiThread
			           (
			            new Runnable() 
			            {
			              public void run() 
			              {
			            	Tool.closeProgress(_Progress);  
			              }
			            }      
			           );
					   
					   // An empty reply is treated as a failed call and reported with
					   // WebAPI.STATUS_CODE_CALL_API_ERROR.
					   if(Tool.isStringEmpty(sAPIResult))
					   {
						   showUIByAPIResult(WebAPI.STATUS_CODE_CALL_API_ERROR , false);
					   }
					   else
					   {
						   try
						   {
							   int iStatus = Tool.getJsonStatusCode(sAPIResult);
							   showUIByAPIResult(iStatus , false);
						   }
						   catch(Exception ex)
						   {
							   // If the status cannot be read from the JSON, the trace is printed
							   // and no message reaches the screen; the progress dialog has
							   // already been closed above.
							   ex.printStackTrace();
						   }
					   }
				   }
				}  
		    , 10L);
		}
	}
	
	private void reSendVerifyCode
	(
	  final String sID
	)
	{
		// Same busy guard as in doForgotPassword, since both paths share _Progress.
		if (Tool.isProgressRunning(_Progress) == true)
		{
			LogManager.Debug(getClass() , "ForgetPasswordNew::reSendVerifyCode , _Progress() == true --> return");
			return;
		}
		
		// Repeats the ID checks because the value passed in was re-read from the field after the
		// confirmation dialog.
		if (Tool.isStringEmpty(sID) == true)
		{
			BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.forget_pwd_id_empty)
			, android.R.drawable.ic_dialog_alert);
		}
		else if(Tool.isIDFormatOK(sID) == false)
 		{
 		    BaseHelper.showDialog
			(ForgetPasswordNew.this
			, getString(R.string.recharge_hint)
			, getResources().getString(R.string.forget_pwd_id_error_format)
			, android.R.drawable.ic_dialog_alert);
 		}
		else
		{
			_Progress = BaseHelper.showProgress
			(
			  ForgetPasswordNew.this,
			  null, 
			  getString(R.string.recharge_initing), 
			  false, 
			  true 
			);			
			
			Timer timer = new Timer("CallServerAPITimer2" , true);
				 
			timer.schedule
			(	    		
				new TimerTask() 
				{
				   public void run() 
				   {
					   String sMD5 = "";					   
					   String sDesURL = "";
					   // The action name is part of the signed data: sign is the MD5 of ID, action
					   // and Config.MD5_SIGN_KEY, computed before any value is encoded.
					   String sAction = "ACM_ResetPwd";
					   
					   sDesURL = Config.ROOT_NEW_API_URL + Config.URL_GET_VERIFY_CODE;
					   sMD5 = Tool.md5(sID + sAction + Config.MD5_SIGN_KEY);
					   String sEncodedID = Tool.encodeValue(sID);
					   sAction = Tool.encodeValue(sAction);
					   sMD5 = Tool.encodeValue(sMD5);
					   
					   String sUrl = sDesURL + "username=" + sEncodedID + "&action=" + sAction + "&sign=" + sMD5;
					   String sAPIResult = WebAPI.getInstance().requestWebServer(sUrl);
					  
					   LogManager.Debug(ForgetPasswordNew.class , "sAPIResult=" + sAPIResult);
					   
					   runOnUiThread
			           (
			            new Runnable() 
			            {
			              public void run() 
			              {
			            	Tool.closeProgress(_Progress);  
			              }
			            }      
			           );
					   
					   if(Tool.isStringEmpty(sAPIResult))
					   {
						   // true marks this as a code request, so success disables the code
						   // button instead of finishing the activity.
						   showUIByAPIResult(WebAPI.STATUS_CODE_CALL_API_ERROR , true);
					   }
					   else
					   {
						   try
						   {
							   int iStatus = Tool.getJsonStatusCode(sAPIResult);
							   showUIByAPIResult(iStatus , true);
						   }
						   catch(Exception ex)
						   {
							   ex.printStackTrace();
						   }
					   }
				   }
				}  
		    , 10L);
		}
	}
	
	/**
	 * The whole body is posted to the UI thread because both callers run on Timer threads. On
	 * success, a code request greys and disables the code button and shows a toast, while a reset
	 * saves the credentials and closes with RESULT_OK. Any other status puts WebAPI's description
	 * into _lblMsg.
	 */
	private void showUIByAPIResult(final int iStatus , final boolean bFromResendCode)
	{
		runOnUiThread
        (
         new Runnable() 
         {
           public void run() 
           {
        	 WebAPI.API_RESULT eErrorCode = WebAPI.getErrorCodeByStatus(iStatus);
 			 
        	 if(eErrorCode == WebAPI.API_RESULT.SUCCESS)
       		 {
        		if(bFromResendCode)
        		{
        			_btnGetVerifyCode.setEnabled(false);
     				_btnGetVerifyCode.setClickable(false);
     				// Disabling the button and greying its text show that the code was sent;
     				// nothing in this activity re-enables it.
     				_btnGetVerifyCode.setTextColor(Color.rgb(70 , 70 , 70)); 		
            		Toast.makeText(getApplicationContext() , getApplicationContext().getString(R.string.verify_re_gen_ok) , Toast.LENGTH_LONG).show();	
        		}
        		else
        		{
        			// bModify stays true only if both fields exist, so preferences are saved only
        			// with a complete ID and password pair.
        			boolean bModify = true;
        			
        			if(_txtID != null)
         		   		GlobalVar.ID = _txtID.getText().toString();
         		   	else
         		   		bModify = false;
        			
        			// The typed password text is stored here, not the MD5 that was sent to the
        			// server.
        			if(_txtPwd1 != null)
        				GlobalVar.Password = _txtPwd1.getText().toString();
        			else
         		   		bModify = false;
        			
        			if(bModify)	
        				Tool.SaveIDPasswordPreferences(ForgetPasswordNew.this);
        			
           			Toast.makeText(getApplicationContext() , getApplicationContext().getString(R.string.forget_pwd_is_ok) , Toast.LENGTH_LONG).show();	
           			// Finishes with RESULT_OK after the toast is queued; the toast uses the
           			// application context, so it can outlive this activity.
           			closeMe(true);	
        		}
       		 }
 			 else
 			 {
 				 // Any non-success status, including the call-error code used for an empty reply,
 				 // ends here as text in _lblMsg, which each new tap clears first.
 				 String sMessage = WebAPI.getDescByErrorCode(iStatus , eErrorCode , getApplicationContext());
 	        	 _lblMsg.setText(sMessage); 	
 			 }
           }
         }      
        );
	}
}
