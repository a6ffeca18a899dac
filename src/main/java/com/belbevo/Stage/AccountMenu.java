/*
 * Shows the signed-in account's ID and lets the user change the password, verify the account, log
 * out or disconnect. Each button either opens another screen through openActivity or finishes this
 * one after setting a result code for the caller: Tool.ACTIVITY_LOGOUT after a confirmed logout,
 * Tool.MENU_DISCONNECT for disconnect, and no explicit result for back. Verification state is read
 * from GlobalVar.isVerified when the layout is built. A RESULT_OK reply from VerifyAccount hides
 * the verify controls later without rebuilding the screen.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

public class AccountMenu extends Activity 
{
	/**
	 * Request code for the VerifyAccount launch; onActivityResult compares against this same
	 * field, so both places must keep using it.
	 */
	private int INTENT_CODE_VERIFY = 9834;
	/**
	 * Kept as fields, unlike the other views, because onActivityResult hides both after a
	 * successful verification.
	 */
	Button _btnVerify = null;
	TextView _lblNotVerify = null;
	
	@Override
	protected void onDestroy()
	{
		LogManager.Debug(getClass() , "AccountMenu::onDestroy");
		super.onDestroy();
		
		// After super.onDestroy the window is handed to Tool.unbindWindowDrawables, and then a
		// garbage collection is requested.
		Window window = getWindow();
		Tool.unbindWindowDrawables(window);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, because Android throws if a window feature is requested
	    // after content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.account_main);
	    setupControls();
	}
		
	private void setupControls() 
	{
		ImageView ivPerson = (ImageView) findViewById(R.id.ivPerson);
		Button btnAccMainTitle = (Button) findViewById(R.id.btnAccMainTitle);
		_lblNotVerify = (TextView) findViewById(R.id.lblNotVerify);
		Button btnModifyPassword = (Button) findViewById(R.id.btnModifyPassword);
		Button btnLogout = (Button) findViewById(R.id.btnLogout);
		_btnVerify = (Button) findViewById(R.id.btnVerify);
		Button btnDisConnect = (Button) findViewById(R.id.btnDisConnect);
		Button btnBack = (Button) findViewById(R.id.btnBack);

		Tool.ScaleView(getApplicationContext(), _lblNotVerify);
		Tool.ScaleView(getApplicationContext(), ivPerson);
		Tool.ScaleView(getApplicationContext(), btnAccMainTitle);
		Tool.ScaleView(getApplicationContext(), btnModifyPassword);
		Tool.ScaleView(getApplicationContext(), btnLogout);
		Tool.ScaleView(getApplicationContext(), _btnVerify);
		Tool.ScaleView(getApplicationContext(), btnDisConnect);
		Tool.ScaleView(getApplicationContext(), btnBack);

		btnAccMainTitle.setText(GlobalVar.ID);
		
		// INVISIBLE keeps the space these views take in the layout, whereas the later GONE in
		// onActivityResult collapses it.
		if(GlobalVar.isVerified == true)
		{
			_lblNotVerify.setVisibility(View.INVISIBLE);
			_btnVerify.setVisibility(View.INVISIBLE);
		}
		
		//--------------------------------------------------------------
		btnModifyPassword.setOnClickListener
		(
		  new View.OnClickListener() 
		  {
			  public void onClick
			  (
			    View v
			  ) 
			  {
				Tool.getChangeGUID();
			    
				openActivity(ModifyPassword.class , false , 0);
			  }
		  }  
		 );
		
		//--------------------------------------------------------------
		btnLogout.setOnClickListener
		(
			new View.OnClickListener() 
			{
			 	  public void onClick
			 	  (  
			 		View v
			 	  ) 
			 	  {
			 		AlertDialog.Builder tDialog = new AlertDialog.Builder(AccountMenu.this);
		            tDialog.setIcon(android.R.drawable.ic_dialog_alert);
		            tDialog.setTitle(getString(R.string.recharge_hint));
		            tDialog.setMessage(getString(R.string.accountmenu_logout_dlg_desc));
		            tDialog.setPositiveButton(R.string.sure , new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog , int which)
		            	{
		            		// Dialog button callbacks already run on the UI thread, so
		            		// runOnUiThread executes this body immediately rather than queueing
		            		// it.
		            		runOnUiThread
				    		(
				    			new Runnable()
				    			{
				    				public void run()
				    				{
				    					// The result code is set before finish so the launching
				    					// activity receives it.
				    					setResult(Tool.ACTIVITY_LOGOUT);
				    					closeMe();
				    				}
				    			}
				    		);
		            	}
		            });

		            tDialog.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) 
		            	{
		            		runOnUiThread
		            		(
		            			new Runnable()
		            			{
									public void run() 
									{
									}
		            			}
		            		);
		            	}
		            });
		            
		            tDialog.show();
			 	  } 
			}
		);
		
		//--------------------------------------------------------------
		_btnVerify.setOnClickListener
		(
			new View.OnClickListener() 
			{
			 	  public void onClick
			 	  (
			 	    View v
			 	  ) 
			 	  {
			 		 // Started for a result so that a successful verification comes back through
			 		 // onActivityResult with this request code.
			 		 openActivity(VerifyAccount.class , true , INTENT_CODE_VERIFY);
			 	  } 
			}
		);
		
		//--------------------------------------------------------------
		btnDisConnect.setOnClickListener
		(
			new View.OnClickListener() 
			{
			 	  public void onClick
			 	  (
			 	    View v 
			 	  ) 
			 	  {
			 		 setResult(Tool.MENU_DISCONNECT);
			 		 closeMe();
			 	  }
			}
		);
		
		//--------------------------------------------------------------
		btnBack.setOnClickListener
		(
			new View.OnClickListener() 
			{
			 	  public void onClick
			 	  (
			 	    View v 
			 	  ) 
			 	  {
			 		 // No setResult here, so the caller gets the default RESULT_CANCELED.
			 		 closeMe();
			 	  }
			}
		);
	}
	
	/**
	 * Overrides the default back handling so the back key behaves like the back button: it
	 * finishes with no result set.
	 */
	public void onBackPressed() 
	{
		LogManager.Debug(getClass() , "AccountMenu::onBackPressed()");
		closeMe();
	}
	
	private void closeMe()
	{
		finish();
	}
	
	private void openActivity(Class<?> cls,boolean bReturnResult,int iIntentCode)
	{
		try
		{
			Intent i = new Intent(this , cls);
			// SINGLE_TOP reuses the target if it is already at the top of the task instead of
			// stacking a second copy.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if(bReturnResult == true)
				startActivityForResult(i , iIntentCode);
			else
				startActivity(i);
		}
		catch(Exception ex)
		{
			// Launch failures, such as an activity missing from the manifest, are printed and
			// swallowed, and this screen stays open.
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult
	(
	  int requestCode, 
	  int resultCode, 
	  Intent data
	) 
	{
		LogManager.Debug(getClass() , "AccountMenu::onActivityResult , requestCode=" + requestCode + " , resultCode=" + resultCode);

		// Both conditions must hold, so a cancelled or failed verification, or a result for
		// another request, leaves the controls visible.
		if((requestCode == INTENT_CODE_VERIFY && resultCode == RESULT_OK))
		{
			_btnVerify.setVisibility(View.GONE);
			_lblNotVerify.setVisibility(View.GONE);
		}
	}
}
