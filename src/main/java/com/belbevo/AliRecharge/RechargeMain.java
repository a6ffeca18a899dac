/*
 * Lets the user pick SMS, Alipay or bank card payment by tapping one of three images, then starts
 * the matching activity for a result. onCreate takes the command string from the intent extras,
 * and goCharge forwards it with a pay type. ChangeBackPic records the choice in _iChoose and
 * highlights that image. setupControls preselects a choice from the carrier found for the
 * subscriber ID. A RESULT_OK from a child finishes this screen silently. Cancel or back sends a
 * CHARGE_RESULT message with STATUS:-1, then finishes.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

public class RechargeMain extends Activity {

	/**
	 * _bTest replaces the intent command with a built-in sample; _bTestPaySMS forces a fixed
	 * subscriber ID so SMS payment is offered.
	 */
	boolean _bTest = false;
	boolean _bTestPaySMS = false;

	/**
	 * Passed to the child unchanged; when it is null or empty, no extras are attached at all.
	 */
	String _sCmd = "";

	private ImageView[] _aryButton = null;

	/**
	 * Stays -1 until ChangeBackPic runs; setupControls always performs one click, so after
	 * onCreate it is 0, 1 or 2.
	 */
	int _iChoose = -1;

	/**
	 * Alipay and bank card share 9468 and are told apart only by the pay type extra.
	 */
	private int INTENT_CODE_SMS = 7456;
	private int INTENT_CODE_ALIPAY = 9468;

	/**
	 * Null or empty means no known carrier, which disables SMS payment in goCharge.
	 */
	String _sMobileCompany = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_main);

		if (_bTest)
			_sCmd = "CMD:CHARGE\tUSERID:tester@mail.example\tUSER_SERVER_ID:30654\tDYID:10000000000000001\tTOKEN:YOUR_TOKEN\tPRICE_LIST:1,5,10\tLAN:mgb\tRATE:100"; 		else
		{
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					_sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
					

					
				}
			}
		}

		setupControls();

	}

	private void setupControls() {

		ImageView iv360 = (ImageView) findViewById(R.id.iv360);
		Button btnChargeTitle = (Button) findViewById(R.id.btnChargeTitle);
		ImageView ivPayBg = (ImageView) findViewById(R.id.ivPayBg);
		
		TextView btnSMS = (TextView) findViewById(R.id.btnSMS);
		TextView btnBank = (TextView) findViewById(R.id.btnBank);
		TextView txtSMSDesc = (TextView)findViewById(R.id.txtSMSDesc);
		
		ImageView ivAliPay = (ImageView) findViewById(R.id.ivAliPay);
		ImageView img1 = (ImageView) findViewById(R.id.ivOne);
		ImageView img2 = (ImageView) findViewById(R.id.ivTwo);
		ImageView img3 = (ImageView) findViewById(R.id.ivBank);

		Button sure = (Button) findViewById(R.id.btnA);
		Button cancel = (Button) findViewById(R.id.btnB);

		Tool.ScaleView(this, iv360);
		Tool.ScaleView(this, btnChargeTitle);
		Tool.ScaleView(this, ivPayBg);

		
		Tool.ScaleView(this, btnBank);
		Tool.ScaleView(this, btnSMS);
		Tool.ScaleView(this, ivAliPay);
		
		Tool.ScaleView(this, img1);
		Tool.ScaleView(this, img2);
		Tool.ScaleView(this, img3);
		Tool.ScaleView(this, txtSMSDesc);
		
		Tool.ScaleView(this, sure);
		Tool.ScaleView(this, cancel);

		// Index order matters: goCharge treats 0 as SMS, 1 as Alipay and 2 as bank card.
		_aryButton = new ImageView[] { img1, img2, img3 };

		_aryButton[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ChangeBackPic(0);

			}
		});

		_aryButton[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeBackPic(1);

			}
		});

		_aryButton[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeBackPic(2);

			}
		});

		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				goCharge();

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMe(false);
			}
		});

		// 默认取得手机对应的运营商
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String sIMSI = telManager.getSubscriberId();
		if (_bTestPaySMS)
			sIMSI = "460036011670681"; // 中国电信

		_sMobileCompany = Tool.getMobileCompany(sIMSI);

		// performClick runs the listener at once, so _iChoose becomes 0 with a known carrier and 1
		// otherwise.
		if (_sMobileCompany != null && _sMobileCompany.length() > 0)
			_aryButton[0].performClick();
		else
			_aryButton[1].performClick();
	}

	private void goCharge() {

		String sPayType = "";
		Intent intent = null;
		int iIntentCode = 0;

		if (_iChoose == 0) // 手机SMS支付
		{
			// Without a carrier the SMS choice only shows a toast and leaves the screen open.
			if (_sMobileCompany == null || _sMobileCompany.length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.recharge_main_reject_sms_desc, Toast.LENGTH_LONG).show();
				return;
			}

			intent = new Intent(RechargeMain.this, RechargeSMS.class);
			iIntentCode = INTENT_CODE_SMS;
		} else if (_iChoose == 1) { // 支付宝
			intent = new Intent(RechargeMain.this, Recharge.class);
			iIntentCode = INTENT_CODE_ALIPAY;

			// Recharge receives this to tell Alipay from bank card, since both launch the same
			// activity.
			sPayType = Config.VALUE_PAY_TYPE_ALI;
		} else if (_iChoose == 2) { // 银行卡
			intent = new Intent(RechargeMain.this, Recharge.class);
			iIntentCode = INTENT_CODE_ALIPAY;
			sPayType = Config.VALUE_PAY_TYPE_BANK;
		} else {
			LogManager.ErrorLog(this.getClass(), "RechargeMain::goCharge , _iChoose out of range");
			return;
		}

		if (intent != null) {

			// SINGLE_TOP stops a second Recharge or RechargeSMS instance from stacking if one is
			// already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The pay type travels only together with the command, so an empty command also drops
			// the pay type.
			if (_sCmd != null && _sCmd.length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putString(Config.NAME_MSG_NOTIFY_BUNDLE, _sCmd);

				bundle.putString(Config.NAME_PAY_TYPE_BUNDLE, sPayType);
				intent.putExtras(bundle);

			}

			startActivityForResult(intent, iIntentCode);
		}
	}

	private void ChangeBackPic(int iChoose) {
		_iChoose = iChoose;
		// Resetting every image before highlighting keeps exactly one shown as focused; iChoose
		// outside 0 to 2 would throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < _aryButton.length; i++) {
			_aryButton[i].setImageResource(R.drawable.bt_pay_normal_01);
		}

		_aryButton[iChoose].setImageResource(R.drawable.bt_pay_focus_01);

	}

	@Override
	public void onBackPressed() {
		LogManager.Debug(this.getClass(), "RechargeMain::onBackPressed()");
		// Back is treated as a cancel, so the caller still receives STATUS:-1.
		closeMe(false);
	}

	private void closeMe(boolean bChargeSuccess) {

		// Only the failure path sends a message; on success the child activity is left to report
		// the outcome.
		if (bChargeSuccess == false) {

			String sMsg = "CMD:CHARGE_RESULT\tSTATUS:-1";

			try {
				ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		finish();
	}

	@Override
	protected void onDestroy() {
		LogManager.Debug(this.getClass(), "RechargeMain::onDestroy");
		super.onDestroy();

		Window w = getWindow();
		Tool.unbindWindowDrawables(w);
		System.gc();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK leaves this screen open so the user can choose again.
		if (requestCode == INTENT_CODE_SMS || requestCode == INTENT_CODE_ALIPAY)
		{
			if (requestCode == INTENT_CODE_SMS && resultCode == RESULT_OK) 
			{
				closeMe(true);
			}
				
			if (requestCode == INTENT_CODE_ALIPAY && resultCode == RESULT_OK)
				closeMe(true);
		}
		
	}

}
