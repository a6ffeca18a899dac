/*
 * Shows a recharge screen that reads a tab-separated command from the launching intent, fetches
 * the amounts allowed for the SIM's operator from a web API on a background timer thread, and
 * lists them for selection. On confirm it converts the chosen RMB amount into platform coins and
 * starts BuyItem for a result with a new command. State passes through fields: parseCommand fills
 * the user, token and rate fields, the timer thread refills _alPrice on the UI thread, and the
 * list click sets _iSelectedPos for goCharge to read. RESULT_OK is returned only when BuyItem
 * reports RESULT_OK; back, cancel and the failure dialog all finish with RESULT_CANCELED.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

import java.net.URI;
import java.util.ArrayList;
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

public class RechargeSMS extends Activity{
  static String TAG = "RechargeSMS";
  /**
   * When true, getOperatorsDenomination ignores the real subscriber ID and uses a fixed prefix
   * instead.
   */
  boolean _bTest = false;                 // 测试开关
  /**
   * Set when the denomination request starts and cleared by closeProgress, which both the timer
   * thread and onDestroy may call.
   */
  private ProgressDialog _Progress = null;
  /**
   * 平台币与RMB的兑换比例
   */
  private int _iRate = 100;
  /**
   * 记录选择的购买的编号
   */
  private int _iSelectedPos = -1;
  float scaleX = 1.0f, scaleY = 1.0f;
  /**
   * 当前玩家选中的编号
   */
  int _iChoose = -1;
  private String _sUserID = "";             // 强代码平台用户ID
  private String _sUserServerID = "";       // 强代码当前玩家登陆的游戏服务器ID
  private String _sToken = "";              // 登陆令牌
  private String _sDYID = "";               // 强代码中的平台注册的唯一编号
  /**
   * Prices in RMB as strings, in server order; this same list object is given to the adapter, so
   * changing it changes the rows once the adapter is notified.
   */
  private ArrayList<String> _alPrice = new ArrayList<String>();
  SMSArrayAdapter _listAdapter = null;
  /**
   * Can be null when no SIM is present; the timer task checks for that before using it.
   */
  String _sIMSI = "";
  private int INTENT_CODE = 2678;     // 充值框返回的请求码
  /**
   * Shown as the title button text by setMobileCompanyName, which turns null into an empty string.
   */
  String _sMobileCompany = "";
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
  
    Log.v(TAG,"onCreate");
    
    // The layout must be set before parseCommand, because a RATE field writes into txtRateDesc
    // through findViewById.
    setContentView(R.layout.recharge_sms);    
    Intent intent = getIntent();
    if (intent != null)
    {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
        parseCommand(sCmd);
      }
    }

    // Runs after parseCommand because it puts _sUserID into the user label.
    setupControls();
   
    // This runs after setupControls because the timer thread later has _alPrice refilled and
    // refreshPriceList called on the UI thread, which needs _listAdapter to exist already.
    getOperatorsDenomination();
  }

  @Override
  public void onStart() {
    LogManager.Debug(getClass(), "RechargeSMS : onStart()");
    super.onStart();
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 设置GUI窗口命令解析
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void parseCommand(String sCmd) {
    // With no command, every field keeps its default: rate 100, empty IDs and token.
    if (sCmd == null || sCmd.length() <= 0) {
      
      return;
    }

    LogManager.Debug(getClass(), "ReChargeSMS::parseCommand , sCmd=" + sCmd);

    if (!sCmd.startsWith("CMD:CHARGE")) {
      LogManager.ErrorLog(getClass(), "ReChargeSMS::parseCommand , command not startsWith CMD:CHARGE");
      return;
    }

    final String FIELD_SEPARATOR = "\t";
    // The limit -1 keeps trailing empty fields. For example, "CMD:CHARGE\tRATE:10\tUSERID:42"
    // gives three cells and sets a rate of 10 and a user ID of "42". Empty cells match no tag and
    // are skipped.
    String sAryCell[] = sCmd.split(FIELD_SEPARATOR, -1);
    if (sAryCell == null || sAryCell.length <= 0) {
      return;
    }

    String TAG_RATE = "RATE:";                   // 真实RMB与强代码内的平台币的比值
    String TAG_USERID = "USERID:";               // 强代码平台中的USERID,充值游戏金币时游戏不用管，因为充值要先充到USERID对应的帐号中，然后金币才会在各个游戏中通用
    String TAG_USER_SERVER_ID = "USER_SERVER_ID:"; // 如果是游戏充值,那么这个ID表示 玩家登陆的游戏服务器的ID
    String TAG_DYID = "DYID:";                   // 用户在强代码中的唯一ID，在购买商品完成后要用这个标识来物品
    String TAG_TOKEN = "TOKEN:";                 // 用户的购买 令牌，跟 DYID 配合购买商品

    String sRate;
    // Fields may come in any order. A repeated tag overwrites the earlier value, and unknown
    // cells, including the leading command cell, are ignored.
    for (int i = 0; i < sAryCell.length; i++) {
      if (sAryCell[i].startsWith(TAG_RATE)) {
        try {
          sRate = sAryCell[i].substring(TAG_RATE.length());
          // A rate that is not a number throws before the assignment, so the previous rate and
          // description text stay.
          _iRate = Integer.parseInt(sRate);

          TextView txtRateDesc = (TextView) findViewById(R.id.txtRateDesc);
          String sRateDesc = getString(R.string.recharge_rate_desc);
          // "%1" in the resource string is replaced by the rate; with the default that is "100".
          sRateDesc = sRateDesc.replace("%1", String.valueOf(_iRate));
          txtRateDesc.setText(sRateDesc);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (sAryCell[i].startsWith(TAG_USERID)) {
        _sUserID = sAryCell[i].substring(TAG_USERID.length());
      } else if (sAryCell[i].startsWith(TAG_USER_SERVER_ID)) {
        _sUserServerID = sAryCell[i].substring(TAG_USER_SERVER_ID.length());
      } else if (sAryCell[i].startsWith(TAG_DYID)) {
        _sDYID = sAryCell[i].substring(TAG_DYID.length());
      }else if (sAryCell[i].startsWith(TAG_TOKEN)) {
        _sToken = sAryCell[i].substring(TAG_TOKEN.length());
      }
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 初始化界面控件
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void setupControls() {
    Button btnTitle = (Button) findViewById(R.id.btnBuyTitle);
    TextView lblUserID = (TextView) findViewById(R.id.lblUserID);
    ListView lstSMSPrice = (ListView) findViewById(R.id.lstSMSPrice);
    Button sure = (Button) findViewById(R.id.btnA);
    Button cancel = (Button) findViewById(R.id.btnB);
    TextView txtRateDesc = (TextView) findViewById(R.id.txtRateDesc);

    // Left blank until setMobileCompanyName puts the operator name here.
    btnTitle.setText("");

    Tool.ScaleView(this, btnTitle);
    Tool.ScaleView(this, lblUserID);
    Tool.ScaleView(this, lstSMSPrice);
    Tool.ScaleView(this, sure);
    Tool.ScaleView(this, cancel);
    Tool.ScaleView(this, txtRateDesc);

    String sUserIDDesc = getString(R.string.recharge_userid);
    sUserIDDesc = sUserIDDesc.replace("%1", _sUserID);
    lblUserID.setText(sUserIDDesc);
    
    _listAdapter = new SMSArrayAdapter(this, _alPrice);
    lstSMSPrice.setAdapter(_listAdapter);
    // At this point the list is still empty, so this only sets the title and removes the divider,
    // and _iSelectedPos stays -1.
    refreshPriceList();

    lstSMSPrice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogManager.FrameworkLog(getClass(), "lstSMSPrice.setOnItemClickListener");
        if (_listAdapter != null) {
          // Invalidating makes every row redraw, so the old highlight clears and the tapped row
          // takes the focus background.
          _listAdapter.setSelectItem(position);
          _listAdapter.notifyDataSetInvalidated();
          _iSelectedPos = position;
        }
      }
    });
    
 // 确定按钮
    sure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        goCharge();
      }
    });

    // 取消按钮
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        closeMe(false);
      }
    });
    
  }
  
  /**
   * Both calls shown happen on the UI thread. Whenever the list is non-empty it resets the
   * selection to the first row, replacing any earlier choice.
   */
  private void refreshPriceList() {
    setMobileCompanyName();
    
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ListView lstSMSPrice = (ListView) findViewById(R.id.lstSMSPrice);
        lstSMSPrice.setDivider(null);

        if (_listAdapter == null) {
          return;
        }       
        if (_alPrice.size() > 0) {
          // 默认加载第一个选中
          _iSelectedPos = 0;
          _listAdapter.setSelectItem(0);
        }

        _listAdapter.notifyDataSetInvalidated();
      }
    });
  }
  
  
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 点击充值
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void goCharge() {
    // -1 means nothing is chosen, which also happens when the denomination load failed or has not
    // finished.
    if (_iSelectedPos < 0) {
      BaseHelper.showDialog(RechargeSMS.this, getString(R.string.recharge_hint), getString(R.string.recharge_no_select_money),
        android.R.drawable.ic_dialog_alert);
      return;
    }

    int iMoney = -1;
    try {
      String sMoney = _alPrice.get(_iSelectedPos);
      // A server entry that is not an integer, such as an empty string from a trailing comma,
      // leaves iMoney at -1, which the range check below rejects; "30" gives 30.
      iMoney = Integer.parseInt(sMoney);
    } catch (Exception e) {
    }

    // Accepts 1 through 10,000,000 RMB; a rejected value is appended to the message.
    if (iMoney <= 0 || iMoney > 10000000) {
      BaseHelper.showDialog(RechargeSMS.this, getString(R.string.recharge_hint), getString(R.string.recharge_money_out_of_range) + iMoney,
        android.R.drawable.ic_dialog_alert);
      return;
    }

    RechargeBySMS(iMoney);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // 短信充值
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void RechargeBySMS(int iRMB) {
    Intent intent = new Intent(RechargeSMS.this, BuyItem.class);
    // With this flag, a BuyItem instance already on top of the stack is reused instead of a new
    // one being created.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // For example, 30 RMB at a rate of 100 gives 3000 coins, and the item name is the prefix
    // followed by "3000".
    int iDYMoney = iRMB * _iRate;
    String sItemName = getString(R.string.recharge_subject_prefix) + String.valueOf(iDYMoney);

    // Uses the same tab-and-tag layout as the incoming command. TOTAL_FEE carries the RMB amount
    // and CHARGE_DY_MONEY carries the coin amount.
    String sCmd = String.format("CMD:CHARGE_FROM_ME" + "\t" + 
          "DYID:%s" + "\t" + "TOKEN:%s" + "\t" + "TOTAL_FEE:%d" + "\t" + "ITEM_NAME:%s" + "\t" + 
           "USER_ID:%s" + "\t" + 
          "CHARGE_DY_MONEY:%s",
        _sDYID, _sToken, iRMB, sItemName, 
         _sUserID, String.valueOf(iDYMoney));

    
    Bundle bundle = new Bundle();
    bundle.putString(Config.NAME_MSG_NOTIFY_BUNDLE, sCmd);
    intent.putExtras(bundle);

    // The outcome comes back to onActivityResult under INTENT_CODE.
    startActivityForResult(intent, INTENT_CODE);
  }
  // 关闭进度条
  void closeProgress()
  {
    // Exceptions from dismiss are caught, and nulling the field makes repeated calls from either
    // thread do nothing.
    try
    {
      if (_Progress != null)
      {
        _Progress.dismiss();
        _Progress = null;
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes with a canceled result. Other keys return false without calling the superclass
    // handler.
    boolean bHandled = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      closeMe(false);
      bHandled = true;
    }
    return bHandled;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // Dismisses a dialog that may still be up if the screen closes while the request is running.
    closeProgress();
    
    Window w = getWindow();
    Tool.unbindWindowDrawables(w);
    System.gc();
  }
  
  //***************************************************************************
  // 设置文本框信息
  //***************************************************************************
  public void SetTextValue(TextView view, String text)
  {
   if(view == null)
   {
    LogManager.ErrorLog(getClass(), "Recharge::SetTextValue , view == null --> return;");
    return;
   }
   if(text != null)
   {
    view.setText(text);
   }
  }
  
  // 通过接口获取短信充值面额
  private void getOperatorsDenomination()
  {
    
    TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    _sIMSI = telManager.getSubscriberId();
    
    if( _bTest )
    {
      _sIMSI = "46000";
    }
    
    // The operator name comes from the subscriber ID before any request is made and is shown later
    // when the list refreshes.
    _sMobileCompany = Tool.getMobileCompany(_sIMSI);
    _Progress = BaseHelper.showProgress(this, null, getString(R.string.recharge_initing), false, true);

    // A daemon timer runs a one-shot task after 1 ms, so the network call stays off the UI thread.
    final Timer timer = new Timer("getOperatorsDenominationTimer2", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {

        String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
        // Without a SIM card the subscriber ID is null, so there is no prefix to look up.
        if (_sIMSI == null || _sIMSI.length() < 5) {
          handlergetDenominationError();
          return;
        }
        // Only the first five characters are sent, both as the query value and inside the
        // signature.
        String sPreIMSI = _sIMSI.substring(0, 5);

        // The signature is the MD5 of the prefix followed by the configured key; both values are
        // URL-encoded.
        String sData = String.format("imsi=%s&sign=%s",
            Tool.encodeValue(sPreIMSI), 
            Tool.encodeValue(Tool.md5( sPreIMSI + MD5_SIGN_KEY))
            );
        
        String sURL = Config.ROOT_NEW_API_URL + Config.URL_GET_OPERATOR_DENOMINATION + sData;
        
        LogManager.Debug(getClass(), "sURL=" + sURL);

        HttpGet clsHttpGet = new HttpGet();
        String sContent;
        HttpClient client = new DefaultHttpClient();
        try
        {
          HttpParams httpParams = client.getParams();
          // 20-second connect and read timeouts; a timeout throws and goes to the error path.
          HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
          HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);

          clsHttpGet.setURI(new URI(sURL));
          HttpResponse response = client.execute(clsHttpGet);
          if (response.getStatusLine() == null) {
            handlergetDenominationError();
            return;
          }
          if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            handlergetDenominationError();
            return;
          }

          HttpEntity entity = response.getEntity();
          if (entity == null) {
            handlergetDenominationError();
            return;
          }

          sContent = EntityUtils.toString(entity);

        } catch (Exception e)
        {
          e.printStackTrace();
          handlergetDenominationError();
          return;
        } finally
        {
          // Runs on every path, including the early returns above.
          client.getConnectionManager().shutdown();
        }

        try 
        {
          // sContent is always set here, because each failure above returns first.
          JSONObject obj = new JSONObject(sContent);  
          
          int iRtnCode = 0;
          String sRtnIMSI, sDenomination;
          try
          {
            // The status arrives as a string; only 100 counts as success. A missing key or a
            // non-number throws into the catch below.
            iRtnCode = Integer.parseInt(obj.getString("status"));
            if(iRtnCode != 100)
            {
              handlergetDenominationError();
              return;
            }
            
            sRtnIMSI = obj.getString("imsi");
            sDenomination = obj.getString("denomination");        
            LogManager.Debug(getClass(), "sRtnIMSI=" + sRtnIMSI + ",sDenomination=" + sDenomination);
            
          }
          catch (Exception e)
          {
            handlergetDenominationError();
            return;
          }
          
          // Dismissed before the prefix check, so both branches below already have it closed; the
          // error handler's second closeProgress call then does nothing.
          closeProgress();

          // The server must echo back the same prefix, ignoring case, or the result is rejected.
          if(!sRtnIMSI.equalsIgnoreCase(sPreIMSI))
          {
            handlergetDenominationError();
          }
          else if(sDenomination != null)
          {
            // _alPrice is the list the adapter displays, so refilling it changes the rows; that is
            // done on the UI thread, where the list reads it. refreshPriceList then selects the
            // first entry and redraws.
            runOnUiThread(new Runnable() {
              public void run()
              {
                _alPrice.clear();
                // For example, "10,20,50" gives three rows; "10,20," adds a trailing empty row,
                // which goCharge refuses if it is picked.
                String sAryPrice[] = sDenomination.split(",", -1);
                for(int i=0; i<sAryPrice.length; i++)
                {
                  _alPrice.add(sAryPrice[i]);
                }

                refreshPriceList();
              }
            });
          } else {
            handlergetDenominationError();
          }
          
        } 
        catch (JSONException e)
        {
          e.printStackTrace();
          handlergetDenominationError();

        }     
      }
    }, 1);
  }
  
  /**
   * Called from the timer thread: it dismisses the progress dialog there and shows the failure
   * dialog on the UI thread.
   */
  private void handlergetDenominationError() 
  {
    closeProgress();
    runOnUiThread(new Runnable() {

      public void run() 
      {
        showFailedDialog( RechargeSMS.this, android.R.drawable.ic_dialog_alert );
      }
    });
  }
  
  private void showFailedDialog(Activity context, int icon) {
    // The user may have left the screen while the request ran; a finished screen takes no dialog.
    if (context.isFinishing()) {
      return;
    }
    AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
    tDialog.setIcon(icon);
    tDialog.setTitle(getString(R.string.recharge_hint));
    tDialog.setMessage(getString(R.string.remote_call_failed));
    // Pressing OK closes the whole screen with a canceled result.
    tDialog.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        runOnUiThread(new Runnable() {
          public void run() {
            closeMe(false);
          }
        });
      }
    });
    tDialog.show();
  }
  
  /**
   * Sets the result before finish so the caller receives it.
   */
  private void closeMe(boolean bChargeSuccess) {
    if (bChargeSuccess) {
      setResult(RESULT_OK);
    } else {
      setResult(RESULT_CANCELED);
    }

    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other outcome from BuyItem, such as canceled, keeps this screen open so another amount
    // can be picked.
    if (requestCode == INTENT_CODE) {
      if (resultCode == RESULT_OK) {
        closeMe(true);
      }
    }
  }
  
  private void setMobileCompanyName()
  {
    if( _sMobileCompany == null )
    {
      _sMobileCompany = "";
    }
    
    runOnUiThread(new Runnable() {

      public void run() 
      {
        Button btnTitle = (Button) findViewById(R.id.btnBuyTitle);
        btnTitle.setText(_sMobileCompany);
      }
    });
  }
}
