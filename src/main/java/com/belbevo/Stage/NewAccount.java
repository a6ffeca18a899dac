/*
 * Lets a user create an account from an ID and a password typed twice, checks the input on the
 * device, then sends a signed creation request on a background thread and shows the outcome.
 * setupControls wires the confirm button to didNewAccount, which validates, shows a progress
 * dialog and starts the worker thread. The worker builds the query, calls the web API, closes the
 * progress on the UI thread and passes the status to showUIByAPIResult. On success getIDPWDByJson
 * stores the credentials and returned tokens, and showSuccessDlg offers to go to VerifyAccount.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevo.AliRecharge.BaseHelper;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.ResultWebAPI;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAccount extends Activity {
	/**
	 * Set while a request runs; didNewAccount checks it so repeated taps start no second request.
	 */
	private ProgressDialog	mProgress = null;
	
	EditText _txtID = null;
	
	/**
	 * The submitted ID and plain password, set just before the worker thread starts and read back
	 * by getIDPWDByJson once the server reports success.
	 */
	String _sUserID = "";
	String _sPassword = "";
	
	TextView _lblMsg = null;
	EditText _txtPwd1 = null;
	EditText _txtPwd2 = null;
	
	@Override
	protected void onDestroy() {
		LogManager.Debug(getClass(), "NewAccount::onDestroy");
		super.onDestroy();
		// Runs after super.onDestroy, releasing drawables held by the window's views before asking
		// for a collection.
		Window w = this.getWindow();
		Tool.unbindWindowDrawables(w);
		System.gc();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_account);
		
		this.setupControls();		
	}
	
    private void setupControls() {   	
		Button btnTitle = (Button) findViewById(R.id.btnForgetTitle);
		TextView lblID = (TextView) findViewById(R.id.lblID);
		TextView lblPwd1 = (TextView) findViewById(R.id.lblPwd1);
		_txtPwd1 = (EditText) findViewById(R.id.txtPwd1);
		TextView lblPwd2= (TextView) findViewById(R.id.lblPwd2);
		_txtPwd2= (EditText) findViewById(R.id.txtPwd2);
		_txtID = (EditText) findViewById(R.id.txtID);
		_lblMsg= (TextView) findViewById(R.id.lblMsg);
		Button btnSure = (Button) findViewById(R.id.btnSure);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		Tool.ScaleView(this, btnTitle);
		Tool.ScaleView(this, lblID);
		Tool.ScaleView(this, _txtID);
		Tool.ScaleView(this, lblPwd1);
		Tool.ScaleView(this, _txtPwd1);
		Tool.ScaleView(this, lblPwd2);
		Tool.ScaleView(this, _txtPwd2);
		Tool.ScaleView(this, _lblMsg);
		Tool.ScaleView(this, btnSure);
		Tool.ScaleView(this, btnBack);
		
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the last server message so an old error is not left on screen during the
				// new attempt.
				if (_lblMsg != null){
					_lblMsg.setText("");
				}
				didNewAccount(_txtID.getText().toString(), 
						_txtPwd1.getText().toString(), 
						_txtPwd2.getText().toString());
			}
		});		
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMe(false);
			}
		});
    }   
    
    /**
     * Checks run in order: empty ID, ID format, either password empty, either password failing
     * PWD_PATTERN, then the two passwords differing; the first failure shows an alert and returns
     * before any network work. For example, two entries that both match the pattern but differ by
     * one character only fail at the last check.
     */
    private void didNewAccount(String userId, String sPwd1, String sPwd2){    	
    	if (Tool.isProgressRunning(mProgress)){
    		LogManager.Debug(getClass(), "NewAccount::didNewAccount , mProgress.isShowing() == true --> return");
    		return;
    	}
    	
		if (Tool.isStringEmpty(userId)){
			BaseHelper.showDialog(this, getString(R.string.recharge_hint), 
					getResources().getString(R.string.forget_pwd_id_empty), 
					android.R.drawable.ic_dialog_alert);
			return;
		}

		if ( !(Tool.isIDFormatOK(userId)) ){
			BaseHelper.showDialog(this, getString(R.string.recharge_hint), 
					getResources().getString(R.string.forget_pwd_id_error_format), 
					android.R.drawable.ic_dialog_alert);
			return;
		}
		
		if (Tool.isStringEmpty(sPwd1) || Tool.isStringEmpty(sPwd2)){
			BaseHelper.showDialog(this, getString(R.string.recharge_hint), 
					getResources().getString(R.string.modify_pwd_error_empty), 
					android.R.drawable.ic_dialog_alert);
			return;
		}
		
		if ((Config.PWD_PATTERN.matcher(sPwd1).matches() == false) 
				|| (Config.PWD_PATTERN.matcher(sPwd2).matches() == false))
		{
			BaseHelper.showDialog(this, getString(R.string.recharge_hint), 
					getResources().getString(R.string.modify_pwd_error_not_match_rule), 
					android.R.drawable.ic_dialog_alert);
			return;
		}
			
		if (!sPwd1.equals(sPwd2)){
			BaseHelper.showDialog(this, getString(R.string.recharge_hint), 
					getResources().getString(R.string.modify_pwd_error_newpwd_not_same), 
					android.R.drawable.ic_dialog_alert);
			return;
		}
		
		// The fields are saved only after every check passes, so a rejected attempt leaves the
		// previous values in place.
		mProgress = BaseHelper.showProgress(this, null, getString(R.string.new_account_running), false, true);
		_sUserID = userId;
		_sPassword = sPwd1;
		
		final Runnable rRun = new Runnable(){
		    public void run() {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_CREATE_NEW);
				
				//md5(acctype + username + password + deviceid + oem + targetid + actuuid + md5key)
				String sPassword = Tool.md5(sPwd1);
				// "2" for an e-mail account, "1" otherwise
				final String sType = userId.indexOf("@")>=0 ?"2":"1";
				String sDeviceID = Tool.getDeviceID(NewAccount.this);
				String sOEM = Tool.getIntOEM(GlobalVar.TV_OEM);
				String sTargetID = Tool.getTVDeviceID();
				String sActGUID = Tool.getRegGUID(false);
				// The signature is taken over the raw values, while the query below carries each
				// value URL-encoded, so both must use the same values in step.
				String sSign = Tool.md5(sType +
						userId +
						sPassword +
						sDeviceID +
						sOEM +
						sTargetID +
						sActGUID +
						Config.MD5_SIGN_KEY);
				
				stringBuilder.append("acctype=");
				stringBuilder.append(Tool.encodeValue(sType));
				stringBuilder.append("&username=");
				stringBuilder.append(Tool.encodeValue(userId));
				stringBuilder.append("&password=");
				stringBuilder.append(Tool.encodeValue(sPassword));
				stringBuilder.append("&deviceid=");
				stringBuilder.append(Tool.encodeValue(sDeviceID));
				stringBuilder.append("&oem=");
				stringBuilder.append(Tool.encodeValue(sOEM));
				stringBuilder.append("&targetid=");
				stringBuilder.append(Tool.encodeValue(sTargetID));
				stringBuilder.append("&actuuid=");
				stringBuilder.append(Tool.encodeValue(sActGUID));	//actor id
				stringBuilder.append("&sign=");
				stringBuilder.append(Tool.encodeValue(sSign));
				String api = stringBuilder.toString();
				
				ResultWebAPI clsResultWebAPI = new ResultWebAPI();
				// Blocking call on the worker thread; it fills Result and StatusCode in
				// clsResultWebAPI, which are read right after.
				WebAPI.getInstance().requestWebServer2(api, clsResultWebAPI);
				String response_text = clsResultWebAPI.Result;
				int iStatusCode = clsResultWebAPI.StatusCode;
		    	LogManager.Debug(NewAccount.class, "statuscode=" + iStatusCode);

				// The progress dialog is closed on the UI thread before the response is examined,
				// whatever the outcome.
				runOnUiThread(new Runnable() {
					public void run() {
						Tool.closeProgress(mProgress);
		        	}
				} );
				
		    	// With a body, the JSON status decides the outcome; with no body, the transport
		    	// status code is shown instead. Any exception while reading the status or storing
		    	// credentials is reported as STATUS_CODE_PARSE_RESULT_EXCEPTION.
		    	if (response_text != null && response_text.length() > 0){
		    		try{
		    			int iStatus = Tool.getJsonStatusCode(response_text);
		    			if (iStatus == WebAPI.STATUS_CODE_SUCCESS){
		    				getIDPWDByJson(response_text);
		    			}
		    			showUIByAPIResult(iStatus);
		    		}catch(Exception e){
		    			showUIByAPIResult(WebAPI.STATUS_CODE_PARSE_RESULT_EXCEPTION);
		    			e.printStackTrace();
		    		}
		    	}else{ // drop connection
		    		showUIByAPIResult(iStatusCode);
		    	}
        	}
		};
		
		Thread httpRequestThread = new Thread(rRun);
		httpRequestThread.setName("httpRequestThread");
		httpRequestThread.start();
	}
	  
    @Override
    //Handle Android Back Key    
    public void onBackPressed() {
    	LogManager.Debug(getClass(), "NewAccount::onBackPressed()");
    	this.finish();
    }
    
    /**
     * RESULT_OK is set only when bPassID is true, which happens from the success dialog; the back
     * button passes false.
     */
    private void closeMe(boolean bPassID){
    	if (bPassID){
    		setResult(RESULT_OK);
    	}
		this.finish();
    }
    
    
    /**
     * Called from the worker thread, so all view work is posted to the UI thread. SUCCESS opens
     * the dialog; ID_EXIST shows the message and focuses the ID field with its text selected for
     * retyping; any other result only shows the message.
     */
    private void showUIByAPIResult(final int iStatus){
    	this.runOnUiThread(new Runnable() {
			public void run() {
    	    	WebAPI.API_RESULT result = WebAPI.getErrorCodeByStatus(iStatus);
    	    	boolean bFocusID = false;
    	    	switch(result){
    	    	case SUCCESS:
    	    		showSuccessDlg();
    	    		break;
    	    		
    	    	case ID_EXIST:
    	    		bFocusID = true;
    	    		_lblMsg.setText (WebAPI.getDescByErrorCode(iStatus, result, 
    						getApplicationContext() ) );
    	    		break;
    	    		
    	    	default:
    	    		_lblMsg.setText (WebAPI.getDescByErrorCode(iStatus, result, 
    						getApplicationContext() ) );
    	    		break;
    	    	}
    	    	
    	    	if (bFocusID){
    	    		_txtID.setFocusable(true);
    	    		_txtID.setFocusableInTouchMode(true);
    	    		_txtID.requestFocus();
    	    		_txtID.selectAll();
    	    	}
			}
    	});
    }    	    
    
	/**
	 * Both buttons end this screen with RESULT_OK; the positive one also logs the click and opens
	 * VerifyAccount with NAME_NEWACCOUNT_2_VERIFY set and FLAG_ACTIVITY_SINGLE_TOP, which reuses
	 * it if it is already on top.
	 */
	private void showSuccessDlg(){
		AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
		tDialog.setIcon(android.R.drawable.ic_dialog_alert);
		tDialog.setTitle(getString(R.string.recharge_hint));
		tDialog.setMessage(getString(R.string.new_account_is_goto_verify));
		tDialog.setPositiveButton(R.string.new_account_dlg_btn_go_verify, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	NewAccount.this.runOnUiThread(new Runnable() {
					public void run() {
						WebAPI.getInstance().log2Web(getApplicationContext(), "ACM_ClickVerifyNew", 0);
						Intent intent = new Intent(NewAccount.this, VerifyAccount.class);
				        intent.putExtra(Config.NAME_NEWACCOUNT_2_VERIFY, true);
				        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        startActivity(intent);
				        closeMe(true);
					}
				});
			}
		});
		
		tDialog.setNegativeButton(R.string.new_account_dlg_btn_next_verify, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	NewAccount.this.runOnUiThread(new Runnable() {
					public void run() {
						closeMe(true);
					}
				});
			}
		});
		tDialog.show();
	}
	
	/**
	 * On success it copies the saved ID and password plus the dyid and token into GlobalVar,
	 * derives UserServerID by parsing dyid as a long through Tool.parseToUserID, then saves to
	 * preferences. A missing dyid or token, or a dyid that is not numeric, stops the copying
	 * there: fields already assigned keep their new values and nothing is saved.
	 */
	private void getIDPWDByJson(String sContent){
		try {
			JSONObject jsonResponse = new JSONObject(sContent);
			try {
				int iRtnCode = Integer.parseInt(jsonResponse.getString("status"));
				if (iRtnCode == WebAPI.STATUS_CODE_SUCCESS){
					GlobalVar.ID = _sUserID;
					GlobalVar.Password = _sPassword;
					GlobalVar.DYID = jsonResponse.getString("dyid");
					GlobalVar.Token = jsonResponse.getString("token");
					GlobalVar.UserServerID = String.valueOf(Tool.parseToUserID(Long.parseLong(GlobalVar.DYID)));					
					Tool.SaveIDPasswordPreferences(this);
				}else{
					LogManager.ErrorLog(getClass(), "getIDPWDByJson, error iRtnCode=" + iRtnCode);
				}
			}catch (Exception e){
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
