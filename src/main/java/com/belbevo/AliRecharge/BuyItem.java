/*
 * Runs a purchase or recharge screen that pays either through a mobile payment SDK
 * (MobileSecurePayer) or by sending a carrier SMS. onCreate reads the device IDs and picks the
 * path from the carrier lookup. It then parses a tab-separated KEY:value command from the intent
 * into fields and fills the labels. Network calls run on daemon Timer threads and report back
 * through runOnUiThread, _handlerAliPay or an SMS-sent receiver. Each payment ends in a server
 * notice or in status polling, then a dialog that calls closeMe to send a result command and
 * finish. The parsed fields, _sServerTradeID and the one _Progress dialog are shared by all these
 * threads.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyItem extends Activity {

	/**
	 * When true and the intent carries no command, onCreate parses the built-in sample command.
	 * The request tasks also replace _sDYID and _sTOKEN with values from getDyIDByLobbySignIn.
	 */
	boolean _bTest = false;
	/**
	 * When true, onCreate overwrites the IMSI and IMEI with fixed values before the carrier
	 * lookup, so the SMS path can run without a SIM.
	 */
	boolean _bTestPaySMS = false;
	/**
	 * When true, getSmsParam discards the real response body and parses a fixed JSON string in its
	 * place.
	 */
	boolean _bSMSReturnOK = false;
	/**
	 * When true, getZFBParam4Consume sends "0.01" as total_fee in both the signed request and the
	 * order string instead of _sTotalFee.
	 */
	boolean _bAliTestPrice = false;
	
	
	/**
	 * Status line that the confirm button clears on every click.
	 */
	TextView _lblMsg = null;
	/**
	 * The only progress dialog. It is shown from the UI thread and from timer threads, and
	 * closeProgress dismisses it and sets it to null. getZFBParam4Consume and getSmsParam do
	 * nothing while it is showing, which blocks a second request from a repeated tap.
	 */
	private ProgressDialog _Progress = null;

	/**
	 * Filled in onCreate from TelephonyManager. The IMSI prefix drives the carrier lookup and the
	 * denomination request, and getSmsParam sends both values.
	 */
	String _sIMSI = "";
	String _sIMEI = "";
	String _sMobileCompany = "";
	
	/**
	 * Chooses the path the confirm button takes at click time. onCreate sets it from the carrier
	 * lookup, and handlergetDenominationError may later switch it to true.
	 */
	boolean _bAliPay = false;
	
	/**
	 * _sDYID and _sTOKEN come from the command, or from getDyIDByLobbySignIn in test mode. They
	 * are signed into every server request.
	 */
	String _sDYID = "";
	/**
	 * Client-side trade ID taken from the command and echoed back in the BUY_ITEM_RMB_RESULT
	 * message.
	 */
	String _sTradeID = "";
	/**
	 * Fee string as received. It is sent as-is and matched textually against the operator's
	 * denomination list.
	 */
	String _sTotalFee = "";
	
	String _sItemID = ""; 
	String _sItemName = "";
	/**
	 * Product name sent by getSmsParam: "RMB_"+fee for a charge, "ITEM_"+item ID for a purchase.
	 * It is built when the ITEM_NAME cell is reached, so it uses whatever fee or item ID was
	 * parsed before that cell. With the sample command, ITEM_ID:1111 comes first, giving
	 * "ITEM_1111".
	 */
	String _sAPI_ItemName = "";
	String _sTV_ID = "";
	String _sGAMEID = "";
	String _sGAME_NAME = "";
	String _sPRICE = "";
	String _sQUANTITY = "";
	String _sTOKEN = "";
	String _sGAME_SERVER_URL = "";
	String _sUserID = "";
	
	/**
	 * Amount reported as PRICE in the CHARGE_RESULT message that closeMe sends on success.
	 */
	String _sCHARGE_DY_MONEY = "";
	
	/**
	 * Trade number assigned by the server: out_trade_no on the payment SDK path, tradeid on the
	 * SMS path. lobbyNoticeToCallBack and checkIsChargeSuccess sign it into their requests, and a
	 * successful purchase result includes it.
	 */
	String _sServerTradeID = "";
	
	/**
	 * True for a CHARGE_FROM_ME command. It selects the back-button text, actiontype 1 versus 2,
	 * status polling versus the lobby notice after an SMS, and which result message closeMe sends.
	 */
	boolean _bFromCharge = false;
	
	/**
	 * Polling state for checkIsChargeSuccess. The counter is touched only by the timer thread
	 * after it is reset on the caller's thread.
	 */
	Timer timerCheckRecharge = null;
	int _iCurCheckRecharge = 0 ;
	/**
	 * The first poll runs 3000 ms after start and the next ones every TIME_CHECK_RECHARGE ms.
	 * Ticks 1 to 30 query the server, and tick 31 (at 3000 + 30*7000 = 213000 ms) cancels the
	 * timer and reports the timeout.
	 */
	int MAX_CHECK_RECHARGE = 30 ;
	int TIME_CHECK_RECHARGE = 7000 ;
	
    /**
     * Created on the UI thread, so its messages run there. MobileSecurePayer posts its result here
     * with what = 1.
     */
    private Handler _handlerAliPay = null ;
	
	
	/**
	 * Listens for the SENT_SMS_ACTION broadcast of the last SMS. It is null whenever it is not
	 * registered.
	 */
	BroadcastReceiver _sentReceiver = null;
	

    /**
     * Dismisses the dialog before the window goes, unregisters a pending SMS receiver, and drops
     * queued payment results so no callback reaches the destroyed activity.
     */
    @Override
    protected void onDestroy() {
    	closeProgress();
		LogManager.Debug(this.getClass(), "BuyItem::onDestroy");		
		super.onDestroy();
		unRegisterSMSReceiver();
        if ( _handlerAliPay != null )
        	_handlerAliPay.removeCallbacksAndMessages(null);
        Window w = this.getWindow();
        Tool.unbindWindowDrawables(w);
        System.gc();        
    }
    
	/**
	 * Back always ends the screen as a failure or cancel via closeMe(false).
	 */
	@Override
	public void onBackPressed() {
		LogManager.Debug(this.getClass(), "BuyItem::onBackPressed()");	
		closeMe(false) ;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.buy_item);
        
		// getSubscriberId and getDeviceId return null when the value is unavailable, for example
		// with no SIM.
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		_sIMSI = telManager.getSubscriberId();
		_sIMEI = telManager.getDeviceId();
		LogManager.FrameworkLog(this.getClass(), "_sIMSI="+_sIMSI+",_sIMEI="+_sIMEI);
		
		if ( _bTestPaySMS ){
			_sIMSI="460000000000000";
			_sIMEI="A0000000000000";
		}
		
		_sMobileCompany = Tool.getMobileCompany(_sIMSI);
		
		// An empty carrier name selects the payment SDK path. A known carrier starts on the SMS
		// path, pending the denomination check below.
		if ( _sMobileCompany.length() <= 0 )
			_bAliPay = true ;
		else
			_bAliPay = false ;
		
		// The command string in the Config.NAME_MSG_NOTIFY_BUNDLE extra is parsed before
		// setupControls, because the labels and buttons read the parsed fields.
		boolean bHasCommand = false;
		Intent intent = getIntent();
		if ( intent != null ){
			Bundle bundle = intent.getExtras();			
			if ( bundle != null ){
				String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
				if ( sCmd != null ){
					bHasCommand = true;
					parseCommand(sCmd);
				}
			}
		}
		
		if ( bHasCommand == false ){
			if ( _bTest == true ){
				// Same format the caller sends: a command tag, then KEY:value cells separated by
				// tabs.
				String TEST_DATA = "CMD:BUY_ITEM_RMB\t"+
						"TV_ID:1234\t"+
						"GAME_ID:A00000125\t"+
						"GAME_NAME:WaveRider\t"+
						"TRADE_ID:20131440123\t"+
						"TOTAL_FEE:1\t"+
						"ITEM_ID:1111\t"+
						"ITEM_NAME:\u65e0\u654c\u9053\u5177\t"+
						"PRICE:1\t"+
						"QUANTITY:1";						
				parseCommand(TEST_DATA);
			}			
		}
		
		// setupControls reads _bFromCharge, _bAliPay and the parsed fields, so it must follow
		// parsing.
		setupControls();
        
		// The handler must exist before any pay call, since MobileSecurePayer is handed
		// _handlerAliPay.
		setAliPayHandler();
		
		// Only the SMS path is checked against the operator's supported amounts. A failed check
		// falls back to the payment SDK path.
		if ( _bAliPay == false ){
			getOperatorsDenomination();
		}
	}
	
	/**
	 * Builds the handler once. Its what = 1 branch parses the SDK result string, checks the
	 * signature, and on status "9000" continues to lobbyNoticeToCallBack; any other status shows a
	 * failure dialog.
	 */
	private void setAliPayHandler(){
		if ( _handlerAliPay == null ){
			_handlerAliPay = new Handler(){
				@Override
				public void handleMessage(Message msg) 
				{
					try {
						// The progress dialog is closed first, so every result, good or bad, ends
						// the spinner.
						closeProgress();
						String strRet = (String) msg.obj;
						LogManager.Debug(this.getClass(), strRet) ;
						switch (msg.what) {
							case 1: 
	                        {
	                        	try
	                        	{
		                            // Extract the status code between "resultStatus={" and "};memo="
		                            String tradeStatus = "resultStatus={";
		                            // Skips past "resultStatus={" (14 characters) and cuts up to
		                            // "};memo=". For "resultStatus={9000};memo={}" the start is
		                            // 0+14 = 14, giving "9000". If either marker is missing,
		                            // substring throws and the inner catch only logs.
		                            int imemoStart = strRet.indexOf("resultStatus=");	                                                
		                            imemoStart += tradeStatus.length();                           
		                            int imemoEnd = strRet.indexOf("};memo=");                           
		                            tradeStatus = strRet.substring(imemoStart, imemoEnd);
		                            

		                            // checkSign returning 1 means the signature in the result did
		                            // not verify. The dialog is shown and break leaves the switch
		                            // without going on to the status check.
		                            ResultChecker resultChecker = new ResultChecker(strRet);
		        					int retVal = resultChecker.checkSign();
		        					
		        					if (retVal == 1) {	        						    
		        						BaseHelper.showDialog(BuyItem.this,
		        								getString(R.string.recharge_hint),
		        								getResources().getString(R.string.check_sign_failed),
		        								android.R.drawable.ic_dialog_alert);
		        						break;
		        					}
		        					


                                    // Only "9000" counts as paid. Other codes are appended to the
                                    // failure text so the user sees them.
                                    if (tradeStatus.equals("9000"))  {
                                        lobbyNoticeToCallBack();
                                    }
                                    else {
                                        BaseHelper.showDialog(BuyItem.this, getString(R.string.recharge_hint),
		                                   getString(R.string.recharge_pay_failed) + tradeStatus,
		                                   R.drawable.infoicon);
                                    }               
	                        	}
                            	catch (Exception e) 
                            	{
									e.printStackTrace();
                            	}                                    	                                
                            	break;
	                        }               
						}
	
						// Reached for any what value, including those not handled above.
						super.handleMessage(msg);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
	}
	
	/**
	 * Finds, scales and fills the views, and wires the two buttons. Labels use string resources
	 * with a "%1" placeholder replaced by the parsed value.
	 */
	private void setupControls(){
		Button btnTitle = (Button)findViewById(R.id.btnBuyTitle);
		ImageView ivBuyBg = (ImageView)findViewById(R.id.ivBuyBg);
		TextView lblItemName = (TextView)findViewById(R.id.lblItemName);
		TextView lblTotalFee = (TextView)findViewById(R.id.lblTotalFee);
		TextView lblGameName = (TextView)findViewById(R.id.lblGameName);
		TextView lblGameProvider = (TextView)findViewById(R.id.lblGameProvider);
		TextView lblTel = (TextView)findViewById(R.id.lblTel);
		TextView lblDesc = (TextView)findViewById(R.id.lblDesc);
		_lblMsg = (TextView)findViewById(R.id.lblMsg);
		TextView lblUserID = (TextView)findViewById(R.id.lblUserID);
		Button btnSure = (Button)findViewById(R.id.btnSure);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		
		// In charge mode, back reads as cancel. closeMe(false) then sets RESULT_CANCELED without
		// sending a message.
		if ( _bFromCharge == true ){
			btnBack.setText(getString(R.string.cancel));
		}
		// On the SMS path the title stays empty until setMobileCompanyName fills it with the
		// carrier name after the denomination check.
		if ( _bAliPay == true ){
			btnTitle.setText(getString(R.string.buy_item_alipay));
            String sBuyDesc = getString(R.string.buy_item_desc_alipay);
			lblDesc.setText(sBuyDesc);
		}
		else
			btnTitle.setText("");
		
		// The user-ID line is hidden when the command carried no USER_ID. The two modes use
		// different templates, and purchase mode allows wrapping.
		if ( _sUserID != null && _sUserID.length() > 0 ){
			if ( _bFromCharge == true ){
				String sUserIDDesc = getString(R.string.recharge_userid);
				sUserIDDesc = sUserIDDesc.replace("%1", _sUserID);
				lblUserID.setText(sUserIDDesc);
			}
			else{
				String sUserIDDesc = getString(R.string.buy_item_userid) ;
				sUserIDDesc = sUserIDDesc.replace("%1", _sUserID);
				lblUserID.setSingleLine(false);
				lblUserID.setText(sUserIDDesc);
			}

		}
		else
			lblUserID.setVisibility(View.GONE) ;


		// Scales every view to the screen; the background image is scaled on both axes.
		Tool.ScaleView(this, btnTitle);
		Tool.ScaleViewXY(this, ivBuyBg);
		Tool.ScaleView(this, lblItemName);
		Tool.ScaleView(this, lblTotalFee);
		Tool.ScaleView(this, lblGameName);
		Tool.ScaleView(this, lblGameProvider);
		Tool.ScaleView(this, lblTel);
		Tool.ScaleView(this, lblDesc);
		Tool.ScaleView(this, lblUserID);
		Tool.ScaleView(this, _lblMsg);
		Tool.ScaleView(this, btnSure);	
		Tool.ScaleView(this, btnBack);
		
		// An absent ITEM_NAME, TOTAL_FEE or GAME_NAME cell leaves "" in the label.
		String sItemName = getString(R.string.buy_item_name);		
		sItemName = sItemName.replace("%1", _sItemName);
		lblItemName.setText(sItemName);
		
		String sTotalFee = getString(R.string.buy_item_totalfee);
		sTotalFee = sTotalFee.replace("%1", _sTotalFee);
		lblTotalFee.setText(sTotalFee);
		
		String sGameName = getString(R.string.buy_item_gamename);
		sGameName = sGameName.replace("%1", _sGAME_NAME);
		lblGameName.setText(sGameName);
			
		// _bAliPay is read at click time, so a fallback made after the denomination check applies
		// to the next click.
		btnSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if ( _lblMsg != null )
					_lblMsg.setText("");
				
				if ( _bAliPay ){
					getZFBParam4Consume();
				}
				else{
					getSmsParam();
				}
			}
		});
		
		// Same outcome as the hardware back key.
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				closeMe(false);
			}			
		});
	}
	/**
	 * Dispatches on the command prefix, tab included. Null or empty input does nothing. Any other
	 * prefix is only logged, so the fields keep their "" defaults and the screen shows empty
	 * values.
	 */
	private void parseCommand(String sCmd){
		if ( sCmd != null && sCmd.length() > 0 ){
					
			LogManager.Debug(this.getClass(), "BuyItem::parseCommand , sCmd="+sCmd);
			String COMMAND_TAG = "CMD:BUY_ITEM_RMB\t";
			String COMMAND_TAG_CHARGE="CMD:CHARGE_FROM_ME\t";
			
			if ( sCmd.startsWith(COMMAND_TAG) == true ){
				parseBUY_ITEM_RMB(sCmd);
			}
			else if ( sCmd.startsWith(COMMAND_TAG_CHARGE) == true ){
				parseCHARGE_FROM_ME(sCmd);
			}
			else{
				LogManager.ErrorLog(this.getClass(), "BuyItem::parseCommand , command not startsWith "+COMMAND_TAG);
			}
		}
	}
	
	/**
	 * Marks charge mode and reads its cells. The CMD cell itself is split in too, but it matches
	 * no tag. Unknown cells are ignored, and a repeated tag overwrites the earlier value.
	 */
	private void parseCHARGE_FROM_ME(String sCmd){
		_bFromCharge = true;
		// A limit of -1 keeps trailing empty cells, so "TOKEN:" with no value still sets the field
		// to "".
		String[] sAryCell = sCmd.split("\t",-1);
		if ( sAryCell.length > 0 ){
			String TAG_DYID="DYID:";
			String TAG_TOKEN="TOKEN:";
			String TAG_TOTAL_FEE="TOTAL_FEE:";
			String TAG_ITEM_NAME="ITEM_NAME:";
			String TAG_USER_ID="USER_ID:";
			String TAG_TRADE_ID="TRADE_ID:";
			String TAG_CHARGE_DY_MONEY="CHARGE_DY_MONEY:";
			for(int i=0;i < sAryCell.length ;i++){
				if ( sAryCell[i].startsWith(TAG_DYID) == true )
					_sDYID=sAryCell[i].substring(TAG_DYID.length());
				else if ( sAryCell[i].startsWith(TAG_TOKEN) == true )
					_sTOKEN = sAryCell[i].substring(TAG_TOKEN.length());
				else if ( sAryCell[i].startsWith(TAG_TOTAL_FEE) == true )
					_sTotalFee = sAryCell[i].substring(TAG_TOTAL_FEE.length());
				else if ( sAryCell[i].startsWith(TAG_ITEM_NAME) == true ){
					// _sAPI_ItemName uses the fee already parsed at this point. If TOTAL_FEE comes
					// after ITEM_NAME in the command, the name is just "RMB_".
					_sItemName = sAryCell[i].substring(TAG_ITEM_NAME.length());
					_sAPI_ItemName = "RMB_"+_sTotalFee;
				}
				else if (sAryCell[i].startsWith(TAG_USER_ID) == true )
					_sUserID = sAryCell[i].substring(TAG_USER_ID.length());
				else if (sAryCell[i].startsWith(TAG_TRADE_ID) == true )
					_sTradeID = sAryCell[i].substring(TAG_TRADE_ID.length());
				else if (sAryCell[i].startsWith(TAG_CHARGE_DY_MONEY) == true )
					_sCHARGE_DY_MONEY = sAryCell[i].substring(TAG_CHARGE_DY_MONEY.length());
			}
		}
	}
	
	/**
	 * Marks purchase mode and reads its cells after removing the command prefix. Unknown cells are
	 * ignored, and a later duplicate tag wins.
	 */
	private void parseBUY_ITEM_RMB(String sCmd){
		_bFromCharge = false;
		// The prefix was checked in parseCommand, so this substring cannot run past the string's
		// end.
		String sCmdData = sCmd.substring("CMD:BUY_ITEM_RMB\t".length());
		String[] sAryCell = sCmdData.split("\t",-1);
		if ( sAryCell.length > 0 ){
			String TAG_TRADE_ID="TRADE_ID:";
			String TAG_TOTAL_FEE="TOTAL_FEE:";
			String TAG_ITEM_ID="ITEM_ID:";
			String TAG_ITEM_NAME="ITEM_NAME:";
			String TAG_TV_ID="TV_ID:";
			String TAG_GAME_ID="GAME_ID:";
			String TAG_GAME_NAME="GAME_NAME:";
			String TAG_PRICE="PRICE:";
			String TAG_QUANTITY="QUANTITY:";
			String TAG_GAME_SERVER_URL="GAME_SERVER_URL:";
			String TAG_USER_ID="USER_ID:";
			String TAG_DYID = "DYID:";
			String TAG_TOKEN = "TOKEN:";
			// Tags are tested in order with startsWith, and no tag here is a prefix of another, so
			// each cell matches at most one field.
			for(int i=0;i < sAryCell.length  ;i++){
				if ( sAryCell[i].startsWith(TAG_TRADE_ID) == true )
					_sTradeID = sAryCell[i].substring(TAG_TRADE_ID.length());
				else if ( sAryCell[i].startsWith(TAG_TOTAL_FEE) == true )
					_sTotalFee = sAryCell[i].substring(TAG_TOTAL_FEE.length());
				else if ( sAryCell[i].startsWith(TAG_ITEM_ID) == true ){
					_sItemID = sAryCell[i].substring(TAG_ITEM_ID.length());
				}
				else if ( sAryCell[i].startsWith(TAG_ITEM_NAME) == true ){
					_sItemName = sAryCell[i].substring(TAG_ITEM_NAME.length());
					// Uses the ITEM_ID parsed so far, so ITEM_ID must come before ITEM_NAME for a
					// full name.
					_sAPI_ItemName = "ITEM_"+_sItemID;
				}
				else if ( sAryCell[i].startsWith(TAG_TV_ID) == true )
					_sTV_ID = sAryCell[i].substring(TAG_TV_ID.length());
				else if ( sAryCell[i].startsWith(TAG_GAME_ID) == true )
					_sGAMEID = sAryCell[i].substring(TAG_GAME_ID.length());			
				else if ( sAryCell[i].startsWith(TAG_GAME_NAME) == true )
					_sGAME_NAME = sAryCell[i].substring(TAG_GAME_NAME.length());
				else if ( sAryCell[i].startsWith(TAG_PRICE) == true )
					_sPRICE = sAryCell[i].substring(TAG_PRICE.length());
				else if ( sAryCell[i].startsWith(TAG_QUANTITY) == true )
					_sQUANTITY = sAryCell[i].substring(TAG_QUANTITY.length());
				else if ( sAryCell[i].startsWith(TAG_GAME_SERVER_URL) == true )
					_sGAME_SERVER_URL = sAryCell[i].substring(TAG_GAME_SERVER_URL.length());
				else if (sAryCell[i].startsWith(TAG_USER_ID) == true )
					_sUserID = sAryCell[i].substring(TAG_USER_ID.length());
				else if (sAryCell[i].startsWith(TAG_DYID) == true )
					_sDYID = sAryCell[i].substring(TAG_DYID.length());
				else if (sAryCell[i].startsWith(TAG_TOKEN) == true )
					_sTOKEN = sAryCell[i].substring(TAG_TOKEN.length());
			}
		}
	}
	
	/**
	 * Payment SDK path. It fetches signed order parameters from the web API on a timer thread,
	 * builds the order string, and hands it to handleAliPayOrder. Any failure ends in
	 * handlerServerAPIError with a code.
	 */
	private void getZFBParam4Consume(){
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		// With the secure-pay component missing, the click is only logged and no request is made.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if ( isMobile_spExist == false ){
			LogManager.ErrorLog(this.getClass(), "BuyItem::getZFBParam4Consume , isMobile_spExist == false --> skip");
		}
		else{
			if ( _Progress != null && _Progress.isShowing() == true )
				LogManager.Debug(Recharge.class, "BuyItem::getZFBParam4Consume, _Progress is Showing");				
			else{
				_Progress = BaseHelper.showProgress(this,null,getString(R.string.recharge_initing),false,true);
				// A daemon Timer runs the network work off the UI thread. The task starts after 10
				// ms.
				Timer timer = new Timer("getZFBParam4ConsumeTimer",true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
						String sDYID = _sDYID;
						// In test mode a login call supplies the DYID and sets _sTOKEN as a side
						// effect, before the token is read below.
						if ( _bTest ){
							sDYID = getDyIDByLobbySignIn();
							_sDYID = sDYID;
						}
						String sGameID = Tool.convert2IntGameID(_sGAMEID);
						String sToken = _sTOKEN;
						String sItemID = _sItemID;
						// Subject and body are URL-encoded once and inserted without encodeValue.
						// The signature hashes these encoded forms.
						String sSubject = Tool.encodeURL(_sItemName);
						String sBody = Tool.encodeURL(_sItemName);
						String sNotifyURL = _sGAME_SERVER_URL;
						String sTotalFee = _sTotalFee;
						if ( _bAliTestPrice )
							sTotalFee = "0.01";
						// The MD5 sign covers dyid, gameid, token, itemid, subject, body,
						// total_fee and the shared key, in that order; notifyurl is sent but not
						// signed.
						String sData = String.format("dyid=%s&gameid=%s&token=%s&itemid=%s&subject=%s&body=%s&notifyurl=%s&total_fee=%s&sign=%s",
								Tool.encodeValue(sDYID)
								,Tool.encodeValue(sGameID)
								,Tool.encodeValue(sToken)
								,Tool.encodeValue(sItemID)
								,sSubject
								,sBody
								,Tool.encodeValue(sNotifyURL)
								,Tool.encodeValue(sTotalFee)
								,Tool.encodeValue(Tool.md5(sDYID+sGameID+sToken+sItemID+sSubject+sBody+sTotalFee+MD5_SIGN_KEY))
								);
						String sURL = Config.ROOT_NEW_API_URL+Config.URL_GET_ZFBPARAM4_CONSUME+sData;
						LogManager.Debug(this.getClass(), "sURL="+sURL);
						HttpGet clsHttpGet=new HttpGet();
						String sContent="";
						
						try{
							HttpClient client=new DefaultHttpClient();
							HttpParams httpParams = client.getParams();
							// 20 s limits for connecting and for each read.
							HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
							HttpConnectionParams.setSoTimeout(httpParams, 20000);
							clsHttpGet.setURI(new URI(sURL));
							HttpResponse response=client.execute(clsHttpGet);
							// A missing status line, a non-200 status or an empty entity each has
							// its own code. Every thrown exception, timeouts included, is reported
							// as API_TIMEOUT.
							if ( response.getStatusLine()==null ){
								handlerServerAPIError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_IS_NULL);
								return;
							}
							else if ( response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK ){
								handlerServerAPIError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_ERROR);
								return;
							}
							HttpEntity he = response.getEntity();
							if (he==null){
								handlerServerAPIError(STATUS_CODE_TO_SHOW.RESPONSE_IS_NULL);
								return;
							}
							sContent = EntityUtils.toString(he);
						}catch (Exception e) {
							e.printStackTrace();
							handlerServerAPIError(STATUS_CODE_TO_SHOW.API_TIMEOUT);
							return;
						}
						
						// The body must be JSON with "status" equal to 100. Any other status is
						// shown as the error code, and a missing field makes getString throw into
						// the inner catch.
						int iRtnCode = 200 ;
						JSONObject obj;
						String sSign = "";
						String sNotify_url = "";
						String sPartner = "";
						String sOut_trade_no = "";
						String sSeller = "";
						try {
							obj = new JSONObject(sContent);
							LogManager.Debug(this.getClass(), "sContent="+sContent);
							try{
								iRtnCode = Integer.parseInt(obj.getString("status"));
								if ( iRtnCode != 100 ){
									handlerServerAPIError(iRtnCode);
									return;
								}
								sSign = obj.getString("sign");
								sNotify_url = obj.getString("notify_url");
								sPartner = obj.getString("partner");
								sOut_trade_no = obj.getString("out_trade_no");
								// Saved for lobbyNoticeToCallBack after the SDK reports success.
								_sServerTradeID = sOut_trade_no;
								sSeller = obj.getString("seller");
							}
							catch(Exception e){
								handlerServerAPIError(STATUS_CODE_TO_SHOW.GET_ZFB_PARAM_JSON_STATUS_EXCEPTION);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handlerServerAPIError(STATUS_CODE_TO_SHOW.GET_ZFB_PARAM_JSON_EXCEPTION);
							return;
						}
						
						// The order string is key="value" pairs joined by "&", ending with the
						// server-supplied sign and sign_type RSA. total_fee uses the same value
						// that was signed in the request.
						String strOrderInfo = "partner=\""+sPartner+"\"";
						strOrderInfo += "&";
						strOrderInfo += "seller=\""+sSeller+"\"";
						strOrderInfo += "&";
						strOrderInfo += "out_trade_no=\""+sOut_trade_no+"\"";
						strOrderInfo += "&";
						strOrderInfo += "subject=\""+sSubject+"\"";
						strOrderInfo += "&";
						strOrderInfo += "body=\""+sBody+"\"";
						strOrderInfo += "&";
						strOrderInfo += "total_fee=\""+sTotalFee+"\"";
						strOrderInfo += "&";
						strOrderInfo += "notify_url=\""+sNotify_url+"\"";
						strOrderInfo += "&sign=\""+sSign+"\"";
						strOrderInfo += "&sign_type=\"RSA\"";
						handleAliPayOrder(strOrderInfo);
					}
				};
				// The progress dialog stays up until handleAliPayOrder or an error handler closes
				// it.
				timer.schedule(task, 10 );
			}
		}
	}
	
	
	/**
	 * Posts the SDK call to the UI thread. MobileSecurePayer gets _handlerAliPay and what = 1, so
	 * its result arrives in the handler built by setAliPayHandler.
	 */
	private void handleAliPayOrder(String sInfo){
		final String sPrivOrder = sInfo ;
		Runnable payRunnable = new Runnable() {
			public void run() {
				try
				{
					closeProgress();
					MobileSecurePayer msp = new MobileSecurePayer();
					// A false return is only logged; the user gets no dialog for it.
					boolean bRet = msp.pay(sPrivOrder, _handlerAliPay, 1, BuyItem.this);
					if ( bRet == false )
						LogManager.ErrorLog(getClass(), "BuyItem::handleAliPayOrder , bRet == false , return");
				}
				catch(Exception ex)
				{
					// An exception here only shows a short toast, and the screen stays open.
					Toast.makeText(BuyItem.this, R.string.recharge_alipay_callpay_error, Toast.LENGTH_SHORT).show();
					return;						
				}				
			}
		};
		runOnUiThread(payRunnable);		
	}
	
	/**
	 * SMS path. It asks the web API for a short code and message text, then sends the SMS. The
	 * outcome arrives later through _sentReceiver, not from this method.
	 */
	private void getSmsParam(){
		if ( _Progress != null && _Progress.isShowing() == true )
			LogManager.Debug(Recharge.class, "BuyItem::getSmsParam, _Progress is Showing");				
		else{
			_Progress = BaseHelper.showProgress(this,null,getString(R.string.recharge_initing),false,true);
			// Daemon timer thread; the task starts after 1 ms.
			Timer timer = new Timer("getSmsParamTimer",true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
					String sDYID = _sDYID;
					if ( _bTest ){
						sDYID = getDyIDByLobbySignIn();
						_sDYID = sDYID;
					}
					String sGameID = Tool.convert2IntGameID(_sGAMEID);
					String sToken = _sTOKEN;
					String sItemID = _sItemID;
					LogManager.Debug(this.getClass(), "_sAPI_ItemName="+_sAPI_ItemName);
					String sItemName = Tool.encodeURL(_sAPI_ItemName);
					String sTotalFee = _sTotalFee;
					String sIMSI = _sIMSI;
					String sIMEI = _sIMEI;
					String sPhoneType = "android";
					// actiontype tells the server the kind of request: "1" for a charge, "2" for
					// an item purchase.
					String sActionType = "2";
					if ( _bFromCharge )
						sActionType = "1";
					String sNotifyURL = _sGAME_SERVER_URL;
					// The sign covers dyid, token, the encoded product name, amount, IMSI, IMEI,
					// phone type, action type and the key. gameid, itemid and notifyurl are sent
					// unsigned.
					String sData = String.format("dyid=%s&gameid=%s&token=%s&itemid=%s&productname=%s&amount=%s&notifyurl=%s&imsi=%s&imei=%s&phonetype=%s&actiontype=%s&sign=%s",
							Tool.encodeValue(sDYID)
							,Tool.encodeValue(sGameID)
							,Tool.encodeValue(sToken)
							,Tool.encodeValue(sItemID)
							,sItemName
							,Tool.encodeValue(sTotalFee)
							,Tool.encodeValue(sNotifyURL)
							,Tool.encodeValue(sIMSI)
							,Tool.encodeValue(sIMEI)
							,Tool.encodeValue(sPhoneType)
							,Tool.encodeValue(sActionType)
							,Tool.encodeValue(Tool.md5(sDYID+sToken+sItemName+sTotalFee+sIMSI+sIMEI+sPhoneType+sActionType+MD5_SIGN_KEY))
							);
					String sURL = Config.ROOT_NEW_API_URL+Config.URL_GET_SMS_PARAM+sData;
					LogManager.Debug(this.getClass(), "sURL="+sURL);
					HttpGet clsHttpGet=new HttpGet();
					String sContent="";
					
					try{
						HttpClient client=new DefaultHttpClient();
						HttpParams httpParams = client.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
						HttpConnectionParams.setSoTimeout(httpParams, 20000);
						clsHttpGet.setURI(new URI(sURL));
						// Sets a Content-Type header on the GET.
						clsHttpGet.setHeader("Content-Type", "text/xml; charset=UTF-8");
						HttpResponse response=client.execute(clsHttpGet);
						if ( response.getStatusLine()==null ){
							handlegetSmsParamError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_IS_NULL);
							return;
						}
						else if ( response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK ){
							handlegetSmsParamError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_ERROR);
							return;
						}
						HttpEntity he = response.getEntity();
						if (he==null){
							handlegetSmsParamError(STATUS_CODE_TO_SHOW.RESPONSE_IS_NULL);
							return;
						}
						sContent = EntityUtils.toString(he);
					}catch (Exception e) {
						e.printStackTrace();
						handlegetSmsParamError(STATUS_CODE_TO_SHOW.GET_SMS_PARAM_EXCEPTION);
						return;
					}
					
					// Test override applied after the real request, so the network call still has
					// to succeed first.
					if ( _bSMSReturnOK ){
						sContent = "{\"status\":\"100\",\"dyid\":106,\"tradeid\":\"1065842dddd\",\"SendNumber\":\"1065842412\",\"SendContent\":\"YP#2227FB#1131#5K#6P7VX#1L2Q4#S7#SUELGP#13U48A4S#9EE26FC76401EB5E##4a01744122409\"}";
					}
					
					int iRtnCode = 200 ;
					JSONObject obj;
					String sPhoneNumber = "";
					String sMessageContent = "";
					try {
						obj = new JSONObject(sContent);
						LogManager.Debug(this.getClass(), "sContent="+sContent);
						try{
							// Status must be 100. Then SendNumber, SendContent and tradeid are all
							// required, and an empty number or content gets its own error code.
							iRtnCode = Integer.parseInt(obj.getString("status"));
							if ( iRtnCode != 100 ){
								handlegetSmsParamError(iRtnCode);
								return;
							}
							sPhoneNumber = obj.getString("SendNumber");
							sMessageContent = obj.getString("SendContent");
							_sServerTradeID = obj.getString("tradeid");
							if ( sPhoneNumber == null || sPhoneNumber.length() <= 0 ){
								LogManager.ErrorLog(this.getClass(), "BuyItem::getSmsParam , status=100 but sPhoneNumber is empty");
								handlegetSmsParamError(STATUS_CODE_TO_SHOW.GET_SMS_PARAM_PHONE_NUM_EMPTY);
								return;
							}
							if ( sMessageContent == null || sMessageContent.length() <= 0 ){
								LogManager.ErrorLog(this.getClass(), "BuyItem::getSmsParam , status=100 but sMessageContent is empty");
								handlegetSmsParamError(STATUS_CODE_TO_SHOW.GET_SMS_PARAM_CONTENT_EMPTY);
								return;
							}
						}
						catch(Exception e){
							handlegetSmsParamError(STATUS_CODE_TO_SHOW.GET_SMS_PARAM_JSON_STATUS_EXCEPTION);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handlegetSmsParamError(STATUS_CODE_TO_SHOW.GET_SMS_PARAM_JSON_EXCEPTION);
						return;
					}
					
					// The request spinner is closed here, and sendSMS opens a new "paying" spinner
					// on the UI thread.
					closeProgress();
					// sendSMS returns false only for a number shorter than 3 characters or empty
					// content. Failures in sending itself are reported by the receiver.
					if ( sendSMS(sPhoneNumber, sMessageContent) == false ){
						handlegetSmsParamError(STATUS_CODE_TO_SHOW.SEND_SMS_ERROR);
					}
				}
			};
			timer.schedule(task, 1 );
		}
	}
	
	/**
	 * Sends the result back through ProtocolManager and always finishes. In charge mode, only
	 * success sends a message (STATUS:0 with the charge amount); cancel just sets RESULT_CANCELED.
	 */
	private void closeMe(boolean bSuccess2Buy){
		if ( _bFromCharge ){
			if ( bSuccess2Buy ){
				// For example, with _sCHARGE_DY_MONEY "100" this sends
				// "CMD:CHARGE_RESULT\tSTATUS:0\tPRICE:100".
				String sMsg = String.format("CMD:CHARGE_RESULT\tSTATUS:0\tPRICE:%s", _sCHARGE_DY_MONEY);
				try {
					ProtocolManager.singleton().sendMsgNotify(this.getApplicationContext(), sMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK);
			}
			else{
				setResult(RESULT_CANCELED);
			}
		}
		else{
			String sMsg;
			// In purchase mode both outcomes send a message. Success carries the server trade ID
			// and the item fields, and failure carries only STATUS:-1 and the client trade ID.
			if ( bSuccess2Buy ){
				sMsg = "CMD:BUY_ITEM_RMB_RESULT"+
						"\tSTATUS:0"+
						"\tTRADE_ID:"+_sTradeID+
						"\tSERVER_TRADE_ID:"+_sServerTradeID+
						"\tTOTAL_FEE:"+_sTotalFee+
						"\tITEM_ID:"+_sItemID+
						"\tITEM_NAME:"+_sItemName+
						"\tQUANTITY:"+_sQUANTITY;
			}
			else{	
				// With the sample command, failure sends
				// "CMD:BUY_ITEM_RMB_RESULT\tSTATUS:-1\tTRADE_ID:20131440123".
				sMsg = "CMD:BUY_ITEM_RMB_RESULT"+
						"\tSTATUS:"+(-1)+
						"\tTRADE_ID:"+_sTradeID;
			}				
			try {
				LogManager.Debug(this.getClass(), "BuyItem, Send Command:"+sMsg);
				ProtocolManager.singleton().sendMsgNotify(this.getApplicationContext(), sMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs even when sending the message threw, so the screen always closes.
		finish();
	}
	
	/**
	 * Asks the server which amounts the SIM's operator supports. It stays on the SMS path only if
	 * the reply echoes the IMSI prefix and lists _sTotalFee; every other outcome calls
	 * handlergetDenominationError, which switches to the payment SDK path.
	 */
	private void getOperatorsDenomination(){
		// Without an IMSI of at least five characters no request is made, and the SMS path stays
		// selected.
		if ( _sIMSI == null )
			return ;
		if ( _sIMSI.length() < 5 )
			return ;
		
		// This spinner also prevents a confirm click from starting a second request while the
		// check runs.
		_Progress = BaseHelper.showProgress(this,null,getString(R.string.recharge_initing),false,true);
		Timer timer = new Timer("getOperatorsDenominationTimer",true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;	
				

				// The first five IMSI digits are the country code plus a two-digit network code,
				// which is enough to identify the operator.
				String sPreIMSI = _sIMSI.substring(0,5);
				String sData = String.format("imsi=%s&sign=%s", 
						Tool.encodeValue(sPreIMSI)                                                    
						,Tool.encodeValue(Tool.md5(sPreIMSI+MD5_SIGN_KEY))
						);						
				String sURL = Config.ROOT_NEW_API_URL+Config.URL_GET_OPERATOR_DENOMINATION+sData;
				LogManager.Debug(this.getClass(), "sURL="+sURL);
				HttpGet clsHttpGet=new HttpGet();
				String sContent="";
				
				try{					
					HttpClient client=new DefaultHttpClient();
					HttpParams httpParams = client.getParams(); 
					org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
					org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 20000); 
					clsHttpGet.setURI(new URI(sURL));
					org.apache.http.HttpResponse response=client.execute(clsHttpGet);
					if ( response.getStatusLine()==null ){
						handlergetDenominationError();
						return;
					}
					else if ( response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK ){
						handlergetDenominationError();
						return;
					}
					HttpEntity he = response.getEntity();
					if (he==null){
						handlergetDenominationError();
						return;
					}
					sContent = EntityUtils.toString(he);
				}catch (Exception e) {
					e.printStackTrace();							
					handlergetDenominationError();
					return;
				}
				
				int iRtnCode = 200 ;
				JSONObject obj;
				String sRtnIMSI = "" ;
				String sDenomination = "" ;
				try {
					// On status 100 both "imsi" and "denomination" must be present. Any other
					// status, or a missing field, falls back to the payment SDK path.
					obj = new JSONObject(sContent);
					try{
						iRtnCode = Integer.parseInt(obj.getString("status"));
						if ( iRtnCode == 100 ){
							sRtnIMSI = obj.getString("imsi");
							sDenomination = obj.getString("denomination");
							LogManager.Debug(this.getClass(), "sRtnIMSI="+sRtnIMSI+",sDenomination="+sDenomination);
						}
						else{
							handlergetDenominationError();
							return;
						}
					}
					catch(Exception e){
						handlergetDenominationError();
						return;
					}							
				} catch (JSONException e) {
					e.printStackTrace();
					handlergetDenominationError();
					return;
				}
				
				closeProgress();
				// The echoed prefix must match the one sent, ignoring case.
				if ( sRtnIMSI.equalsIgnoreCase(sPreIMSI) == false  ){
					handlergetDenominationError();
				}
				else{
					if ( sDenomination == null ){
						handlergetDenominationError();
					}
					else{
						// The fee must appear in the denomination list, or the SMS path is
						// dropped.
						if (  checkTotalFeeSupported(sDenomination) == false ){
							handlergetDenominationError();
						}
						else{
							// Confirms the SMS path and shows the carrier name and SMS wording.
							_bAliPay = false ;
							setMobileCompanyName();
						}
					}
				}
			}						
		};
		timer.schedule(task, 1 );
	}
	
	/**
	 * Called from the timer thread, so the view updates are posted to the UI thread. A null
	 * carrier name becomes "" so setText shows an empty title.
	 */
	private void setMobileCompanyName(){
		if ( _sMobileCompany == null )
			_sMobileCompany = "";
        runOnUiThread( new Runnable() {
        	@Override
        	public void run() {
        		Button btnTitle = (Button)findViewById(R.id.btnBuyTitle);
        		btnTitle.setText(_sMobileCompany);
        		
                TextView lblGameProvider = (TextView)findViewById(R.id.lblGameProvider);
                lblGameProvider.setText(R.string.buy_item_provider_gamezone);

        		TextView lblDesc = (TextView)findViewById(R.id.lblDesc);
            	String sBuyDesc = getString(R.string.buy_item_desc_sms);
        		lblDesc.setText(sBuyDesc);
            }
        });
	}
	
	/**
	 * Looks for an exact, case-insensitive text match of _sTotalFee in the comma-separated list.
	 * With "1,2,5,10", fee "5" matches but "5.00" does not. A null list or an empty fee gives
	 * false.
	 */
	private boolean checkTotalFeeSupported(String sDenomination){
		boolean bRtn = false ;
		if ( sDenomination == null || _sTotalFee == null || _sTotalFee.length() <= 0 )			
			return bRtn;
		
		String[] sAryPrice = sDenomination.split(",",-1);
		for(int i=0;i<sAryPrice.length;i++){
			if ( _sTotalFee.equalsIgnoreCase(sAryPrice[i]) ){
				bRtn = true;
				break;
			}
		}
		
		return bRtn;
	}
	
	/**
	 * Closes the spinner from the calling thread, then shows the web API error dialog with the
	 * code on the UI thread. The activity stays open for a retry.
	 */
	private void handlerServerAPIError(final int iErrorCode){
		closeProgress();
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		BaseHelper.showDialog(BuyItem.this,getString(R.string.recharge_hint),
								getString(R.string.recharge_call_webapi_error)+",errorcode="+iErrorCode,R.drawable.infoicon);
	            	}
	            }
    		);
	}
	
	/**
	 * Same dialog as handlerServerAPIError, used for the SMS-parameter request and SMS sending
	 * errors.
	 */
	private void handlegetSmsParamError(final int iErrorCode){
		closeProgress();
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		BaseHelper.showDialog(BuyItem.this,getString(R.string.recharge_hint),
								getString(R.string.recharge_call_webapi_error)+",errorcode="+iErrorCode,R.drawable.infoicon);
	            	}
	            }
    		);
	}
	
	/**
	 * Ends status polling. CEHCK_CHARGE_TIMEOUT shows the non-cancelable dialog whose button calls
	 * closeMe(true); any other code shows a plain dialog and leaves the screen open.
	 */
	private void handleGetSMSRechargeResultError(final int iErrorCode){
		closeProgress();
		runOnUiThread(
				new Runnable(){
					@Override
					public void run(){
						String sDesc = getString(R.string.buyitem_get_sms_recharge_result_failed)+",errorcode="+iErrorCode;
						if ( iErrorCode == STATUS_CODE_TO_SHOW.CEHCK_CHARGE_TIMEOUT ){
							showPayOKDialog(BuyItem.this,R.drawable.infoicon, R.string.buyitem_get_sms_recharge_result_timeout);
						}
						else{
							BaseHelper.showDialog(BuyItem.this,getString(R.string.recharge_hint),sDesc,R.drawable.infoicon);
						}
					}					
				}
				);
	}
	
	/**
	 * Switches to the payment SDK path on the UI thread. The flag is written there, so the next
	 * confirm click sees it.
	 */
	private void handlergetDenominationError(){
		closeProgress();
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		// Only the title is changed. The description label keeps the text set in
	            		// setupControls.
	            		_bAliPay = true ;
	            		Button btnTitle = (Button)findViewById(R.id.btnBuyTitle);
	            		btnTitle.setText(getString(R.string.buy_item_alipay));
		            }
	            }
				);
	}

	/**
	 * Shows a plain dialog with the given title and text after closing the spinner.
	 */
	private void showDlg(final String sHint,final String sContent){
		closeProgress();
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		BaseHelper.showDialog(BuyItem.this, sHint,sContent,R.drawable.infoicon);
		            }
	            }
				);
	}
	
	/**
	 * Called from both the UI and timer threads. A failed dismiss is only printed, and the field
	 * is set to null so the busy checks see no dialog.
	 */
	void closeProgress() {
		
        try {
        	
            if (_Progress != null) {
                _Progress.dismiss();
                _Progress = null;
            }
        	
        } catch (Exception e) {
			e.printStackTrace();
        }
    }
	/**
	 * Test-only login that runs synchronously on the caller's timer thread. It returns the DYID
	 * and stores the token in _sTOKEN. On any failure it shows the error dialog and returns "",
	 * and the caller goes on with the empty DYID.
	 */
	private String getDyIDByLobbySignIn(){
		// Outside test mode no request is made.
		if ( _bTest == false )
			return "" ;
		
		final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
		String sData;
		String sUserID = "tester@mail.example";
		String sPassword = Tool.md5("YOUR_PASSWORD");
		sData = String.format("username=%s&passwd=%s&sign=%s", 
				Tool.encodeValue(sUserID)                                                    
				,Tool.encodeValue(sPassword)
				,Tool.encodeValue(Tool.md5(sUserID+sPassword+MD5_SIGN_KEY))
				);		
		String sURL = Config.ROOT_NEW_API_URL+Config.URL_LOBBY_SIGN_IN+sData;
		LogManager.Debug(this.getClass(), "sURL="+sURL);
		HttpGet clsHttpGet=new HttpGet();
		String sContent="";
		
		try{					
			HttpClient client=new DefaultHttpClient();
			HttpParams httpParams = client.getParams(); 
			org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
			org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 20000); 
			clsHttpGet.setURI(new URI(sURL));
			org.apache.http.HttpResponse response=client.execute(clsHttpGet);
			if ( response.getStatusLine()==null ){
				handlerServerAPIError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_IS_NULL);
				return "";
			}
			else if ( response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK ){
				handlerServerAPIError(STATUS_CODE_TO_SHOW.REQUEST_STATUS_ERROR);
				return "";
			}
			HttpEntity he = response.getEntity();
			if (he==null){
				handlerServerAPIError(STATUS_CODE_TO_SHOW.RESPONSE_IS_NULL);
				return "";
			}
			sContent = EntityUtils.toString(he);
		}catch (Exception e) {
			e.printStackTrace();							
			handlerServerAPIError(STATUS_CODE_TO_SHOW.API_TIMEOUT);
			return "";
		}
		
		int iRtnCode = 200 ;
		JSONObject obj;
		String sDYID = "" ;
		try {
			obj = new JSONObject(sContent);
			LogManager.Debug(this.getClass(), "sContent="+sContent);
			try{
				iRtnCode = Integer.parseInt(obj.getString("status"));
				if ( iRtnCode == 100 ){
					sDYID = obj.getString("dyid");
					// The token is written to the shared field before the caller reads _sTOKEN.
					_sTOKEN = obj.getString("token");
				}
				else{
					handlerServerAPIError(iRtnCode);
					return "";
				}
			}
			catch(Exception e){
				handlerServerAPIError(STATUS_CODE_TO_SHOW.GET_ZFB_PARAM_JSON_STATUS_EXCEPTION);
				return "";
			}							
		} catch (JSONException e) {
			e.printStackTrace();
			handlerServerAPIError(STATUS_CODE_TO_SHOW.GET_ZFB_PARAM_JSON_EXCEPTION);
			return "";
		}			
		
		// Reached only after status 100 with both fields present.
		return sDYID;
	}

	
	/**
	 * Client-side codes shown after "errorcode=" in dialogs. The negative values mark local
	 * failures, and CEHCK_CHARGE_TIMEOUT is positive. Server status values other than 100 go
	 * through the same handlers, so these share the displayed number space with server codes.
	 */
	class STATUS_CODE_TO_SHOW{
		static final int SUCCESS = 0 ;
		static final int API_STATUS_ERROR = -204 ;
				
		static final int GET_ZFB_PARAM_JSON_STATUS_EXCEPTION = -330 ;
		static final int GET_ZFB_PARAM_JSON_EXCEPTION = -331 ;
		
		static final int GET_SMS_PARAM_EXCEPTION = -304;
		static final int GET_SMS_PARAM_PHONE_NUM_EMPTY = -305 ;
		static final int GET_SMS_PARAM_CONTENT_EMPTY = -306 ;
		static final int GET_SMS_PARAM_JSON_EXCEPTION = -307;
		static final int GET_SMS_PARAM_JSON_STATUS_EXCEPTION = -308;

		static final int SEND_SMS_ERROR = -309;
		static final int SEND_SMS_EXCEPTION = -310;
		
		
		final static int SMS_GENERIC_FAILURE = -400;
		final static int SMS_RADIO_OFF = -401;
		final static int SMS_NULL_PDU = -402;
		final static int SMS_DEFAULT_ERROR = -403;
		
		/**
		 * Checked by handleGetSMSRechargeResultError to pick the timeout dialog instead of the
		 * plain error dialog.
		 */
		static final int CEHCK_CHARGE_TIMEOUT = 1000 ;
		
		/**
		 * Used for any exception during an HTTP call, not only a timeout.
		 */
		static final int API_TIMEOUT = -202 ;
		static final int REQUEST_STATUS_IS_NULL = -301 ;
		static final int REQUEST_STATUS_ERROR = -302 ;
		static final int RESPONSE_IS_NULL = -303 ;				

	}
	/**
	 * Checks the inputs, then queues the send on the UI thread and returns true right away. The
	 * real success or failure arrives later in _sentReceiver's onReceive.
	 */
	private boolean sendSMS(final String sPhoneNumber,final String sMessageContent ){
		boolean bRtn = false ;
		// Numbers shorter than three characters and empty content are rejected before anything is
		// shown.
		if ( sPhoneNumber == null || sPhoneNumber.length() < 3 )
			return bRtn ;
		if ( sMessageContent == null || sMessageContent.length() <= 0 )
			return bRtn ;

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				_Progress = BaseHelper.showProgress(BuyItem.this,null,getString(R.string.recharge_paying),false,true);

		        // Local action names for the broadcasts SmsManager fires after sending and after
		        // delivery. Only the sent action has a receiver here.
		        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

		        Intent sentIntent = new Intent(SENT_SMS_ACTION);
		        
		        // FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent for each
		        // send.
		        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
		        		sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		        Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
		        
		        PendingIntent deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
		        		deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    		    		
				// The receiver is created and registered before sendTextMessage, so the sent
				// broadcast cannot arrive before it listens.
				setSMSReceiver();
		    	
		        registerReceiver(_sentReceiver, new IntentFilter(SENT_SMS_ACTION)); 
		    		    		    	
				// With no SmsManager the spinner closes and no dialog or result follows.
				SmsManager smsManager=SmsManager.getDefault();
		    	if ( smsManager == null ){
		    		LogManager.ErrorLog(getClass(), "smsManager == null");
		    		closeProgress();
		    	}
		    	else{
		    		LogManager.Debug(getClass(), "BuyItem::sendSMS");
			    	try{			    		
		    			// A thrown exception is shown with SEND_SMS_EXCEPTION. The receiver stays
		    			// registered until onDestroy.
		    			smsManager.sendTextMessage(sPhoneNumber, null, sMessageContent, sentPI, deliverPI);
			    	}catch(Exception e){
			    		LogManager.ErrorLog(getClass(), e.toString());
			    		closeProgress();
			    		handlerServerAPIError(STATUS_CODE_TO_SHOW.SEND_SMS_EXCEPTION);			    		
			    	}
		    	}
			}
		});
		
		// True means only that the send was queued.
		bRtn = true ;
		return bRtn ;
	}
	
	/**
	 * Creates the sent-SMS receiver once. onReceive unregisters it first, so each registration
	 * handles one broadcast. A success code continues to status polling for a charge or to the
	 * lobby notice for a purchase; any other result shows the failure dialog with a mapped code.
	 */
	private void setSMSReceiver(){
		if ( _sentReceiver == null ){
			_sentReceiver = new BroadcastReceiver(){
				@Override    
				public void onReceive(Context _context, Intent _intent) { 
					unRegisterSMSReceiver();
					boolean bOK = false ;					
					// getResultCode carries the outcome SmsManager attached to the sent
					// PendingIntent; Activity.RESULT_OK means the message left the device.
					int iCode = getResultCode();
					int iErrorCode = STATUS_CODE_TO_SHOW.SUCCESS ;
					switch (iCode)     
					{
						case Activity.RESULT_OK:    
							bOK = true ;
							LogManager.FrameworkLog(getClass(), "[\u2026 send success actions \u2026 ]");
							break;    
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:    
							LogManager.ErrorLog(getClass(), "[\u2026 generic failure actions \u2026 ]");
							iErrorCode = STATUS_CODE_TO_SHOW.SMS_GENERIC_FAILURE ;
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:    
							LogManager.ErrorLog(getClass(), "[\u2026 radio off failure actions \u2026 ]");
							iErrorCode = STATUS_CODE_TO_SHOW.SMS_RADIO_OFF ;
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:    
							LogManager.ErrorLog(getClass(), "[\u2026 null PDU failure actions \u2026 ]");
							iErrorCode = STATUS_CODE_TO_SHOW.SMS_NULL_PDU ;
							break;
						default:
							LogManager.ErrorLog(getClass(), "onReceive,default , getResultCode()="+getResultCode());    
							iErrorCode = STATUS_CODE_TO_SHOW.SMS_DEFAULT_ERROR ;
							break;
					}
					
					// Charge mode polls until the server sees the recharge. Purchase mode goes
					// straight to lobbyNoticeToCallBack.
					if ( bOK == true ){
						if ( _bFromCharge == true )
							checkIsChargeSuccess();
						else
							lobbyNoticeToCallBack();
					}
					else{
						// Both modes show the same failure text with the mapped code, and the
						// screen stays open.
						if ( _bFromCharge == true )
							showDlg(getString(R.string.recharge_hint),getString(R.string.buy_item_pay_failed)+" , code="+iErrorCode);
						else
							showDlg(getString(R.string.recharge_hint),getString(R.string.buy_item_pay_failed)+" , code="+iErrorCode);
					}
				}
			}; 
		}
	}
	
	/**
	 * Calling it again does nothing, because the field is null after the first call. onDestroy and
	 * onReceive both rely on this.
	 */
	private void unRegisterSMSReceiver(){
		if ( _sentReceiver != null ){
			unregisterReceiver(_sentReceiver);			
		}
		_sentReceiver = null;
	}

	/**
	 * After payment, tells the server through the web API about the server trade ID so the game
	 * server can be called back. Every branch ends in handleConsumeError, which shows the
	 * payment-OK dialog; the reply status only changes what is logged.
	 */
	private void lobbyNoticeToCallBack(){
		_Progress = BaseHelper.showProgress(this,null,getString(R.string.recharge_paying),false,true);
		Timer timer = new Timer("lobbyNoticeToCallBackTimer",true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// With no GAME_SERVER_URL in the command, no request is sent and the OK dialog
				// follows at once.
				if ( _sGAME_SERVER_URL != null && _sGAME_SERVER_URL.length() > 0 ){
					final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
					// The sign covers dyid, the integer game ID, token, server trade ID and the
					// key.
					String sData = String.format("dyid=%s&gameid=%s&token=%s&tradeid=%s&sign=%s",
							Tool.encodeValue(_sDYID)
							,Tool.encodeValue(Tool.convert2IntGameID(_sGAMEID))
							,Tool.encodeValue(_sTOKEN)
							,Tool.encodeValue(_sServerTradeID)
							,Tool.encodeValue(Tool.md5(_sDYID+Tool.convert2IntGameID(_sGAMEID)+_sTOKEN+_sServerTradeID+MD5_SIGN_KEY))
							);
					String sURL = Config.ROOT_NEW_API_URL+Config.URL_LOBBY_NOTICE_TO_CALLBACK+sData;
					LogManager.Debug(this.getClass(), "sURL="+sURL);
					HttpGet clsHttpGet=new HttpGet();
					String sContent="";
					
					try{
						HttpClient client=new DefaultHttpClient();
						HttpParams httpParams = client.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
						HttpConnectionParams.setSoTimeout(httpParams, 20000);
						clsHttpGet.setURI(new URI(sURL));
						HttpResponse response=client.execute(clsHttpGet);
						if ( response.getStatusLine()==null ){
							handleConsumeError();
							return;
						}
						else if ( response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK ){
							handleConsumeError();
							return;
						}
						HttpEntity he = response.getEntity();
						if (he==null){
							handleConsumeError();
							return;
						}
						sContent = EntityUtils.toString(he);
					}catch (Exception e) {
						e.printStackTrace();
						handleConsumeError();
						return;
					}
					
					// Status 100 is logged as success. Any parse failure or other status also ends
					// in handleConsumeError.
					JSONObject obj;
					try {
						obj = new JSONObject(sContent);
						try{
							if ( Integer.parseInt(obj.getString("status")) != 100 ){
								handleConsumeError();
								return;
							}
							LogManager.Debug(this.getClass(), "lobbyNoticeToCallBack Success.");
						}
						catch(Exception e){
							handleConsumeError();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handleConsumeError();
						return;
					}
					// Success path: it shows the same OK dialog as the failure paths.
					handleConsumeError();
				}
				else{
					LogManager.Debug(this.getClass(), "BuyItem::lobbyNoticeToCallBack , GAME_SERVER_URL is empty, ignore lobbyNoticeToCallBack");
					handleConsumeError();
				}
			}
		};
		timer.schedule(task, 1 );
	}		
	
	/**
	 * Closes the spinner on the UI thread and shows the non-cancelable OK dialog, whose button
	 * reports success through closeMe(true).
	 */
	private void handleConsumeError(){
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		closeProgress();
	            		showPayOKDialog(BuyItem.this,R.drawable.infoicon, R.string.recharge_pay_ok);
		            }
	            }
				);
	}
		
	
	
	
	/**
	 * Same dialog as handleConsumeError, used when polling finds the charge completed.
	 */
	private void handleChargeSuccess(){
    	this.runOnUiThread( 
				new Runnable(){
	            	@Override
					public void run(){
	            		closeProgress();
	            		showPayOKDialog(BuyItem.this,R.drawable.infoicon, R.string.recharge_pay_ok);
		            }
	            }
				);
	}	
	/**
	 * Starts polling the web API for the SMS charge result. Status 100 stops polling with success,
	 * 132 stops with an error dialog, and any other status, empty reply or parse error waits for
	 * the next tick until the tick limit.
	 */
	private void checkIsChargeSuccess(){
		// Resets the count so a new round gets the full number of attempts.
		_iCurCheckRecharge = 0 ;
		timerCheckRecharge = new Timer("getSMSRechargeResultTimer",true);
		TimerTask taskCheckRecharge = new TimerTask() {   
			@Override
					public void run() {
						// Counts ticks on the timer thread. The tick after MAX_CHECK_RECHARGE ends
						// polling with the timeout code.
						_iCurCheckRecharge ++ ;
						if ( _iCurCheckRecharge > MAX_CHECK_RECHARGE ){
							timerCheckRecharge.purge();
							timerCheckRecharge.cancel();
							handleGetSMSRechargeResultError(STATUS_CODE_TO_SHOW.CEHCK_CHARGE_TIMEOUT);		
						}
						else{
							final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY ;
							String sData = String.format("dyid=%s&token=%s&tradeid=%s&sign=%s",
									Tool.encodeValue(_sDYID)                                                    
									,Tool.encodeValue(_sTOKEN)
									,Tool.encodeValue(_sServerTradeID)
									,Tool.encodeValue(Tool.md5(_sDYID+_sTOKEN+_sServerTradeID+MD5_SIGN_KEY))
									);	
							
							String sURL = Config.ROOT_NEW_API_URL+Config.URL_GET_SMS_RECHARGE_RESULT+sData;
							LogManager.Debug(this.getClass(), "sURL="+sURL);
							// Unlike the other requests, this uses WebAPI's shared helper. A null
							// or empty reply just waits for the next tick.
							String sContent = WebAPI.getInstance().requestWebServer(sURL);
							if ( sContent != null && sContent.length() > 0 ){
								
								JSONObject obj;
								int iRtnCode = 100 ;
								LogManager.Debug(this.getClass(), "checkIsChargeSuccess, sContent="+sContent);
								try {
									obj = new JSONObject(sContent);
									try{
										iRtnCode = Integer.parseInt(obj.getString("status"));
										// cancel stops further ticks, and purge drops the
										// cancelled task from the timer queue.
										if ( iRtnCode == 100 ){
											timerCheckRecharge.purge();
											timerCheckRecharge.cancel();
											handleChargeSuccess();						
										}
										else if ( iRtnCode == 132 ){
											// Status 132 is final and ends polling with that code
											// shown.
											timerCheckRecharge.purge();
											timerCheckRecharge.cancel();
											handleGetSMSRechargeResultError(iRtnCode);
										}
									}
									catch(Exception e){
									}							
								} catch (JSONException e) {
									e.printStackTrace();
								}	
							}
							else{
								// Empty replies are only logged and still count toward the limit.
								LogManager.ErrorLog(this.getClass(), "checkIsChargeSuccess, sContent is empty.");
							}
						}
					}	
		};
		// First poll after 3000 ms, then every TIME_CHECK_RECHARGE ms at a fixed delay.
		timerCheckRecharge.schedule(taskCheckRecharge, 3000, TIME_CHECK_RECHARGE);
		
	}
	
	/**
	 * Shows the final confirmation dialog. Its only way out is the button, which calls
	 * closeMe(true), so this dialog always reports success, the polling timeout case included.
	 */
	private void showPayOKDialog( Activity context, int icon ,int iMessageID ){
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);			
		// Non-cancelable, so back or an outside touch cannot dismiss it without sending a result.
		tDialog.setCancelable(false);			
		tDialog.setIcon(icon);			
		tDialog.setTitle(getString(R.string.recharge_hint));	
		tDialog.setMessage(getString(iMessageID));
		// The click is posted to the UI thread again before closeMe sends the result and finishes.
		tDialog.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						closeMe(true);				
					}
					
				});
			}        		
		});
    	tDialog.show(); 
	}
	
}
