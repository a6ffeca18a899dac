/*
 * Screen where the signed-in account enters a verification code or asks the server for a new one.
 * Both actions check their input on the UI thread, show a progress dialog, then make one HTTP
 * request on a daemon Timer thread 10 ms later. The result comes back through showUIByAPIResult,
 * which switches to the UI thread. _Progress is shared by both requests: while it shows, a new
 * request is refused. A successful check sets GlobalVar.isVerified and finishes with RESULT_OK.
 * Leaving any other way shows a cancel toast and finishes without a result, which Android reports
 * to the caller as RESULT_CANCELED.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class VerifyAccount extends Activity {
	private EditText _txtVerifyCode = null;	
	TextView _lblMsg = null;	
	/**
	 * Doubles as a busy flag for both requests. It is closed on the UI thread once the server
	 * replies.
	 */
	ProgressDialog _Progress = null;
	/**
	 * Taken from the launching intent and false when absent. Only the verify request uses it,
	 * choosing action ACM_Register instead of ACM_Verify, which also changes the signature.
	 */
	boolean _bFromRegister = false;
	/**
	 * Kept as a field so a successful resend can disable it.
	 */
	Button _btnReGenVerifyCode = null;
	
	@Override
	protected void onDestroy() {
		LogManager.Debug(this.getClass(), "VerifyAccount::onDestroy");

		super.onDestroy();

		// release references of drawables
		Window window = getWindow();
		Tool.unbindWindowDrawables(window);

		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The extra is read before setContentView, so _bFromRegister is set before any listener
		// can use it.
		Intent intent = getIntent();
		if (intent != null) {
			_bFromRegister = intent.getBooleanExtra(
					Config.NAME_NEWACCOUNT_2_VERIFY, false);
		}

		this.setContentView(R.layout.verify_account);

		// init controls
		setupControls();
	}

	private void setupControls() {
		// top
		Button btnVerifyTitle = (Button) this.findViewById(R.id.btnVerifyTitle);
		ImageView ivPerson = (ImageView) findViewById(R.id.ivPerson);

		/****************************** account ID ***************************************/
		TextView lblID = (TextView) this.findViewById(R.id.lblID);

		/****************************** verify code ***************************************/
		TextView lblVerify = (TextView) this.findViewById(R.id.lblVerify);
		_txtVerifyCode = (EditText) this.findViewById(R.id.txtVerifyCode);
		/*************************** result message *********************************/
		_lblMsg = (TextView) this.findViewById(R.id.lblMsg);

		/****************************** regen verify code *************************************/
		_btnReGenVerifyCode = (Button) this.findViewById(R.id.btnReGenVerifyCode);

		// bottom
		Button btnSure = (Button) this.findViewById(R.id.btnSure);
		Button btnBack = (Button) this.findViewById(R.id.btnBack);

		// scale
		Tool.ScaleView(getApplicationContext(), btnVerifyTitle);
		Tool.ScaleView(getApplicationContext(), ivPerson);
		Tool.ScaleView(getApplicationContext(), lblID);
		Tool.ScaleView(getApplicationContext(), lblVerify);
		Tool.ScaleView(getApplicationContext(), _txtVerifyCode);
		Tool.ScaleView(getApplicationContext(), _lblMsg);
		Tool.ScaleView(getApplicationContext(), _btnReGenVerifyCode);
		Tool.ScaleView(getApplicationContext(), btnSure);
		Tool.ScaleView(getApplicationContext(), btnBack);

		//update account ID
		lblID.setText(GlobalVar.ID);

		//ask the server to send a new verify code
		_btnReGenVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder tDialog = new AlertDialog.Builder(
						VerifyAccount.this);
				tDialog.setIcon(android.R.drawable.ic_dialog_alert);
				tDialog.setTitle(VerifyAccount.this
						.getString(R.string.recharge_hint));
				tDialog.setMessage(VerifyAccount.this.getString(R.string.verify_re_gen_desc));
				
				// Only a confirm button is set. Dialog callbacks already run on the UI thread, so
				// runOnUiThread runs the request setup at once.
				tDialog.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
						VerifyAccount.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clears the previous error before a new attempt, whether or not
								// the request goes ahead.
								_lblMsg.setText("");
								
								//send request to server
								reSendVerifyCode(GlobalVar.ID);
							}
						});
					}
				});
				tDialog.show();
			}
		});
		
		// validate verify code with server
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_lblMsg.setText("");
				// The text is passed untrimmed, so surrounding spaces count in the empty and
				// pattern checks.
				String sVerifyCode = _txtVerifyCode.getText().toString();
				verifyUser(sVerifyCode);
			}
		});

		// close this activity
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMe(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		LogManager.Debug(this.getClass(), "VerifyAccount::onBackPressed()");
		closeMe(false);
	}

	/**
	 * Only the true path sets a result; the false path just shows the cancel toast before
	 * finishing.
	 */
	private void closeMe(boolean bVerified) {
		if (bVerified) {
			// callback RESULT_OK to tell the caller verification is done
			setResult(RESULT_OK);
		} else {
			Toast.makeText(getApplicationContext(), R.string.verify_cancel_desc, Toast.LENGTH_LONG).show();
		}

		// close this activity
		this.finish();
	}

	/**
	 * The checks run in this order: busy, empty, then the pattern. The progress dialog is shown
	 * and the request scheduled only if all three pass; each failure shows a dialog and returns.
	 */
	private void verifyUser(final String sVerifyCode) {
		
		if (Tool.isProgressRunning(_Progress)) {
			LogManager.Debug(this.getClass(), "VerifyAccount::verifyUser , _Progress() == true --> return");
			return;
		} 
		else if (Tool.isStringEmpty(sVerifyCode)) {			
			//show dialog to user
			BaseHelper.showDialog(VerifyAccount.this,
				VerifyAccount.this.getString(R.string.recharge_hint),
				VerifyAccount.this
						.getResources()
						.getString(R.string.verify_error_empty),
				android.R.drawable.ic_dialog_alert);
			
			return;
		}
		else if(!Config.VERIFY_CODE_PATTERN.matcher(sVerifyCode).matches())
		{
			//show dialog to user
			BaseHelper.showDialog(VerifyAccount.this,
				VerifyAccount.this.getString(R.string.recharge_hint),
				VerifyAccount.this
						.getResources()
						.getString(R.string.verify_error_not_match_rule),
				android.R.drawable.ic_dialog_alert);
			return;
		}
		else {
			_Progress = BaseHelper.showProgress(this, null,
					getString(R.string.recharge_initing), false, true);
		}

		// start new thread call web api
		Timer mTimer = new Timer("CallServerAPITimer", true);
		// Runs once on the daemon Timer thread, so the blocking network call stays off the UI
		// thread.
		TimerTask mTt = new TimerTask() {
			@Override
			public void run() {
				String sAPI;
				String sBody = "";
				String sID = GlobalVar.ID;
				String sToken = GlobalVar.Token;
				String action = "ACM_Verify";
				if (_bFromRegister) {
					action = "ACM_Register";
				}
				String sDeviceID = Tool.getDeviceID(VerifyAccount.this.getApplicationContext());
				
				sAPI = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_VERIFY_USER;
				// The signature is the MD5 of id, code, token, action, device id and sign key
				// joined in this order. Changing any part or the order gives a different hash. The
				// same values are sent in the query.
				final String strSign = Tool.md5(sID + sVerifyCode + sToken + action + sDeviceID + Config.MD5_SIGN_KEY);
				
				// build query string
				sBody += "username=" + Tool.encodeValue(sID)
						+ "&verifycode=" + Tool.encodeValue(sVerifyCode)
						+ "&token=" + Tool.encodeValue(sToken)
						+ "&action=" + Tool.encodeValue(action)
						+ "&deviceid=" + Tool.encodeValue(sDeviceID)
						+ "&sign=" + Tool.encodeValue(strSign);

				// sBody starts with username= and is added to sAPI with no separator, so the
				// separator has to come from the URL constants.
				final String strAPIResult = WebAPI.getInstance().requestWebServer(sAPI + sBody);
				
	            LogManager.Debug(ForgetPasswordNew.class,"sAPIResult=" + strAPIResult);
				
				// Posted before any result handling, so the UI queue closes the dialog before
				// showUIByAPIResult's update runs.
				VerifyAccount.this.runOnUiThread(new Runnable() {
					@Override	
					public void run() {
						// hide progress
						Tool.closeProgress(_Progress);
					}
				});
				
				// -1000: no response from server
				if (Tool.isStringEmpty(strAPIResult)) {
					// A null or empty reply is treated as a failed call, and the verify path is
					// taken (false).
					showUIByAPIResult(WebAPI.STATUS_CODE_CALL_API_ERROR, false);
				} else {
					try {
						// If parsing throws, the exception is only printed. The progress dialog is
						// already closed, so the screen shows no message.
						int nStatusCode = Tool.getJsonStatusCode(strAPIResult);
						if (nStatusCode == WebAPI.STATUS_CODE_SUCCESS) {
							// Set on the timer thread before the UI hears of the success.
							GlobalVar.isVerified = true;
						}
						showUIByAPIResult(nStatusCode, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		mTimer.schedule(mTt, 10);
	}
	
	/**
	 * Same flow as verifyUser, but it checks the account id with isIDFormatOK. Its signature
	 * covers only the id, the action and the key, and its action is always ACM_Verify whatever
	 * _bFromRegister holds.
	 */
	private void reSendVerifyCode(final String sID)
	{
		if (Tool.isProgressRunning(_Progress)) {
			LogManager.Debug(this.getClass(), "ForgetPasswordNew::reSendVerifyCode , _Progress() == true --> return");
			return;
		} 
		else if (Tool.isStringEmpty(sID)) {			
			//show dialog to user
			BaseHelper.showDialog(VerifyAccount.this,
				VerifyAccount.this.getString(R.string.recharge_hint),
				VerifyAccount.this
						.getResources()
						.getString(R.string.forget_pwd_id_empty),
				android.R.drawable.ic_dialog_alert);			
			return;
		}
		else if(!Tool.isIDFormatOK(sID))
		{
			//show dialog to user
			BaseHelper.showDialog(VerifyAccount.this,
				VerifyAccount.this.getString(R.string.recharge_hint),
				VerifyAccount.this
						.getResources()
						.getString(R.string.forget_pwd_id_error_format),
				android.R.drawable.ic_dialog_alert);	
			return;
		}
		else {
			_Progress = BaseHelper.showProgress(this, null,
					getString(R.string.recharge_initing), false, true);
		}

		// start new thread call web api
		Timer mTimer = new Timer("CallServerAPITimer2", true);
		TimerTask mTt = new TimerTask() {
			@Override
			public void run() {
				String sAPI2;
				String sBody2 = "";
				String action = "ACM_Verify";
				
				sAPI2 = Config.ROOT_NEW_API_URL + Config.URL_GET_VERIFY_CODE;	
				final String strSign = Tool.md5(sID + action + Config.MD5_SIGN_KEY);
				
				// build query string
				sBody2 += "username=" + Tool.encodeValue(sID)
						+ "&action=" + Tool.encodeValue(action)
						+ "&sign=" + Tool.encodeValue(strSign);

				final String strAPIResult = WebAPI.getInstance().requestWebServer(sAPI2 + sBody2);
				
	            LogManager.Debug(ForgetPasswordNew.class,"sAPIResult=" + strAPIResult);
				
				VerifyAccount.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide progress
						Tool.closeProgress(_Progress);						
					}			
				});
				
				// -1000: no response from server
				if (Tool.isStringEmpty(strAPIResult)) {
					showUIByAPIResult(WebAPI.STATUS_CODE_CALL_API_ERROR, true);
				} else {
					try {
						int nStatusCode = Tool.getJsonStatusCode(strAPIResult);
						// true selects the resend branch in showUIByAPIResult.
						showUIByAPIResult(nStatusCode, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		mTimer.schedule(mTt, 10);
	}
	
	/**
	 * Maps the raw status to WebAPI.API_RESULT. Success on resend disables the resend button;
	 * success on verify closes the screen with RESULT_OK. Any other result writes its description
	 * into _lblMsg and leaves the screen open for another try.
	 */
	private void showUIByAPIResult(final int nStatusCode, final boolean bFromResendCode)
	{
		// update UI on the main thread
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				WebAPI.API_RESULT eErrorCode = WebAPI.getErrorCodeByStatus(nStatusCode);				
				if(eErrorCode == WebAPI.API_RESULT.SUCCESS)
				{
					if(bFromResendCode)
					{
						// Once a code has been resent, the button stays disabled and grey (rgb
						// 80,80,80) for the rest of this activity.
						_btnReGenVerifyCode.setEnabled(false);
						_btnReGenVerifyCode.setClickable(false);
						_btnReGenVerifyCode.setTextColor(Color.rgb(80, 80, 80));
						
						//show success
			            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.verify_re_gen_ok), Toast.LENGTH_LONG).show();
					}
					else //from verify user
					{								
						//show success
			            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.verify_is_ok), Toast.LENGTH_LONG).show();				
						
						// when verify ok, need close this page to caller
						closeMe(true);
					}
				}			

				else // result has some error
				{
					// show the error code to user
					String sErrorDesc = WebAPI.getDescByErrorCode(nStatusCode, eErrorCode, getApplicationContext());
					
					_lblMsg.setText(sErrorDesc);
				}
			}
		});
	}
}
