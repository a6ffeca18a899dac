/*
 * Shows a full-screen text entry box in response to a tab-separated "CMD:POP_TEXT" command string
 * and sends the typed text back through ProtocolManager. onCreate parses the command into the
 * current fields and builds the layout, while onNewIntent parses a later command into the "Again"
 * fields and then either closes the screen or adopts the new type and ID and re-lays out the
 * controls. Sizes and positions are given in units of a 640x960 reference screen and scaled to the
 * real display. Each send stores its text in GlobalVar.LAST_INPUT_TEXT, which the Modify button
 * puts back into the box.
 */
package com.belbevo.Stage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belbevo.AiwiPacket.PacketReplyTextInput;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

public class InputText extends BaseActivity {
	Button _btnBack = null;
	EditText _txtInput = null;
	ImageView _ivButtonBK = null;
	Button _btnSend = null;
	Button _btnModify = null;
	boolean _bSingleLine = true;
	boolean _bAgainSingleLine = true;
	int _iInputID = 0;
	boolean _bPortrait = false;
	int _iType = 0;
	/**
	 * The "Again" fields receive values parsed from a later intent, so they can be compared with
	 * the current request before replacing it.
	 */
	int _iAgainInputID = 0;
	boolean _bAgainPortrait = false;
	int _iAgainType = 0;

	/**
	 * Scale factors are set once in initLayout and reused by every setupControls call; they stay
	 * 1.0 until initLayout runs.
	 */
	float _scaleX = 1.0f;
	float _scaleY = 1.0f;
	float _scale = 1.0f;

	@Override
	protected void onDestroy() {
		LogManager.Debug(getClass(), "InputText::onDestroy");
		super.onDestroy();

		// Drawables are unbound from the window after the base teardown, and a collection is then
		// requested.
		Window w = getWindow();
		Tool.unbindWindowDrawables(w);
		System.gc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
			if (sCmd != null) {
				LogManager.Debug(getClass(), "InputText,onNewIntent, sCmd=" + sCmd);
				parseCommand(sCmd, true);
				// Type -1 is a close request: input ID -1 closes whatever is shown, otherwise only
				// a matching ID closes it, and closeMe(false) sends no reply.
				if (_iAgainType == -1) {
					// kill输入框
					if (_iAgainInputID == -1) {
						closeMe(false);
					} else if (_iAgainInputID == _iInputID) {
						closeMe(false);
					}
				} else if (_iAgainType != _iType || _iAgainInputID != _iInputID) {
					_iType = _iAgainType;
					_iInputID = _iAgainInputID;
					_bSingleLine = _bAgainSingleLine;

					setupControls();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which initLayout calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String sCmd = bundle.getString(Config.NAME_MSG_NOTIFY_BUNDLE);
				if (sCmd != null)
					parseCommand(sCmd, false);
			}
		}

		// Runs after parsing because the layout depends on _bPortrait, _bSingleLine and _iType.
		initLayout();
	}

	/**
	 * Strings not starting with the POP_TEXT prefix leave every field unchanged; bAgain selects
	 * whether the current or the "Again" fields are written. Example:
	 * "CMD:POP_TEXT\tTYPE:22\tINPUT_ID:7\tPORTRAIT:1" gives type 22, ID 7, portrait true and, as
	 * 22 is not a multi-line type, single line.
	 */
	private void parseCommand(String sCmd, boolean bAgain) {
		LogManager.Debug(getClass(), "InputText::parseCommand , sCmd=" + sCmd);
		if (sCmd != null && sCmd.length() > 0 && sCmd.startsWith("CMD:POP_TEXT\t")) {
			// The -1 limit keeps trailing empty cells instead of dropping them.
			String[] sAryCell = sCmd.split("\t", -1);
			if (sAryCell.length > 0) {
				String TAG_TYPE = "TYPE:";
				String TAG_INPUT_ID = "INPUT_ID:";
				String TAG_PORTRAIT = "PORTRAIT:";
				int iType = 0;
				for (int i = 0; i < sAryCell.length; ++i) {
					if (sAryCell[i].startsWith(TAG_TYPE)) {
						if (bAgain == false) {
							try {
								// A non-numeric value prints the stack trace and leaves both the
								// local and the field unchanged.
								iType = Integer.valueOf(sAryCell[i].substring(TAG_TYPE.length()));
								_iType = iType;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								iType = Integer.valueOf(sAryCell[i].substring(TAG_TYPE.length()));
								_iAgainType = iType;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (sAryCell[i].startsWith(TAG_INPUT_ID)) {
						try {
							if (bAgain == false)
								_iInputID = Integer.valueOf(sAryCell[i].substring(TAG_INPUT_ID.length()));
							else
								_iAgainInputID = Integer.valueOf(sAryCell[i].substring(TAG_INPUT_ID.length()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (sAryCell[i].startsWith(TAG_PORTRAIT)) {
						if (bAgain == false) {
							// Any value other than "1", including an empty one, means landscape.
							if (sAryCell[i].substring(TAG_PORTRAIT.length()).equalsIgnoreCase("1"))
								_bPortrait = true;
							else
								_bPortrait = false;
						} else {
							if (sAryCell[i].substring(TAG_PORTRAIT.length()).equalsIgnoreCase("1"))
								_bAgainPortrait = true;
							else
								_bAgainPortrait = false;
						}
					}
				}
				// The local iType stays 0 when no TYPE cell parses, so a command without a type
				// gets the multi-line box.
				if (iType == 0 || iType == 6 || iType == 20 || iType == 26) {
					if (bAgain == false) {
						_bSingleLine = false;
					} else {
						_bAgainSingleLine = false;
					}
				} else {
					if (bAgain == false) {
						_bSingleLine = true;
					} else {
						_bAgainSingleLine = true;
					}
				}
			}
		}
	}

	private void initLayout() {
		DisplayMetrics displayMetrics = Tool.getTrueScreenDisplay(this);

		float scaleX;
		float scaleY;
		if (_bPortrait) {
			// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this is pixels
			// divided by 640. Example: a 1080x1920 portrait display gives scaleX 1.6875 and scaleY
			// 2.0.
			scaleX = displayMetrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					640.0f, displayMetrics);
			scaleY = displayMetrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					960.0f, displayMetrics);
		} else {
			// Landscape swaps the pairing, dividing the width by 640 for scaleY and the height by
			// 960 for scaleX.
			scaleY = displayMetrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					640.0f, displayMetrics);
			scaleX = displayMetrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					960.0f, displayMetrics);
		}
		float scale;
		// The smaller factor scales items that keep their proportions, such as font sizes and the
		// back button; 1.6875 in the example above.
		if (scaleX <= scaleY)
			scale = scaleX;
		else
			scale = scaleY;

		LogManager.Debug(getClass(), "InputText, displayMetrics.widthPixels=" + displayMetrics.widthPixels
				+ ",displayMetrics.heightPixels=" + displayMetrics.heightPixels + ",scaleX=" + scaleX + ",scaleY="
				+ scaleY);
		_scaleX = scaleX;
		_scale = scale;
		_scaleY = scaleY;

		// 背景
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundResource(R.drawable.bg_login);
		ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout, rootParam);

		// Views must exist before they are added; FrameLayout draws later children on top, so the
		// add order sets stacking.
		setupControls();

		if (_btnBack != null)
			layout.addView(_btnBack);
		if (_txtInput != null)
			layout.addView(_txtInput);
		if (_ivButtonBK != null)
			layout.addView(_ivButtonBK);
		if (_btnModify != null)
			layout.addView(_btnModify);
		if (_btnSend != null)
			layout.addView(_btnSend);

		if (_bPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setInputMethodType();
	}

	/**
	 * Each view is created only on the first call, keeping its listeners and text; layout params
	 * are rebuilt on every call from the current portrait, single-line and scale values.
	 */
	private void setupControls() {
		float scaleX = _scaleX;
		float scaleY = _scaleY;
		float scale = _scale;

		// 返回按钮
		if (_btnBack == null) {
			_btnBack = new Button(this);
			_btnBack.setBackgroundResource(R.drawable.btn_back_press);
			_btnBack.setText(R.string.qrcode_btn_back);
			_btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
			_btnBack.setTextColor(Color.rgb(150, 56, 82));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaleValue(118, scale),
					scaleValue(61, scale), Gravity.LEFT + Gravity.TOP);
			params.leftMargin = _bPortrait ? scaleValue(12, scaleX) : scaleValue(40, scaleX);
			params.topMargin = _bPortrait ? scaleValue(22, scaleY) : scaleValue(7, scaleY);
			_btnBack.setPadding(0, 0, 0, 0);
			_btnBack.setLayoutParams(params);
			_btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeMe(true);
				}
			});
		}

		// 输入编辑框
		int iEditHeight = scaleValue(76, scaleY);
		if (_bSingleLine == false) {
			if (_bPortrait) {
				iEditHeight = scaleValue(284, scaleY);
			} else {
				iEditHeight = scaleValue(148, scaleY);
			}
		}
		LogManager.Debug(getClass(), "InputText::setupControls, iEditHeight=" + iEditHeight);
		if (_txtInput == null) {
			_txtInput = new EditText(this);
			_txtInput.setBackgroundResource(R.drawable.keyin_single);
			_txtInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(45, scale));
		}
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(_bPortrait ? scaleValue(584, scaleX) : scaleValue(881, scaleX),
				iEditHeight, Gravity.LEFT + Gravity.TOP);
		params.leftMargin = _bPortrait ? scaleValue(27, scaleX) : scaleValue(40, scaleX);
		final int iEditBoxTop = _bPortrait ? scaleValue(133, scaleY) : scaleValue(114, scaleY);
		params.topMargin = iEditBoxTop;
		_txtInput.setLayoutParams(params);

		// 输入编辑框背景
		if (_ivButtonBK == null) {
			_ivButtonBK = new ImageView(this);
			_ivButtonBK.setBackgroundResource(R.drawable.keyin_background_p);
		}
		params = new FrameLayout.LayoutParams(_bPortrait ? scaleValue(584, scaleX) : scaleValue(881, scaleX),
				_bPortrait ? scaleValue(90, scaleY) : scaleValue(75, scaleY), Gravity.LEFT + Gravity.TOP);
		params.leftMargin = _bPortrait ? scaleValue(27, scaleX) : scaleValue(40, scaleX);
		// The background image sits directly under the edit box, and both buttons start one gap
		// below the box's bottom edge.
		params.topMargin = iEditBoxTop + iEditHeight;
		_ivButtonBK.setLayoutParams(params);

		// 发送按钮
		if (_btnSend == null) {
			_btnSend = new Button(this);
			_btnSend.setText(R.string.input_text_btn_send);
			_btnSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(30, scale));
			_btnSend.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			_btnSend.setBackgroundResource(R.drawable.btn_press);
			_btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String sText = _txtInput.getText().toString();
					// Text that Tool.isStringEmpty reports as empty is not sent.
					if (Tool.isStringEmpty(sText) == false) {
						sendText(true);
					}
				}
			});
		}
		int iButtonEditGapHeight = _bPortrait ? scaleValue(18, scaleY) : scaleValue(14, scaleY);
		params = new FrameLayout.LayoutParams(scaleValue(182, scaleX), scaleValue(50, scaleY), Gravity.LEFT
				+ Gravity.TOP);
		params.leftMargin = _bPortrait ? scaleValue(323, scaleX) : scaleValue(494, scaleX);
		params.topMargin = iEditBoxTop + iEditHeight + iButtonEditGapHeight;
		_btnSend.setPadding(0, 0, 0, 0);
		_btnSend.setLayoutParams(params);

		// 修改按钮
		if (_btnModify == null) {
			_btnModify = new Button(this);
			_btnModify.setText(R.string.input_text_btn_modify);
			_btnModify.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(30, scale));
			_btnModify.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			_btnModify.setBackgroundResource(R.drawable.btn_press);
			_btnModify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Puts the last sent text back in the box, replacing whatever is there.
					String sText = GlobalVar.LAST_INPUT_TEXT;
					_txtInput.setText(sText);
				}
			});
		}
		params = new FrameLayout.LayoutParams(scaleValue(182, scaleX), scaleValue(50, scaleY), Gravity.LEFT
				+ Gravity.TOP);
		params.leftMargin = _bPortrait ? scaleValue(131, scaleX) : scaleValue(283, scaleX);
		params.topMargin = iEditBoxTop + iEditHeight + iButtonEditGapHeight;
		_btnModify.setPadding(0, 0, 0, 0);
		_btnModify.setLayoutParams(params);

		// Without a previous text there is nothing to restore, so Modify starts disabled.
		if (Tool.isStringEmpty(GlobalVar.LAST_INPUT_TEXT) == true) {
			disableModifyButton();
		}

		_txtInput.setSingleLine(_bSingleLine);
		_txtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Modify is enabled only while the box is empty and a previous text exists; any typed
			// text disables it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					String sCurText = s.toString();
					if (Tool.isStringEmpty(sCurText)) {
						if (Tool.isStringEmpty(GlobalVar.LAST_INPUT_TEXT) == false) {
							enableModifyButton();
						}
					} else
						disableModifyButton();
				}

			}
		});

		setInputMethodType();
	}

	/**
	 * The cast truncates toward zero, e.g. 61 units at scale 1.6875 gives 102.9375, which becomes
	 * 102 px.
	 */
	private int scaleValue(int iValue, float scale) {
		return (int) (iValue * scale);
	}

	private void sendText(boolean bHaveResult) {
		String sText = _txtInput.getText().toString();
		PacketReplyTextInput packet = new PacketReplyTextInput();
		packet.iInputID = _iInputID;
		// Result byte 0 marks a real reply and 1 a cancel; a cancel still carries whatever text is
		// in the box.
		packet.bResult = (byte) (bHaveResult ? 0 : 1);
		packet.sText = sText;
		try {
			ProtocolManager.singleton().sendReplyInputText(getApplicationContext(), packet);
			// 更新最后一次输入文本
			GlobalVar.LAST_INPUT_TEXT = sText;
			enableModifyButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
		packet.release();
		// The box is cleared whether or not the send succeeded.
		_txtInput.setText("");
		// closeMe(false) avoids a second, cancel reply after the one just sent.
		if (_iType >= 20 && _iType <= 27)// 直接回车的输入模式，发送了一次，就返回
			closeMe(false);
	}

	@Override
	public void onBackPressed() {
		LogManager.Debug(getClass(), "InputText::onBackPressed()");
		closeMe(true);
	}

	/**
	 * Sets the base class flag before finishing and hides the keyboard; with bSendCancelCommand
	 * the reply goes out with result byte 1 before finish.
	 */
	private void closeMe(boolean bSendCancelCommand) {
		super.setCloseByMeFlag(true);
		Tool.hideVirtualKeyboard(this, _txtInput);
		if (bSendCancelCommand) {
			sendText(false);
		}
		finish();
	}

	private void setInputMethodType() {
		if (_txtInput != null) {
			// Types n and n+20 share a keyboard (2 signed decimal, 3 phone, 4 password, 5 email,
			// all others plain text); types 20 to 27 differ only in closing after one send.
			if (_iType == 2 || _iType == 22) {
				_txtInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if (_iType == 3 || _iType == 23) {
				_txtInput.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (_iType == 4 || _iType == 24) {
				_txtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (_iType == 5 || _iType == 25) {
				_txtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else {
				_txtInput.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			// The keyboard is shown again after every type change.
			Tool.showVirtualKeyboard(this, _txtInput);
		}
	}

	/**
	 * Tolerates being called before the Modify button exists.
	 */
	private void disableModifyButton() {
		if (_btnModify != null) {
			_btnModify.setEnabled(false);
		}
	}

	private void enableModifyButton() {
		if (_btnModify != null) {
			_btnModify.setEnabled(true);
		}
	}
}
