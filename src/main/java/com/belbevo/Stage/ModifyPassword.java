/*
 * Screen where the signed-in user changes their password. The confirm button passes the three
 * field values to modifyPassword, which checks them locally in a fixed order and shows a dialog
 * for the first failing check. When every check passes, a progress dialog opens and a daemon timer
 * thread sends the signed request. On success it stores the new password in GlobalVar and
 * preferences and forwards a notice through ProtocolManager. showUIByAPIResult then returns to the
 * UI thread to either show a toast and finish, or show the server's error text in the message
 * label.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.belbevo.Protocol.ProtocolManager;

import java.util.Timer;
import java.util.TimerTask;

public class ModifyPassword extends Activity
{
	/**
	 * Old password, new password and its repeat; the confirm handler reads all three on each
	 * click.
	 */
	EditText	_txtOldPwd		= null;
	EditText	_txtPwd1		= null;
	EditText	_txtPwd2		= null;
	
	/**
	 * Cleared on every confirm click and filled with the server's error description when a request
	 * fails.
	 */
	TextView	_lblMsg			= null;
	
	/**
	 * Created just before the background request and closed from the timer thread through
	 * runOnUiThread.
	 */
	ProgressDialog _Progress	= null;

	
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(getClass(), "ModifyPassword::onDestroy");
		super.onDestroy();
		
		// Window drawables are unbound after super.onDestroy, then a garbage collection is
		// requested.
		Window window = this.getWindow();
		Tool.unbindWindowDrawables(window);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		setContentView(R.layout.modify_password);
			
		setupControls();
	}
	
	private void setupControls()
	{
		Button btnModifyTitle = (Button)this.findViewById(R.id.btnModifyTitle);
		
		ImageView ivPerson = (ImageView)this.findViewById(R.id.ivPerson);
		
		TextView lblID = (TextView)this.findViewById(R.id.lblID);
		
		TextView lblOldPwd = (TextView)this.findViewById(R.id.lblOldPwd);
		_txtOldPwd = (EditText)this.findViewById(R.id.txtOldPwd);
		
		TextView lblPwd1 = (TextView)this.findViewById(R.id.lblPwd1);
		_txtPwd1 = (EditText)this.findViewById(R.id.txtPwd1);
		
		TextView lblPwd2 = (TextView)this.findViewById(R.id.lblPwd2);
		_txtPwd2 = (EditText)this.findViewById(R.id.txtPwd2);
		
		_lblMsg = (TextView)this.findViewById(R.id.lblMsg);
		
		Button btnSure = (Button)this.findViewById(R.id.btnSure);
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		
		// Every bound view is scaled with the application context.
		Tool.ScaleView(this.getApplicationContext(), btnModifyTitle);
		Tool.ScaleView(this.getApplicationContext(), ivPerson);
		Tool.ScaleView(this.getApplicationContext(), lblID);
		Tool.ScaleView(this.getApplicationContext(), lblOldPwd);
		Tool.ScaleView(this.getApplicationContext(), _txtOldPwd);
		Tool.ScaleView(this.getApplicationContext(), lblPwd1);
		Tool.ScaleView(this.getApplicationContext(), _txtPwd1);
		Tool.ScaleView(this.getApplicationContext(), lblPwd2);
		Tool.ScaleView(this.getApplicationContext(), _txtPwd2);
		Tool.ScaleView(this.getApplicationContext(), _lblMsg);
		Tool.ScaleView(this.getApplicationContext(), btnSure);
		Tool.ScaleView(this.getApplicationContext(), btnBack);
		
		// Shows the account ID held in GlobalVar.
		lblID.setText(GlobalVar.ID);
		
		btnSure.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				// Clears the previous server message so a stale error does not stay visible during
				// a new attempt.
				_lblMsg.setText("");
				
				String sOldPwd = _txtOldPwd.getText().toString();
				String sPwd1 = _txtPwd1.getText().toString();
				String sPwd2 = _txtPwd2.getText().toString();
				
				modifyPassword(sOldPwd, sPwd1, sPwd2);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				closeMe();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		LogManager.Debug(getClass(), "ModifyPassword::onBackPressed()");
		
		// The back key and the back button both end in closeMe, which only finishes the activity.
		closeMe();
	}
	
	private void closeMe()
	{
		finish();
	}
	
	private void modifyPassword(String sOldPassword, String sPwd1, String sPwd2)
	{
		// Checks run in order: empty fields, the password pattern, new equal to old, old equal to
		// the stored password, then the two new entries equal. Only the first failure's dialog is
		// shown and no request is sent.
		if( Tool.isStringEmpty(sOldPassword) == true ||
			Tool.isStringEmpty(sPwd1) == true ||
			Tool.isStringEmpty(sPwd2) == true )
		{
			BaseHelper.showDialog(this, 
					getString(R.string.recharge_hint), 
					this.getResources().getString(R.string.modify_pwd_error_empty), 
					android.R.drawable.ic_dialog_alert);	
		}
		else if( Config.PWD_PATTERN.matcher(sOldPassword).matches() != true ||
				 Config.PWD_PATTERN.matcher(sPwd1).matches() != true ||
				 Config.PWD_PATTERN.matcher(sPwd2).matches() != true )
		{
			BaseHelper.showDialog(this, 
					getString(R.string.recharge_hint), 
					this.getResources().getString(R.string.modify_pwd_error_not_match_rule), 
					android.R.drawable.ic_dialog_alert);	
		}
		else if( sOldPassword.equalsIgnoreCase(sPwd1) == true )
		{
			BaseHelper.showDialog(this, 
					getString(R.string.recharge_hint), 
					this.getResources().getString(R.string.modify_pwd_error_samepwd), 
					android.R.drawable.ic_dialog_alert);
		}	
		else if( sOldPassword.equalsIgnoreCase(GlobalVar.Password) != true )
		{
			BaseHelper.showDialog(this, 
					getString(R.string.recharge_hint), 
					this.getResources().getString(R.string.modify_pwd_error_not_same_src), 
					android.R.drawable.ic_dialog_alert);
		}
		else if( sPwd1.equals(sPwd2) != true )
		{
			BaseHelper.showDialog(this, 
					getString(R.string.recharge_hint), 
					this.getResources().getString(R.string.modify_pwd_error_newpwd_not_same), 
					android.R.drawable.ic_dialog_alert);
		}
		else
		{
			//------------------------------------------------------
			//--Change password
			_Progress = BaseHelper.showProgress(this, null, getString(R.string.recharge_initing), false, true);
			
			// The daemon timer runs the network call off the UI thread after a 10 ms delay and
			// does not keep the process alive.
			Timer t = new Timer("CallServerAPITimer", true);
			t.schedule(new TimerTask()
			{
				public void run()
				{
					String url = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_CHANGE_PASSWORD;
					
					String sID = GlobalVar.ID;
					String sPasswordOld = Tool.md5(sOldPassword);
					String sPasswordNew = Tool.md5(sPwd1);
					String sToken = GlobalVar.Token;
					String sGUIDChange = Tool.getChangeGUID();
					// The sign is the md5 of the ID, both hashed passwords, the token, the change
					// GUID and the sign key, joined in this order; changing the order or any field
					// changes the sign.
					String sSign = Tool.md5(sID + sPasswordOld + sPasswordNew + sToken + sGUIDChange + Config.MD5_SIGN_KEY);
					
					String _sID = Tool.encodeValue(sID);
					String _sPasswordOld = Tool.encodeValue(sPasswordOld);
					String _sPasswordNew = Tool.encodeValue(sPasswordNew);
					String _sToken = Tool.encodeValue(sToken);
					String _sGUIDChange = Tool.encodeValue(sGUIDChange);
					String _sSign = Tool.encodeValue(sSign);
					
					String apiUrl = null;
					// The parameters are appended directly to the URL; no separator is added here.
					apiUrl = url + 
							 "username=" 	+ _sID + 
							 "&password="	+ _sPasswordOld + 
							 "&newpwd=" 	+ _sPasswordNew +
							 "&token="	 	+ _sToken +
							 "&actuuid="	+ _sGUIDChange +
					         "&sign="	 	+ _sSign;
					
					String sAPIResult = WebAPI.getInstance().requestWebServer(apiUrl);
					LogManager.Debug(ForgetPasswordNew.class, "sAPIResult=" + sAPIResult);
					
					// The progress dialog closes on the UI thread before the result is parsed,
					// whatever the outcome.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Tool.closeProgress(_Progress);
						}
					});
					
					// An empty response maps to STATUS_CODE_CALL_API_ERROR, so the user still sees
					// an error message.
					if( Tool.isStringEmpty(sAPIResult) )
					{
						showUIByAPIResult(WebAPI.STATUS_CODE_CALL_API_ERROR);
					}
					else
					{
						try
						{
							int iStatus = Tool.getJsonStatusCode(sAPIResult);
							// GlobalVar.Password is updated first, so the notice formatted below
							// carries the new password.
							if(iStatus == WebAPI.STATUS_CODE_SUCCESS)
							{
								//更新成功后，保存新密码
								GlobalVar.Password = sPwd1;
								
								//保存至Preference
								Tool.SaveIDPasswordPreferences(ModifyPassword.this);
								
								// Tab-separated KEY:value fields carrying the command, user ID,
								// password, server ID and token.
								String sMsg = String.format("CMD:CHANGE_PWD\tUSERID:%s\tPASSWD:%s\tUSERSERVERID:%s\tTOKEN:%s",
										GlobalVar.ID,
										GlobalVar.Password,
										GlobalVar.UserServerID,
										GlobalVar.Token);
								try
								{
									ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
								}
								catch(Exception e)
								{
								}
							}
							
							// Runs for both success and failure statuses; on success this comes
							// after the preferences are saved.
							showUIByAPIResult(iStatus);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}, 10); //10ms
		}
	}
	
	/**
	 * Maps the status to an API_RESULT through WebAPI. SUCCESS shows a toast and closes the
	 * screen. Any other result shows its description in the label and leaves the screen open for
	 * another try.
	 */
	private void showUIByAPIResult(final int iStatus)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebAPI.API_RESULT enumRet = WebAPI.getErrorCodeByStatus(iStatus);
				if(enumRet == WebAPI.API_RESULT.SUCCESS)
				{
					Toast.makeText(ModifyPassword.this.getApplicationContext(), ModifyPassword.this.getApplicationContext().getString(R.string.modify_pwd_is_ok), Toast.LENGTH_LONG).show();
					closeMe();
				}
				else
				{
					String sMessage = WebAPI.getDescByErrorCode(iStatus, enumRet, ModifyPassword.this.getApplicationContext());
					_lblMsg.setText(sMessage);
				}
			}
		});
	
	}
}
