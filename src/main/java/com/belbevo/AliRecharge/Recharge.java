/*
 * Shows a recharge screen with three preset amounts and one custom amount, configured from a
 * tab-separated command in the launching intent, and sends the chosen amount down one of three
 * paths picked by _sPayType. The TV path sends a price selection through ProtocolManager. The Ali
 * path fetches a signed order from a server on a Timer thread and hands it to MobileSecurePayer,
 * whose result comes back to mHandler. The bank path fetches payment parameters the same way and
 * opens BankWebView for a result. parseCommand must run before setupControls, because the tiles,
 * user label and description are drawn from the parsed fields. closeActivity decides which
 * CHARGE_RESULT message, if any, is sent before the page finishes.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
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

public class Recharge extends Activity {

	static String TAG = "Recharge";
	// 把运营费改成0.01，方便测试
	private boolean _bTestPrice = false;
	
	/**
	 * The four selectable tiles, filled in setupControls; indexes 0 to 2 map to _aryMoney entries
	 * and index 3 means the amount typed in edtCustomMoney.
	 */
	private ImageView[] _aryButton = null;
	

	/**
	 * Shown while an order is fetched; a non-null, showing dialog makes RechargeRMB and
	 * RechargeByBank ignore repeat taps, and closeProgress dismisses it and resets it to null.
	 */
	private ProgressDialog mProgress = null;
	
	private EditText edtCustomMoney = null;

	/**
	 * Labels of the first three tiles; parseCommand overwrites all three only when PRICE_LIST
	 * carries exactly three values. They stay strings until goCharge parses the selected one.
	 */
	private String[] _aryMoney = { "10", "15", "30" };

	/**
	 * Game coins per unit of amount; the order requests multiply the amount by it, e.g. 15 at the
	 * default 100 gives 1500. The RATE: field overwrites it.
	 */
	private int _iRate = 100;

	// 选择的金额
	private String _sSelectedMoney = "";

	// 充值游戏币.
	private int _iRechargeGameMoney = 0;

	float scaleX = 1.0f;
	float scaleY = 1.0f;

	/**
	 * Selected tile index set by ChangeBackPic: -1 before any selection, 0 to 2 for presets, and 3
	 * (equal to _aryMoney.length) for the custom amount.
	 */
	int _iChoose = -1;

	/**
	 * _sUserID and _sUserServerID come from USERID: and USER_SERVER_ID:; onStart closes the page
	 * if either is empty, and _sUserServerID is the userid sent and signed in the Ali order
	 * request.
	 */
	private String _sUserID = "";
	private String _sUserServerID = "";
	/**
	 * _sDYID and _sTOKEN are used only by the bank order request; a non-empty DYID: also sets
	 * _bNewCommand.
	 */
	private String _sDYID = "";
	private String _sTOKEN = "";
	private String _sDesc = "";
	/**
	 * Raw RESULT: text, parsed as an int by showTVChargeResult, where only 0 counts as success.
	 */
	private String _sTV_CHARGE_RESULT = "";
	/**
	 * Chooses the branch in closeActivity: when true, only a success is sent as a message and the
	 * activity result is set; when false, both success and failure are sent.
	 */
	private boolean _bNewCommand = false;
	
	//不只是支付宝支付
	private String _sPayType = Config.VALUE_PAY_TYPE_ALI;
	/**
	 * Set by a CMD:TV_CHARGE_RESULT command or once a TV price is confirmed; while set,
	 * closeActivity sends no message, and onCreate and onNewIntent show the result dialog.
	 */
	private boolean _bTVChargeResult = false;

	
	/**
	 * Handles a command delivered to an instance that is already running; setupControls is not
	 * rerun here, so only the RATE: field updates a view, and the other fields only change state.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
            
        Bundle bundle = intent.getExtras();
        if(bundle != null){
        	String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
        	if(sCmd!=null){
        		LogManager.Debug(getClass(), "Recgarge::onNewIntent, sCmd="+sCmd);
        		parseCommand(sCmd);
        		// Only a result command shows a dialog here; other commands just update the
        		// fields.
        		if(_bTVChargeResult){
        			showTVChargeResult();
        		}
        	}
        }
	}
	
	public Recharge() {
	}

	/***************************** Web View onActivityResult Begin ***************************************/
	/** webView活动请求的ID **/
	private int INTENT_CODE_WEBVIEW = 5783;

	
	/***************************** Web View onActivityResult End ***************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.recharge_list);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				// parseCommand below can still switch this to the TV type when the command starts
				// with CMD:TV_CHARGE.
				_sPayType = bundle.getString(Config.NAME_PAY_TYPE_BUNDLE);
				if (Tool.isStringEmpty(_sPayType)) {
					_sPayType = Config.VALUE_PAY_TYPE_ALI;
				}

				// Parsing happens after setContentView, so the RATE: branch can find its text
				// view, and before setupControls, which reads the parsed values.
				String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
				parseCommand(sCmd);
				if(_bTVChargeResult){
					showTVChargeResult();
				}

			}
		}

		// alipay ,here is important 
		if(_sPayType.equalsIgnoreCase(Config.VALUE_PAY_TYPE_ALI))
		{
			// The helper is checked here at start and again in RechargeRMB before each Ali
			// payment.
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			mspHelper.detectMobile_sp();
		}
		// init param
		setupControls();
		try{
			// A throwaway WebView is built only to read the device's default user agent, which
			// getBankOrderInfo signs and sends; if this throws, the fallback value in
			// _sBrowserAgent stays.
			WebView webview = new WebView(this);
			 WebSettings settings = webview.getSettings();  
			_sBrowserAgent = settings.getUserAgentString();
		}
		catch(Exception _e)
		{
			_e.printStackTrace();
		}
	}

	@Override
	public void onStart()
	{
		LogManager.Debug(getClass(), "Recharge : onStart()");
		super.onStart();
		// Runs after onCreate, so it checks the IDs parsed from the launch command; a command
		// without USERID: or USER_SERVER_ID: ends the page at once through closeActivity(false).
		if (_sUserID.length() <= 0 || _sUserServerID.length() <= 0) {
			// 充值异常，页面已退出，当前用户ID为空！
			Toast.makeText(getApplicationContext(),
					getString(R.string.recharge_id_or_uid_empty),
					Toast.LENGTH_LONG).show();
			closeActivity(false);
		}
	}
	/**
	 * Shows the TV result on the UI thread, since both the progress dialog and the new dialog
	 * touch views.
	 */
	private void showTVChargeResult(){
		if(_bTVChargeResult){
			runOnUiThread(new Runnable() {
				public void run() {
					closeProgress();
					
					// A RESULT: value that is missing or not numeric leaves -100, which is not 0,
					// so the failure message is shown with -100 appended.
					int iChargeResult = -100;
					try{
						iChargeResult = Integer.parseInt(_sTV_CHARGE_RESULT);
					}catch(Exception _Ex)
					{
						_Ex.printStackTrace();
					}
					
					// The dialog's button later calls closeActivity with this outcome, which sends
					// nothing because _bTVChargeResult is already set.
					if(iChargeResult==0){
						// 充值成功
						showPayResultDialog(Recharge.this, R.drawable.infoicon,(getString(R.string.recharge_pay_ok)),true);
					}
					else{
						// 充值失败
						showPayResultDialog(Recharge.this, R.drawable.infoicon,(getString(R.string.recharge_pay_failed) + iChargeResult),false);
					}
				}
			});
		}
	}
	
	/**
	 * Parses a tab-separated command such as CMD:TV_CHARGE\tPRICE_LIST:10,20,50\tUSERID:7; any
	 * other prefix is logged and ignored. Fields match by prefix in any order, unknown fields are
	 * skipped, and a repeated field overwrites the earlier one.
	 */
	private void parseCommand(String sCmd) {
		if (sCmd == null || sCmd.length() <= 0)
			return;
		
		LogManager.Debug(getClass(), "ReCharge::parseCommand , sCmd=" + sCmd);
		// CMD:TV_CHARGE_RESULT also starts with CMD:TV_CHARGE, so it passes both tests, and the
		// inner check marks it as a result.
		if (sCmd.startsWith("CMD:CHARGE") || sCmd.startsWith("CMD:TV_CHARGE")) {
			if(sCmd.startsWith("CMD:TV_CHARGE"))
				_sPayType = Config.VALUE_PAY_TYPE_TV_CHARGE;
			if(sCmd.startsWith("CMD:TV_CHARGE_RESULT")){
				_bTVChargeResult = true;
				_sPayType = Config.VALUE_PAY_TYPE_TV_CHARGE;
			}
		} else {
			LogManager.ErrorLog(getClass(), "ReCharge::parseCommand"
					+ " , command not startsWith CMD:CHARGE or CMD:TV_CHARGE");
			return;
		}
		
		// CMD:CHARGE PRICE_LIST:660,1280,3480 USERID:XXX ...
		String sAryCell[] = sCmd.split("\t", -1);
		if (sAryCell.length <= 0) {
			return;
		}
		
		final String TAG_PRICE_LIST = "PRICE_LIST:";
		final String TAG_RATE = "RATE:";
		final String TAG_USERID = "USERID:";
		final String TAG_USER_SERVER_ID = "USER_SERVER_ID:";
		final String TAG_DYID = "DYID:";
		final String TAG_TOKEN = "TOKEN:";
		final String TAG_RESULT = "RESULT:";
		final String TAG_DESC = "DESC:";
		for (int i = 0; i < sAryCell.length; i++) {
			if (sAryCell[i].startsWith(TAG_PRICE_LIST)) {
				// Limit -1 keeps empty entries, so "10,,30" still gives three values; tile 1 then
				// holds an empty string, which goCharge reports as no amount selected.
				String[] sAryPrice = sAryCell[i]
						.substring(TAG_PRICE_LIST.length()).split(",", -1);
				// Exactly three prices are needed to fill the three preset tiles; any other count
				// keeps the current values.
				if (sAryPrice.length == 3) {
					_aryMoney[0] = sAryPrice[0];
					_aryMoney[1] = sAryPrice[1];
					_aryMoney[2] = sAryPrice[2];
					
				} else {
					LogManager.ErrorLog(getClass(),
							"ReCharge::parseCommand"
									+ " , sAryPrice.length != 3");
				}
			} else if (sAryCell[i].startsWith(TAG_RATE)) {
				try {
					String sRate = sAryCell[i].substring(TAG_RATE.length());
					// A non-numeric rate throws here before _iRate changes, so the previous rate
					// stays and the description is left untouched.
					_iRate = Integer.parseInt(sRate);
					TextView txtRateDesc = (TextView) findViewById(R.id.txtRateDesc);
					
					String sRateDesc = getString(R.string.recharge_rate_desc);
					// The %1 placeholder in the resource becomes the rate, e.g. 100.
					sRateDesc = sRateDesc.replace("%1", String.valueOf(_iRate));
					txtRateDesc.setText(sRateDesc);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (sAryCell[i].startsWith(TAG_USERID)) {
				_sUserID = sAryCell[i].substring(TAG_USERID.length());
			} else if (sAryCell[i].startsWith(TAG_USER_SERVER_ID)) {
				_sUserServerID = sAryCell[i].substring(TAG_USER_SERVER_ID.length());
			} else if (sAryCell[i].startsWith(TAG_DYID)) {
				_sDYID = sAryCell[i].substring(TAG_DYID.length());
				// An empty DYID: field leaves _bNewCommand unchanged.
				if (_sDYID != null && _sDYID.length() > 0) {
					// 如果一拖四发过来的指令有这些指令，说明是新指令
					_bNewCommand = true;
				}
			} else if (sAryCell[i].startsWith(TAG_TOKEN)) {
				_sTOKEN = sAryCell[i].substring(TAG_TOKEN.length());
			} else if (sAryCell[i].startsWith(TAG_RESULT)) {
				_sTV_CHARGE_RESULT = sAryCell[i].substring(TAG_RESULT.length());
			} else if (sAryCell[i].startsWith(TAG_DESC)) {
				_sDesc = sAryCell[i].substring(TAG_DESC.length());
			}
		}
	}

	/**
	 * Looks up and scales the views, fills the labels from the parsed state, wires the tiles,
	 * input box and buttons, and ends by selecting the first tile.
	 */
	private void setupControls() {
		// 主框架
		TextView lblUserID = (TextView) findViewById(R.id.lblUserID);
		// 游戏面板
		TextView txtOne = (TextView) findViewById(R.id.firstbtnnum);
		TextView txtTwo = (TextView) findViewById(R.id.secbtnnum);
		TextView txtThree = (TextView) findViewById(R.id.thirdbtnnum);
		edtCustomMoney = (EditText) findViewById(R.id.editText1);

		ImageView img1 = (ImageView) findViewById(R.id.ivOne);
		ImageView img2 = (ImageView) findViewById(R.id.ivTwo);
		ImageView img3 = (ImageView) findViewById(R.id.ivThree);
		ImageView img4 = (ImageView) findViewById(R.id.ivFour);
		// 底部按钮
		Button sure = (Button) findViewById(R.id.btnA);
		Button cancel = (Button) findViewById(R.id.btnB);
		// 币种显示
		TextView lblCurrency_1 = (TextView) findViewById(R.id.lblCurrency_1);
		TextView lblCurrency_2 = (TextView) findViewById(R.id.lblCurrency_2);
		TextView lblCurrency_3 = (TextView) findViewById(R.id.lblCurrency_3);
		TextView lblCurrency_4 = (TextView) findViewById(R.id.lblCurrency_4);
		//	游戏币汇率显示
		TextView txtRateDesc = (TextView) findViewById(R.id.txtRateDesc);
		
		
		Tool.ScaleView(this, lblUserID);

		Tool.ScaleView(this, txtOne);
		Tool.ScaleView(this, txtTwo);
		Tool.ScaleView(this, txtThree);
		Tool.ScaleView(this, edtCustomMoney);

		Tool.ScaleView(this, img1);
		Tool.ScaleView(this, img2);
		Tool.ScaleView(this, img3);
		Tool.ScaleView(this, img4);

		Tool.ScaleView(this, sure);
		Tool.ScaleView(this, cancel);

		Tool.ScaleView(this, lblCurrency_1);
		Tool.ScaleView(this, lblCurrency_2);
		Tool.ScaleView(this, lblCurrency_3);
		Tool.ScaleView(this, lblCurrency_4);

		Tool.ScaleView(this, txtRateDesc);
		
		// A DESC: field replaces the rate text set in parseCommand; literal backslash-n pairs
		// become HTML line breaks before Html.fromHtml renders the text.
		if(!Tool.isStringEmpty(_sDesc))
		{
			String sDesc = _sDesc.replace("\\n", "<br>");
			txtRateDesc.setText(Html.fromHtml(sDesc));
		}

		String sUserIDDesc = getString(R.string.recharge_userid);
		sUserIDDesc = sUserIDDesc.replace("%1", _sUserID);
		lblUserID.setText(sUserIDDesc);

		SetTextValue(txtOne, _aryMoney[0]);
		SetTextValue(txtTwo, _aryMoney[1]);
		SetTextValue(txtThree, _aryMoney[2]);

		// Array order fixes the tile index: 0 to 2 are presets and 3 is the custom amount,
		// matching the checks in the confirm handler and ChangeBackPic.
		_aryButton = new ImageView[] { img1, img2, img3, img4 };
		_aryButton[0].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ChangeBackPic(0);
			}
		});
		_aryButton[1].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ChangeBackPic(1);
			}
		});
		_aryButton[2].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ChangeBackPic(2);
			}
		});
		_aryButton[3].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ChangeBackPic(3);
			}
		});
		// Tapping the input box also selects the custom tile, so the typed amount is the one used
		// on confirm.
		edtCustomMoney.setOnClickListener( new View.OnClickListener(){
				public void onClick( View v){
					ChangeBackPic(3);
				}
		
		});
		edtCustomMoney.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Search or Done from the soft keyboard, or a hardware Enter key-down, only hides
	            // the keyboard; returning true consumes the action.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH
	                    || actionId == EditorInfo.IME_ACTION_DONE
	                    || event != null
	                    && event.getAction() == KeyEvent.ACTION_DOWN //按下的是确认键
	                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
	                    )
	            {
	            	Tool.hideVirtualKeyboard(Recharge.this, (EditText)v);
	            	return true;
	            }
	            return false;
			}
		});
		
		
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				_sSelectedMoney = "";
				// Index 0 to 2 reads a preset, index 3 reads the custom box, and anything else,
				// such as -1, leaves an empty selection that goCharge reports as nothing chosen.
				if( _iChoose>=0 && _iChoose<_aryMoney.length){
					_sSelectedMoney = _aryMoney[_iChoose];
				}else if( _iChoose==_aryMoney.length){
					if( edtCustomMoney != null)
						_sSelectedMoney = edtCustomMoney.getText().toString();
				}
				else{
					_sSelectedMoney = "";
				}
				  
				goCharge();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In TV mode, cancelling still tells the other side that no price was chosen, by
				// sending PRICE:0, before the page closes.
				if(_sPayType.equalsIgnoreCase(Config.VALUE_PAY_TYPE_TV_CHARGE)){
					// 电视购买者点击了按钮，但是没有选定任何价格
					String sMsg = String.format("CMD:TV_CHARGE_SELECT\tPRICE:0");
					try {
						ProtocolManager.singleton().sendMsgNotify(
								getApplicationContext(), sMsg);
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 结束掉
				closeActivity(false);
			}
		});
		// performClick runs the tile 0 listener, so the first preset starts out selected and
		// _iChoose is 0 rather than -1.
		_aryButton[0].performClick();
	}

	/**
	 * Validates the selected amount, then dispatches it by _sPayType.
	 */
	private void goCharge() {
		if(_sSelectedMoney==null)
			_sSelectedMoney ="";
		
		if(_sSelectedMoney.length()<=0)
		{
			// 请选择需要充值的面额
			BaseHelper
			.showDialog(
					Recharge.this,
					getString(R.string.recharge_hint),
					getString(R.string.recharge_no_select_money),
					android.R.drawable.ic_dialog_alert);
			return;
		}
		
		// A non-numeric or overflowing entry, e.g. "12.5", leaves -1 and fails the range checks
		// below.
		int iMoney = -1;
		try{
			iMoney = Integer.parseInt(_sSelectedMoney);
		}catch(Exception _Ex)
		{
			
		}
		final int MAX_MONEY = 10000000;
		if(_sPayType.equalsIgnoreCase(Config.VALUE_PAY_TYPE_TV_CHARGE))
		{
			// TV charges are capped at 9999 and other types at 10000000, so 15000 is rejected for
			// TV but accepted for Ali; the cap fills the %1 placeholder of the message.
			final int MAX_MONEY_FOR_TV = 9999;
			if(iMoney<=0 || iMoney>MAX_MONEY_FOR_TV)
			{
				// 充值金额%1元，超出范围
				String sOutOfRange = getString(R.string.recharge_money_out_of_range);
				sOutOfRange = sOutOfRange.replace("%1", String.valueOf(MAX_MONEY_FOR_TV));
				
				BaseHelper.showDialog(Recharge.this, getString(R.string.recharge_hint),
						sOutOfRange,android.R.drawable.ic_dialog_alert);
				return;		
			}
		}
		else
		{
			if(iMoney<=0 || iMoney>MAX_MONEY)
			{
				// 充值金额%1元，超出范围
				String sOutOfRange = getString(R.string.recharge_money_out_of_range);
				sOutOfRange = sOutOfRange.replace("%1", String.valueOf(MAX_MONEY));
				
				BaseHelper.showDialog(Recharge.this, getString(R.string.recharge_hint),
						sOutOfRange,android.R.drawable.ic_dialog_alert);
				return;		
			}
		}

		// 如果是电视充值
		if(_sPayType.equalsIgnoreCase(Config.VALUE_PAY_TYPE_TV_CHARGE)){
			handleTVCharge(iMoney);
		}
		else if (_sPayType.equalsIgnoreCase(Config.VALUE_PAY_TYPE_ALI)) {
			// 去充值阿里支付
			RechargeRMB( iMoney);
		}
		else // 银行卡支付
		{
			// Any pay type other than TV or Ali takes the bank path.
			RechargeByBank(iMoney);
		}
		
	}

	/**
	 * Asks for confirmation, then sends CMD:TV_CHARGE_SELECT with the amount, e.g. PRICE:30, and
	 * closes the page.
	 */
	private void handleTVCharge(final int iRMB){
		
		AlertDialog.Builder tDialog = new AlertDialog.Builder(
				Recharge.this);
		tDialog.setCancelable(false);
		tDialog.setIcon(R.drawable.infoicon);
		tDialog.setTitle(getString(R.string.recharge_hint));
		tDialog.setMessage(getString(R.string.recharge_mi_pay_hint_afterselect));
		tDialog.setPositiveButton(R.string.Ensure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable(){

							public void run() {
								// 发指令给电视
								String sMsg = String.format("CMD:TV_CHARGE_SELECT\tPRICE:%d", iRMB);
								// Set before sending, so the closeActivity calls below, in both
								// the success and the exception branch, send no CHARGE_RESULT
								// message.
								_bTVChargeResult = true;
								try {
										ProtocolManager.singleton().sendMsgNotify(
												getApplicationContext(), sMsg);
										// 电视页面关闭掉
										closeActivity(true);
								} catch (Exception e) {
									closeProgress();
									e.printStackTrace();
									// 充值失败
									BaseHelper
									.showDialog(
											Recharge.this,
											getString(R.string.recharge_hint),
											getString(R.string.recharge_pay_failed)
													+ ",errorcode=-200",
											R.drawable.infoicon);
									// 结束掉
									closeActivity(false);
								}
								
							}});				
					}
				});
		tDialog.show();		
	}
	
	private void RechargeRMB( int iRMB) {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		// When the helper reports the pay component missing, nothing is charged and only an error
		// is logged.
		if (!isMobile_spExist) {
			LogManager.ErrorLog(getClass(),
					"Recharge::RechargeRMB"
							+ " , isMobile_spExist == false --> skip Recharge");
			return;
		}

		// An open progress dialog means an order request is already running, so the tap is
		// ignored; otherwise the dialog opens, and the request's error or success path dismisses
		// it.
		if (mProgress!=null && mProgress.isShowing()) {
			LogManager.Debug(Recharge.class,
					"RechargeRMB, mProgress is Showing");
		}else {
			mProgress = BaseHelper.showProgress(this, null,
					getString(R.string.recharge_initing), false, true);
			getBelbevoOrderInfo(iRMB);
		}

	}
	private void RechargeByBank(int iRMB)
	{
		if (mProgress!=null && mProgress.isShowing()) {
			LogManager.Debug(Recharge.class,
					"RechargeByBank, mProgress is Showing");
			return;
		}
		
		// The bank request follows the same in-flight guard as RechargeRMB, returning early while
		// a progress dialog is showing.
		mProgress = BaseHelper.showProgress(this, null,
				getString(R.string.recharge_initing), false, true);
		getBankOrderInfo(iRMB);
	}

	

	/**
	 * Called from the Timer threads on any HTTP, status or JSON failure; the dialog itself is
	 * posted to the UI thread.
	 */
	private void handlerServerAPIError()
	{
		closeProgress();
		runOnUiThread(new Runnable() {
			public void run() {
				// 充值失败
				BaseHelper
				.showDialog(
						Recharge.this,
						getString(R.string.recharge_hint),
						getString(R.string.recharge_call_webapi_error), R.drawable.infoicon);
			}
		});
	}

	/**
	 * handle the order info from Service
	 * 
	 * 处理从服务器那边获取到的Order Info
	 */
	private void handleOrder(final String sInfo) {
		// Runs on the UI thread; the 1 passed to pay is the message code that mHandler's case 1
		// handles when the payment result arrives.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					closeProgress();
					
					MobileSecurePayer msp = new MobileSecurePayer();
					boolean bRet = msp.pay(sInfo, mHandler,
							1, Recharge.this);
					// A false return leaves the page open with the progress already closed, so the
					// user can try again.
					if (!bRet)
					{
						LogManager.ErrorLog(getClass(), "Recharge::handleOrder"
										+ " , bRet == false , return");
						return;
					}

				} catch (Exception ex) {
					Toast.makeText(Recharge.this, R.string.recharge_alipay_callpay_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		

		
	}

	/**
	 * get belbevo order info
	 * 
	 * 获取DYGame Order Info
	 */
	private void getBelbevoOrderInfo(final int iRMB) {
		
		// A daemon Timer runs the request 10 ms later, off the UI thread, because Android forbids
		// network calls on the main thread.
		Timer waitTimer = new Timer("WaitServerAPITimer",true);
		waitTimer.schedule(new TimerTask(){
			

			public void run() {

				// 根据当前人民币值，从人民币到游戏币的汇率中计算游戏币
				
				
				String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
				
				// Amount times rate, e.g. 30 * 100 = 3000; the subject carries this figure, and
				// closeActivity reports it as PRICE.
				_iRechargeGameMoney = iRMB * _iRate;
				final String sDYID = _sUserServerID;
				
				String sSubject = getString(R.string.recharge_subject_prefix)
						+ String.valueOf(_iRechargeGameMoney);
				String sEncodeSubject = Tool.encodeURL(sSubject);
				String sBody = getString(R.string.recharge_body_prefix)
						+ String.valueOf(sSubject);
				String sEncodeBody = Tool.encodeURL(sBody);
				// total_fee is the whole amount as text, e.g. "30"; only the test flag changes it.
				String sPrice = String.valueOf(iRMB);
				// 测试
				if (_bTestPrice) {
					sPrice = "0.01";
				}
				// 创建签名
				// userid+subject+body+total_fee+sign_key
				String sRequestSign = Tool.md5(sDYID + sEncodeSubject + sEncodeBody
						+ sPrice + MD5_SIGN_KEY);
				// The signature covers userid, the URL-encoded subject and body, the price and
				// Config.MD5_SIGN_KEY, joined in that order; the query repeats the same values, so
				// any change to a field or its encoding must be matched in the hash.
				String sData = String.format(
						"userid=%s&subject=%s&body=%s&total_fee=%s&sign=%s",
						Tool.encodeValue(sDYID), sEncodeSubject, sEncodeBody,
						Tool.encodeValue(sPrice), Tool.encodeValue(sRequestSign));
				String sURL = Config.ROOT_OLD_API_URL
						+ Config.RECHARGE_GETZFB_URL+sData;
				
				LogManager.Debug(getClass(), "sURL=" + sURL);
	
				HttpGet clsHttpGet = new HttpGet();
				
				String sContent = "";
				HttpClient client = new DefaultHttpClient();
				try
				{
					HttpParams httpParams = client.getParams();  
					
					// Connecting and reading each give up after 20 seconds, and the resulting
					// exception is reported through handlerServerAPIError.
					HttpConnectionParams.setConnectionTimeout(httpParams, 20000);  
					HttpConnectionParams.setSoTimeout(httpParams, 20000); 
					
					clsHttpGet.setURI(new URI(sURL));
					HttpResponse response = client.execute(clsHttpGet);
					// Each failed check reports the error and returns, and the finally block still
					// shuts the client down.
					if (response.getStatusLine() == null) {
						handlerServerAPIError();
		    			return; 				
					}
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						handlerServerAPIError();
		    			return; 	
					}
					
					// 到这步为止，对方已经收到请求
			    	
			    	HttpEntity entity = response.getEntity();
			    	if (entity == null) {
			    		handlerServerAPIError();
		    			return; 	
			    	}
			    	
			    	sContent = EntityUtils.toString(entity);
				}
				catch(Exception _Ex)
				{
					_Ex.printStackTrace();
					handlerServerAPIError();
	    			return; 	
				}
				finally
				{
					// A new DefaultHttpClient is built for each call, so shutting down its
					// connection manager here frees that request's connections.
					client.getConnectionManager().shutdown();
				}
				
				
				LogManager.Debug(getClass(), "sContent=" + sContent);
				
				JSONObject obj = null;
				int iRtnCode = -1;
				String sSign="";
				String sNotify_url="";
				String sPartner="";
				String sOut_trade_no="";
				String sSeller="";
				try {
					obj = new JSONObject(sContent);
					
					try{
						// The reply must be JSON whose status is 100 and which holds all five
						// order fields; a missing key or a non-numeric status throws into the
						// inner catch, which also reports the error.
						iRtnCode = Integer.parseInt(obj.getString("status"));
						if(iRtnCode != 100){
							handlerServerAPIError();
			    			return; 	
						}
						
						sSign = obj.getString("sign");
						sNotify_url = obj.getString("notify_url");	
						sPartner =  obj.getString("partner");
						sOut_trade_no =  obj.getString("out_trade_no");
						sSeller = obj.getString("seller");
						
					}
					catch(Exception _exception)
					{
						handlerServerAPIError();
		    			return; 	
					}
					
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					handlerServerAPIError();
	    			return; 	
				}
				//拼接参数
				
				
	    		String strOrderInfo = "partner=\"" + sPartner + "\"";
	    		strOrderInfo += "&";
	    		strOrderInfo += "seller=\""+ sSeller + "\"";
	            strOrderInfo += "&";
	            strOrderInfo += "out_trade_no=\""+ sOut_trade_no + "\"";
	            strOrderInfo += "&";
	            strOrderInfo += "subject=\"" + sSubject + "\"";
	            strOrderInfo += "&";
	            strOrderInfo += "body=\"" + sBody + "\"";
	            strOrderInfo += "&";
	            strOrderInfo += "total_fee=\"" + sPrice + "\"";
	            strOrderInfo += "&";
	            strOrderInfo += "notify_url=\"" + sNotify_url + "\"";
	            strOrderInfo += "&sign=\"" + sSign + "\"";
	            strOrderInfo += "&" + getSignType();

				
				// handleOrder switches back to the UI thread; the progress dialog stays open until
				// it runs.
				handleOrder(strOrderInfo);

			}}, 10);
		
	}
	/**
	 * get belbevo order info for Bank
	 * 银行卡支付时获取的订单信息
	 */

	private void getBankOrderInfo(final int iRMB) {
		
		// Follows the same Timer and HTTP pattern as the Ali request, but calls the new API with
		// DYID and token and ends in BankWebView instead of the in-app payer.
		Timer waitTimer = new Timer("WaitServerAPITimerB",true);
		waitTimer.schedule(new TimerTask(){
			
			public void run() {

				// 根据当前人民币值，从人民币到游戏币的汇率中计算游戏币
				
				
				String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
				_iRechargeGameMoney = iRMB * _iRate;
				final String sDYID = _sUserServerID;
				
				String sSubject = getString(R.string.recharge_bank_product_prefix) +
						getString(R.string.recharge_subject_prefix)
						+ String.valueOf(_iRechargeGameMoney);
				String sEncodeSubject = sSubject;
				String sBody = getString(R.string.recharge_body_prefix)
						+ String.valueOf(sSubject);
				// The bank amount is sent multiplied by 100, e.g. 30 becomes "3000", while the Ali
				// request sends "30".
				String sPrice = String.valueOf(iRMB*100);
				// 测试
				if (_bTestPrice) {
					sPrice = "2";
				}
				String sPayTerminalType="1";//终端类型(1-手机,2-网站)
				String sPayTerminalID = Tool.GetLocalMacAddress(Recharge.this);//终端号
				String sAgent = _sBrowserAgent;
				//dyid,token,pay_amount,pay_terminaltype,pay_terminalid,pay_productname,pay_productdesc,pay_fcallbackurl,pay_userua,sign
				// 创建签名
				
				String sSign = Tool.md5(_sDYID + _sTOKEN + sPrice + sPayTerminalType + sPayTerminalID + sSubject + sBody + 
						Config.URL_BANK_CALLBACK + sAgent + MD5_SIGN_KEY);
				// The hash joins dyid, token, amount, terminal type, terminal ID, subject, body,
				// callback URL, user agent and the key in query order; values are hashed raw and
				// encoded only in the query.
				String sData = String.format(
						"dyid=%s&token=%s&pay_amount=%s&pay_terminaltype=%s&pay_terminalid=%s&pay_productname=%s&pay_productdesc=%s&pay_fcallbackurl=%s&pay_userua=%s&sign=%s",
						Tool.encodeValue(_sDYID), Tool.encodeValue(_sTOKEN), 
						Tool.encodeValue(sPrice), Tool.encodeValue(sPayTerminalType), Tool.encodeValue(sPayTerminalID), 
						Tool.encodeValue(sEncodeSubject), Tool.encodeValue(sBody), 
						Tool.encodeValue(Config.URL_BANK_CALLBACK), 
						Tool.encodeValue(sAgent),
						Tool.encodeValue(sSign));
				String sURL = Config.ROOT_NEW_API_URL
						+ Config.URL_GETYBPAYPARAM+sData;
				
				// 不记录带 token 的参数
				LogManager.Debug(getClass(), "sURL=" + Config.ROOT_NEW_API_URL
						+ Config.URL_GETYBPAYPARAM);
	
				HttpGet clsHttpGet = new HttpGet();
				
				String sContent = "";
				HttpClient client = new DefaultHttpClient();
				try
				{
					HttpParams httpParams = client.getParams();  
					
					HttpConnectionParams.setConnectionTimeout(httpParams, 20000);  
					HttpConnectionParams.setSoTimeout(httpParams, 20000); 
					
					clsHttpGet.setURI(new URI(sURL));
					HttpResponse response = client.execute(clsHttpGet);
					if (response.getStatusLine() == null) {
						handlerServerAPIError();
		    			return; 				
					}
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						handlerServerAPIError();
		    			return; 	
					}
					
					// 到这步为止，对方已经收到请求
			    	
			    	HttpEntity entity = response.getEntity();
			    	if (entity == null) {
			    		handlerServerAPIError();
		    			return; 	
			    	}
			    	
			    	sContent = EntityUtils.toString(entity);
				}
				catch(Exception _Ex)
				{
					_Ex.printStackTrace();
					handlerServerAPIError();
	    			return; 	
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
				
				
				LogManager.Debug(getClass(), "sContent=" + sContent);
				
				JSONObject obj = null;
				int iRtnCode = -1;
				
				String sMobilePayUrl = "";
				String sMerchantAccount = "";
				String sWillData = "";
				String sEncryptKey = "";
				try {
					obj = new JSONObject(sContent);
					
					try{
						iRtnCode = Integer.parseInt(obj.getString("status"));
						if(iRtnCode != 100){
							handlerServerAPIError();
			    			return; 	
						}
						
						// Needs status 100 and all four fields; mobilePayUrl becomes the page
						// address, and the other three become its query parameters.
						sMobilePayUrl = obj.getString("mobilePayUrl");
						sMerchantAccount = obj.getString("merchantaccount");
						sWillData = obj.getString("data");
						sEncryptKey = obj.getString("encryptkey");
						
					}
					catch(Exception _exception)
					{
						handlerServerAPIError();
		    			return; 	
					}
					
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					handlerServerAPIError();
	    			return; 	
				}
				//拼接参数
				
				closeProgress();
	    		// Gives, for example, base?merchantaccount=...&data=...&encryptkey=..., with each
	    		// value URL-encoded by Tool.encodeValue.
	    		String sWillOpenURL = sMobilePayUrl + "?" +
						 "merchantaccount=" + Tool.encodeValue(sMerchantAccount) + 
						 "&data=" + Tool.encodeValue(sWillData) + 
						 "&encryptkey=" + Tool.encodeValue(sEncryptKey);
				// Starts BankWebView for a result, which onActivityResult handles.
				openWebView(sWillOpenURL);

			}}, 10);
		
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		// Appended as the last pair of the Ali order string.
		return "sign_type=\"RSA\"";
	}
	
	
	/**
	 * 关闭进度框
	 * 
	 */
	void closeProgress() {
		// Repeated calls do nothing once mProgress is null; a failure in dismiss is only printed.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * the handler use to receive message.
	 * 
	 * 用于接收消息的处理器
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				closeProgress();
				String strRet = (String) msg.obj;
				Log.e(TAG, strRet);
				switch (msg.what) {
				case 1: {
					try {
						//process the return value of the ali pay.
						//处理支付结果

						String tradeStatus = "resultStatus={";
						// Takes the text between "resultStatus={" and "};memo=", e.g.
						// resultStatus={9000};memo={} gives "9000"; if "};memo=" is absent,
						// indexOf returns -1, substring throws, and the catch below only prints
						// it.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// search out signature string
						// 查找签名字符串
						ResultChecker resultChecker = new ResultChecker(strRet);
						// ResultChecker returning 1 means the signature check failed, which shows
						// an error whatever the status was.
						int retVal = resultChecker.checkSign();

						// 1: check sign failed
						if (retVal == 1) {
							BaseHelper
							.showDialog(
									Recharge.this,
									getString(R.string.recharge_hint),
											getResources()
													.getString(
															R.string.check_sign_failed),
									android.R.drawable.ic_dialog_alert);
							
						} else {
							// Only 9000 counts as success and closes the page reporting OK; any
							// other status keeps the page open with the status appended to the
							// failure text.
							if (tradeStatus.equals("9000")) {
								// 提示充值成功
								BaseHelper
								.showDialog(
										Recharge.this,
										getString(R.string.recharge_hint),
										getString(R.string.recharge_pay_ok),
										R.drawable.infoicon);
								// 结束掉
								closeActivity(true);
							} else {
								// 充值失败
								BaseHelper
								.showDialog(
										Recharge.this,
										getString(R.string.recharge_hint),
										getString(R.string.recharge_pay_failed)
												+ tradeStatus,
										R.drawable.infoicon);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;

				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Back closes the page through closeActivity(false), so a failure or cancel is reported; other
	 * keys return false without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity(false);
			return true;
		} 
		return false;
	}

	
	public void onDestroy() 
	{
		super.onDestroy();
		
		closeProgress();
		// 删除handler
		if (mHandler != null) 
		{
			// Drops pending pay-result messages, so none reach the handler after the activity is
			// destroyed.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
		Window w = getWindow();
		Tool.unbindWindowDrawables(w);
		
		// free memory
		System.gc();
	}
	
	/**
	 * A null text is ignored, so the view keeps the text from the layout.
	 */
	public void SetTextValue(TextView view, String text) {
		if (view == null) {
			LogManager.ErrorLog(getClass(), "Recharge::SetTextValue"
					+ " , view == null --> return;");
			return;
		}
		if (text != null) {
			view.setText(text);
		}
	}

	/**
	 * Highlights only the chosen tile: all four are reset to the normal image, then the chosen one
	 * gets the focus image. Index 3 focuses the input and opens the keyboard; any other index
	 * hides it.
	 */
	private void ChangeBackPic(int iChoose) {
		_iChoose = iChoose;

		for (int i = 0; i < _aryButton.length; i++)
			_aryButton[i].setImageResource(R.drawable.bt_pay_normal_01);

		_aryButton[iChoose].setImageResource(R.drawable.bt_pay_focus_01);

		if(iChoose==_aryButton.length-1)
		{
			// 如果是自选金额，自动聚焦
			if(edtCustomMoney!=null){
				Tool.TryFocusOnThisView(edtCustomMoney);
				Tool.showVirtualKeyboard(this, edtCustomMoney);
			}
		}
		else{
			if(edtCustomMoney!=null)
			{
				Tool.hideVirtualKeyboard(this, edtCustomMoney);
			}
		}
	}
	
	/**
     * Notifies the pay result of the recharge page and closes it. <br>
     * 
     * 通知中心充值页面处的付款结果. 
     * <br>
     * @param bChargeOK
     * 				:	true:成功, false:失败或取消
     */
    private void closeActivity(boolean bChargeOK)
    {
    	LogManager.ErrorLog(getClass(), "_bNewCommand=" + _bNewCommand + ",bChargeOK=" + bChargeOK
				+ ",_bTVChargeResult=" + _bTVChargeResult );
    	
    	// 这个状态说明已经发送了领取结果，不需要走发送逻辑了 
		if(!_bTVChargeResult)
		{
			// With _bTVChargeResult set, nothing is sent. New mode sends STATUS:0 only on success
			// and otherwise just sets RESULT_CANCELED; old mode sends STATUS:0 or STATUS:-1. For
			// example, 30 at rate 100 sends CMD:CHARGE_RESULT\tSTATUS:0\tPRICE:3000.
			String sMsg;
	    	// 新的支付流程，一拖四
			if(_bNewCommand)
			{
				if(bChargeOK)
				{
					sMsg = String.format("CMD:CHARGE_RESULT\tSTATUS:0\tPRICE:%d", _iRechargeGameMoney);
					try {
						ProtocolManager.singleton().sendMsgNotify(
								getApplicationContext(), sMsg);
							
					} catch (Exception e) {
						e.printStackTrace();
					}
					setResult(RESULT_OK);
				}
				else{
					setResult(RESULT_CANCELED);
				}
			}
			else //老的流程
			{
				if(bChargeOK)
				{
					sMsg = String.format("CMD:CHARGE_RESULT\tSTATUS:0\tPRICE:%d", _iRechargeGameMoney);
				}
				else{
					sMsg = "CMD:CHARGE_RESULT\tSTATUS:-1";
				}
				try {
					ProtocolManager.singleton().sendMsgNotify(
							getApplicationContext(), sMsg);
						
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
    	// finish runs in every branch, after any message has been sent.
    	finish();
    }
	/*****************************************open Web View begin*****************************************/
	/**开起网页的浏览器页面**/
    private void openWebView(String sURL)
    {
    	closeProgress();
    	
    	Intent intent = new Intent(this, BankWebView.class);
    	 
    	// SINGLE_TOP reuses a BankWebView already at the top of the task instead of stacking
    	// another.
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
    	Bundle bundle = new Bundle();
		// The URL is passed under the same bundle key that carries commands into this page.
		bundle.putString(Config.NAME_MSG_NOTIFY_BUNDLE, sURL);
		intent.putExtras(bundle);
		
    	// The request code lets onActivityResult recognise when the bank page returns.
    	startActivityForResult(intent, INTENT_CODE_WEBVIEW);
    }
    
    /**关闭当前活动户面**/
    private void closeMe()
    {
    	finish();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK from the bank page finishes this page with RESULT_OK; any other result
    	// leaves it open. This path finishes through closeMe, so no CHARGE_RESULT message is sent.
    	if(requestCode == INTENT_CODE_WEBVIEW)
    	{
    		/**银行卡页面返回这里，并且充值成功**/
    		if (requestCode == INTENT_CODE_WEBVIEW && requestCode == INTENT_CODE_WEBVIEW && resultCode == RESULT_OK) {
    		
    			setResult(RESULT_OK);
    			closeMe();
    			return;
    		}
    	}
    }
    
	/**
	 * Fallback user agent, used by the bank request if onCreate cannot read the WebView's own; it
	 * goes into both the signature and the query.
	 */
	private String _sBrowserAgent = "Mozilla/5.0 (Linux; Android 4.2.1; AMOI N828 Build/JOP40D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.59 Mobile Safari/537.36";
	/**
	 * Non-cancelable result dialog whose only button closes the page with the given outcome, so
	 * the user must acknowledge it before the page ends.
	 */
	private void showPayResultDialog(Activity context, int icon, String sMessage, final boolean bChargeOK) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
		tDialog.setCancelable(false);
		tDialog.setIcon(icon);
		tDialog.setTitle(getString(R.string.recharge_hint));
		tDialog.setMessage(sMessage);
		tDialog.setPositiveButton(R.string.Ensure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable(){

							public void run() {
								closeActivity(bChargeOK);
							}});}});
		tDialog.show();

	}

	/**
	 * 取消按钮的监听事件
	 * 
	 * 
	 */
	static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		/**
		 * Turns a dialog cancel into a Back press on the stored activity; for Recharge, onKeyDown
		 * then closes the page as a failure.
		 */
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {

			// A null event is passed, and Recharge.onKeyDown reads only the key code.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
