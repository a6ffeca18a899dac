/*
 * Login screen activity: it fills the credential fields, checks them, hands them to the shared
 * HTTPLogin singleton and reacts to the status code that comes back. onCreate gives HTTPLogin a
 * handler, so results arrive as message codes that close the progress dialog and go through
 * handleLoginResult; onDestroy detaches that handler again. When saved preferences hold a
 * non-empty ID and password, checkAutoLogin fills the fields and starts the same login after a
 * delay. A successful login, a finished registration or a password reset leads to closeMe, which
 * sends the GlobalVar credentials to ProtocolManager and finishes the activity.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevo.AliRecharge.BaseHelper;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.HTTPLogin;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Login extends Activity {

	/**
	 * When true, onCreate builds the layout only and skips the handler setup and auto-login.
	 */
	private boolean _bFAST_SEE_LAYOUT = false;//for check UI layout quickly
	/**
	 * Set by didLogin or the auto-login path and cleared by closeProgress; didLogin reads it to
	 * refuse a second login while the dialog is showing.
	 */
	private ProgressDialog mProgress = null;//the single progress dialog shown by this activity
	EditText _txtID = null;
	EditText _txtPassword = null;
	TextView _lblMsg = null;
	
	private Handler handlerLogin = null;
	/**
	 * Only ever set to true here; isAutoLoginNeedCloseMe reads it.
	 */
	private boolean _bAutoLogin = false;//indicate auto login
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private int INTENT_FORGETPWD_CODE = 2000;
	private int INTENT_REGISTER_CODE = 2001;
	
	/** Activities that can be opened from the login screen. */
    private enum ActivityNum {
		FORGET_PASSWORD,
		REGISTER
    }
    /** Activity number at current time */
    ActivityNum _anCur = ActivityNum.REGISTER;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        setupControls();      
        
        if( _bFAST_SEE_LAYOUT == false )
        {
	        // Created on the UI thread, so handleMessage runs there; msg.what carries the status
	        // code that HTTPLogin posts.
	        if( handlerLogin == null )
	        	handlerLogin = new Handler()
		    	{
		    		@Override
		    		public void handleMessage(android.os.Message msg)
		    		{
		    			LogManager.Debug(getClass(), "handlerLogin::handleMessage");
		
		    			// The dialog is dismissed first, whatever the outcome turns out to be.
		    			Login.this.closeProgress();
		    			Login.this.handleLoginResult(msg.what);
		    		}
		    	};
		    	
		    // HTTPLogin posts its results to this handler; onDestroy sets it back to null.
		    HTTPLogin.getInstance(getApplicationContext()).setHandler(handlerLogin);
		    checkAutoLogin();
        }
    }
    
    /**
     * Uses two nested daemon timers: after 10 ms the UI thread shows the auto-login dialog and
     * fills the fields, and after a further 3000 ms didLogin runs with bHasShowProgress true, so
     * it reuses that dialog instead of opening a new one. Both stored values must be non-null and
     * non-empty, otherwise nothing is scheduled.
     */
    private void checkAutoLogin()
    {
        final String sUserID = Tool.GetStringPreferences(getApplicationContext(), HTTPLogin.NAME_ID);
        final String sPassword = Tool.GetStringPreferences(getApplicationContext(), HTTPLogin.NAME_PWD);
        if( sUserID != null && sPassword != null )
        {
        	if( sUserID.length()> 0 && sPassword.length()>0 )
        	{
        		Timer timer = new Timer("AutoLoginTimer", true);
        		timer.schedule(new TimerTask(){
 	    			@Override
 	    			public void run() {
 	    				// A TimerTask runs on the timer's own thread, so all view work is posted
 	    				// to the UI thread.
 	    				Login.this.runOnUiThread(new Runnable(){
 	    		            @Override
 	    		            public void run() { 	    		            	
 	    		            	Login.this.mProgress = BaseHelper.showProgress(Login.this, 
 	    		            			null, 
 	    		            			Login.this.getString(R.string.login_auto_logining), 
 	    		            			false, 
 	    		            			true);
 	    		            	
 	    		            	Login.this._txtID.setText(sUserID);
 	    		            	Login.this._txtPassword.setText(sPassword);
 	    		            	
 	    		            	Login.this._bAutoLogin = true;
 	    		            	    		            	
 	    		            	Timer timer=new Timer("showPBTimer", true);
 	    		            	timer.schedule(new TimerTask(){
 	    		    	    			@Override
 	    		    	    			public void run() {
 	    		    	    				Login.this.runOnUiThread(new Runnable(){
 	    		    	    		            @Override
 	    		    	    		            public void run() {      	    		            
 	    		    	    			            Login.this.didLogin(sUserID, sPassword, true);    	
 	    		    	    		            }
 	    		    	    				});//end runOnUiThread
 	    		    	    			}//end run()
 	    		    	    		}, 3000);//end timer.schedule()
 	    		            }//end run()
 	    				});//end runOnUiThread
 	    			}//end run()
	    		}, 10);//end timer.schedule()	    		          
        	}
        }
    }
    
    /**
     * Looks up the views, scales each one with Tool.ScaleView and wires the three click listeners;
     * onCreate calls it before the handler or auto-login code touches _txtID or _txtPassword.
     */
    private void setupControls()
    {
    	Button btnLoginTitle = (Button)findViewById( R.id.btnLoginTitle );
    	TextView lblID = (TextView)findViewById( R.id.lblID );
    	TextView lblPwd = (TextView)findViewById( R.id.lblPwd );    	    	
    	_txtID = (EditText)findViewById( R.id.txtID );
    	_txtPassword = (EditText)findViewById( R.id.txtPassword );
    	_lblMsg = (TextView)findViewById( R.id.lblMsg );
    	Button btnLogin = (Button)findViewById( R.id.btnLogin );
    	TextView btnForget = (TextView)findViewById( R.id.btnForget );
    	TextView btnReg = (TextView)findViewById( R.id.btnReg );

       	Tool.ScaleView(this, btnLoginTitle);
       	Tool.ScaleView(this, lblID);
       	Tool.ScaleView(this, lblPwd);
       	Tool.ScaleView(this, _txtID);
       	Tool.ScaleView(this, _txtPassword);
       	Tool.ScaleView(this, _lblMsg);
       	Tool.ScaleView(this, btnLogin);
       	Tool.ScaleView(this, btnForget);
       	Tool.ScaleView(this, btnReg);
       	
    	//button on click
    	btnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Validation stops at the first failure and shows only that message, in this
				// order: empty ID, ID containing a space, empty password. For example, the ID "a
				// b" gets the space warning and the password is never read.
				_lblMsg.setText("");//clear 
				
				String sID = _txtID.getText().toString();
				if( sID.length() <= 0 )
				{
					_lblMsg.setText( Login.this.getString(R.string.login_warning_email_is_empty) );
					return;
				}
				
				if( sID.indexOf(" ") >= 0)
				{
					_lblMsg.setText( Login.this.getString(R.string.login_warning_id_contain_space) );
					return;
				}
					
				String sPwd = _txtPassword.getText().toString();
				if( sPwd.length() <= 0 )
				{
					_lblMsg.setText( Login.this.getString(R.string.login_warning_pwd_is_empty) );
					return;
				}
				
				didLogin(sID, sPwd, false);
			}});
    	
    	btnForget.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Tool.getForgotGUID();
				openActivity(ActivityNum.FORGET_PASSWORD);				
			}});
    	
    	btnReg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Logs the click to the web with code 0 before the registration screen opens.
				WebAPI.getInstance().log2Web(Login.this.getApplicationContext(), "ACM_ClickCreateNew", 0);
				openActivity(ActivityNum.REGISTER);
			}});
    }
    
    /**
     * Detaches from HTTPLogin and drops pending handler messages, so a late login result cannot
     * reach a destroyed activity, then releases the window drawables.
     */
    @Override
    protected void onDestroy()
    {
    	LogManager.Debug(getClass(), "Login::onDestroy");
    	super.onDestroy();
    	
    	//Remove Handler
    	HTTPLogin.getInstance(getApplicationContext()).setHandler(null);
    	
    	//Remove Callback
    	if( handlerLogin != null )
    	{
    		// Passing null removes every pending callback and message.
    		handlerLogin.removeCallbacksAndMessages( null );
    		handlerLogin = null;
    	}
    	    	
    	//recycle bitmap resource, the following procedure can reduce memory leak
    	Window w = getWindow();
    	Tool.unbindWindowDrawables(w);
    	System.gc();
    }
 
    /**
     * Hands each check to the platform's default verifier, so it accepts exactly the hostnames the
     * default would accept.
     */
    final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// delegate to the platform's hostname check
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
    };
    
  	/** Installs a trust manager that checks certificates against the platform's default trust store */
	private static void installDefaultTrustManager() 
	{
        try
        {
	        // Calling init with a null KeyStore loads the system default trust anchors.
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
	        tmf.init( (KeyStore) null );
	        // Takes the first manager returned and casts it; any failure here, including a cast
	        // error, falls to the catch below.
	        final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

	        // Trust manager that delegates certificate chain validation to the default one
	        TrustManager[] delegatingTrustManagers = new TrustManager[] { new X509TrustManager()
	        {
		            @Override
		            public X509Certificate[] getAcceptedIssuers()
		            {
		                return defaultTrustManager.getAcceptedIssuers();
		            }
	 
		            @Override
		            public void checkClientTrusted(X509Certificate[] chain, String authType)
		                            throws CertificateException
		            {
		                defaultTrustManager.checkClientTrusted(chain, authType);
		            }
	 
		            @Override
		            public void checkServerTrusted(X509Certificate[] chain, String authType)
		                            throws CertificateException
		            {
		                defaultTrustManager.checkServerTrusted(chain, authType);
		            }
	        } };

	        // Install the trust manager
	        SSLContext sc = SSLContext.getInstance( "TLS" );
	        sc.init( null, delegatingTrustManagers, new SecureRandom() );
	        // Replaces the process-wide default, so each later HttpsURLConnection that has no
	        // factory of its own uses this context.
	        HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
        } catch( Exception e ) {
        	// On failure the exception is only printed and the previous default factory stays in
        	// place.
        	e.printStackTrace();
        }
    }//end installDefaultTrustManager()
	
    /**
     * A bHasShowProgress of true means the caller already shows mProgress (the auto-login path);
     * otherwise a running dialog means a login is in flight, and the call returns. A nonzero
     * return from LoginUser is treated as a failed call: the dialog closes and the result path
     * runs with STATUS_CODE_CALL_API_ERROR. A zero return leaves the dialog open until
     * handlerLogin receives the outcome.
     */
    private void didLogin(String userId, String password, boolean bHasShowProgress)
    {
    	if (bHasShowProgress == false) {
    		if (Tool.isProgressRunning(mProgress)) {
    			LogManager.Debug(getClass(), "Login::didLogin , mProgress.isShowing() == true --> return");
    			return;
    		}
    		mProgress = BaseHelper.showProgress(this, null, getString(R.string.login_logining), false, true);
    	}
    	
    	int iRtn = HTTPLogin.getInstance(getApplicationContext()).LoginUser(userId, password);
    	if( iRtn != 0 )
    	{
    		LogManager.Debug(getClass(), "Login::didLogin , iRtn=" + iRtn);
    		
    		closeProgress();
    		handleLoginResult( WebAPI.STATUS_CODE_CALL_API_ERROR );
    	}
    }
    
    /**
     * Sends a tab-separated LOGIN command built from GlobalVar to ProtocolManager, then finishes
     * on the UI thread; any exception from the send is swallowed, so finishing still happens.
     */
    private void closeMe( boolean bSendID2GameZone )
    {
		//Send Current ID to GameZone
    	String sMsg = String.format("CMD:LOGIN\tUSERID:%s\tPASSWD:%s\tUSERSERVERID:%s\tTOKEN:%s", GlobalVar.ID, GlobalVar.Password, GlobalVar.UserServerID, GlobalVar.Token);
        try
        {
        	ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
        }catch(Exception e)
        {
        }            
    	
    	this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Login.this.finish();
            }
         });   
    }
    
    /**
     * A second call finds mProgress null and does nothing; errors from dismiss are printed, not
     * thrown.
     */
    void closeProgress()
	{
		LogManager.Debug(getClass(), "Login::closeProgress");
		try
		{
			if( mProgress != null )
	        {
				mProgress.dismiss();
				mProgress = null;
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    
    //back key opens the system menu instead of leaving
	@Override
	public void onBackPressed() {
		LogManager.Debug(getClass(), "Login::onBackPressed()");
		openOptionsMenu();//popup system menu
	}
    
    /** {@inheritDoc} 
	 * If this method returns true, the menu will be shown; if it returns false, 
     * the menu will not be shown. 
     **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 0 is the value onOptionsItemSelected checks to exit.
    	menu.add(0,0, 0, this.getResources().getText(R.string.system_menu_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu( menu );
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 0:
			{				
				// Result code 99999 is returned to the calling activity before this one finishes.
				setResult(99999);
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Logs the status code to the web on the calling thread, then maps it with
     * WebAPI.getErrorCodeByStatus on the UI thread. SUCCESS closes the activity; ID_INVALID or
     * PASSWORD_INVALID focuses and selects that field and shows the description; any other result
     * focuses the ID field without selecting it and shows the description.
     */
    private void handleLoginResult(final int iStatusCode)
	{    
		WebAPI.getInstance().log2Web(Login.this.getApplicationContext(), "PHONE_Login", iStatusCode);
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebAPI.API_RESULT result = WebAPI.getErrorCodeByStatus(iStatusCode);
				
				if( result == WebAPI.API_RESULT.SUCCESS )
				{					
					//next
					closeMe(true);
					return;
				}
				
				if( result == WebAPI.API_RESULT.ID_INVALID )
				{					
					_txtID.setFocusable( true );
					_txtID.setFocusableInTouchMode( true );
					_txtID.requestFocus();
					_txtID.selectAll();
					_lblMsg.setText( WebAPI.getDescByErrorCode(iStatusCode, result, Login.this.getApplicationContext()) );
					return;
				}
				if( result == WebAPI.API_RESULT.PASSWORD_INVALID )
				{					
					_txtPassword.setFocusable( true );
					_txtPassword.setFocusableInTouchMode( true );
					_txtPassword.requestFocus();
					_txtPassword.selectAll();
					_lblMsg.setText( WebAPI.getDescByErrorCode(iStatusCode, result, Login.this.getApplicationContext()) );
					return;
				}
				
				//not handled cases, show unknown error messages
				LogManager.Debug(getClass(), "Login::handleLoginResult , not handled iStatusCode=" + iStatusCode);
				
				_txtID.setFocusable( true );
				_txtID.setFocusableInTouchMode( true );
				_txtID.requestFocus();
				_lblMsg.setText( WebAPI.getDescByErrorCode(iStatusCode, result, Login.this.getApplicationContext()) );
				return;
			}
		});
	}//end handleLoginResult()
    
    /**
     * Both targets start for a result with SINGLE_TOP; only the registration intent carries the
     * forget-password bundle flag, set to false.
     */
    private void openActivity(ActivityNum anCur) {
		_anCur = anCur;			
		if (anCur == ActivityNum.REGISTER) {
			Intent intent = new Intent(this, NewAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			Bundle bundle = new Bundle();
			bundle.putBoolean(Config.NAME_FORGET_PASSWORD_BUNDLE, false);
			intent.putExtras(bundle);
			startActivityForResult(intent, INTENT_REGISTER_CODE);
		} else {
			Intent intent = new Intent(this, ForgetPasswordNew.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, INTENT_FORGETPWD_CODE);
		}
	}//end openActivity()
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored. After a password reset, the credentials in
		// GlobalVar are shown and sent as a new login; after registration the activity closes at
		// once.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == INTENT_FORGETPWD_CODE) {
				_txtID.setText(GlobalVar.ID);
				_txtPassword.setText(GlobalVar.Password);
				didLogin(GlobalVar.ID, GlobalVar.Password, false);
			} else if (requestCode == INTENT_REGISTER_CODE) {
				closeMe(true);
			} else {
				LogManager.ErrorLog(getClass(), "unknown resuest code:" + requestCode);
			}
		}
	}//end onActivityResult()
    
    /**
     * Returns true only during auto-login when the status maps to something other than ID_INVALID
     * or PASSWORD_INVALID; a manual login always gives false.
     */
    private boolean isAutoLoginNeedCloseMe(int iStatusCode) {
    	boolean bRtn = false;
    	WebAPI.API_RESULT result = WebAPI.getErrorCodeByStatus(iStatusCode);
		if( _bAutoLogin )
		{
			if( result == WebAPI.API_RESULT.ID_INVALID || result == WebAPI.API_RESULT.PASSWORD_INVALID )
			{					
				bRtn = false;
			}
			else
			{
				bRtn = true;
			}
		}
		else
		{
			bRtn = false;
		}
		
		return bRtn;
    }
}//end class
