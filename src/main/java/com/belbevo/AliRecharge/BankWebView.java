/*
 * Runs a bank payment page in a WebView and reports success when the page reaches a callback
 * address. onCreate loads the URL from the launching intent's extras and shows a progress dialog,
 * which stays up until the WebView client first intercepts a navigation. When a navigation starts
 * with Config.URL_BANK_CALLBACK, closeMe sends a CHARGE_RESULT success message through
 * ProtocolManager, sets RESULT_OK and finishes. onDestroy releases the WebView and the window
 * drawables.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

public class BankWebView extends Activity {

	WebView wvPay = null;

	private ProgressDialog mProgress = null;

	@Override
	protected void onDestroy() {
		LogManager.Debug(this.getClass(), "BankWebView::onDestroy");
		super.onDestroy();

		// The WebView is emptied and destroyed after super.onDestroy, then nulled so this activity
		// no longer holds it.
		wvPay.removeAllViews();
		wvPay.destroy();
		wvPay = null;

		Window w = getWindow();
		Tool.unbindWindowDrawables(w);
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_bank);

		wvPay = (WebView) findViewById(R.id.wvPay);

		Tool.ScaleView(this, wvPay);

		String sURL = "";
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				sURL = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
				// The fallback site is used only when extras exist and hold no URL; with no extras
				// the initial empty string is kept.
				if (Tool.isStringEmpty(sURL))
					sURL = "http://www.gamesite.example";
			}
		}

		wvPay.getSettings().setJavaScriptEnabled(true);

		wvPay.getSettings().setLightTouchEnabled(true);

		wvPay.setWebViewClient(new MyWebViewClient());

		wvPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Shown before loadUrl; the client's first intercepted navigation dismisses it via
		// closeProgress.
		mProgress = BaseHelper.showProgress(BankWebView.this, null, getString(R.string.recharge_initing), false, true);

		LogManager.Debug(this.getClass(), "BankWebView,sURL=" + sURL);
		
		wvPay.loadUrl(sURL);

	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
			// Returning true makes the WebView skip loading the callback URL, because the activity
			// closes instead; false lets the WebView load any other URL itself.
			boolean bRet = true;
			LogManager.Debug(this.getClass(), "BankWebView, current url=" + url);
			// The dialog closes on the first intercepted navigation, whether or not it is the
			// callback.
			closeProgress();

			if (url.startsWith(Config.URL_BANK_CALLBACK)) {
				closeMe(true);
			} else
				bRet = false;
			return bRet;
		}
	}

	private void closeMe(boolean bSuccess) {

		// In this class closeMe is called only from the callback branch, with true.
		if (bSuccess) {

			String sMsg = "CMD:CHARGE_RESULT\tSTATUS:0";

			try {
				ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK);
		} else
			setResult(RESULT_CANCELED);

		finish();
	}

	void closeProgress() {
		try {
			// Nulling after dismiss makes repeated calls do nothing.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
