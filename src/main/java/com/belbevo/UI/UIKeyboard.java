/*
 * Text-entry overlay: the constructor stacks a background image, a close button, an EditText and a
 * Send button at fixed pixel positions. setVisibility shows or hides the soft keyboard along with
 * the panel, and each show clears the field. Enter, D-pad centre or Send builds an
 * AiwiPacketSendText from the public moduleId, sceneId, viewId and keyId fields plus the field
 * text, and hands it to ProtocolManager. The caller positions the panel and must set those ids
 * before text is sent.
 */
package com.belbevo.UI;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belbevo.AiwiPacket.AiwiPacketSendText;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;

public class UIKeyboard extends FrameLayout implements UIKeyboardInterface {
    /**
     * Kept only so sendText can pass it to ProtocolManager.
     */
    private Context _context = null;

    /**
     * 输入框.
     */
    private EditText editText;

	/**
	 * 模块ID.
	 */
	public int moduleId;
	
	/**
	 * 场景ID.
	 */
	public short sceneId;
	
	/**
	 * 视图Id.
	 */
	public short viewId;
	
	/**
	 * 键盘ID.
	 */
	public byte keyId;

    /**
     * 构造函数，创建键盘，在调用的出去设置好位置即可.
     *
     * @param context 上下文.
     */
    public UIKeyboard(Context context) {
        super(context);
        this._context = context;
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so every size and
        // margin below is in raw pixels and the display metrics do not scale it.
        DisplayMetrics displayMetrics = Tool.getTrueScreenDisplay(context);


        //背景图片
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                Config.VIEW_HEIGHT, displayMetrics));
        // The background covers Config.VIEW_WIDTH by Config.VIEW_HEIGHT from the top-left corner.
        frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayoutParams.leftMargin = 0;
        frameLayoutParams.topMargin = 0;
        ImageView backgroundView = new ImageView(context);
        backgroundView.setLayoutParams(frameLayoutParams);
        backgroundView.setImageResource(R.drawable.bg_login);
        this.addView(backgroundView);


        //关闭按钮
        frameLayoutParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 64f,
                displayMetrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 28f, displayMetrics));
        frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 221f, displayMetrics);
        frameLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 7f, displayMetrics);
        Button backButton = new Button(context);
        backButton.setLayoutParams(frameLayoutParams);
        backButton.setBackgroundResource(R.drawable.btn_back_small);
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the close button, even the first down, hides the panel through the
                // overridden setVisibility, which also hides the soft keyboard. Returning true
                // consumes the event.
                UIKeyboard.this.setVisibility(GONE);
                return true;
            }
        });
        this.addView(backButton);


        //键盘输入框
        frameLayoutParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 320f,
                displayMetrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 220f, displayMetrics));
        frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayoutParams.leftMargin = 0;
        // A top margin of 42 px puts the field below the close button, which ends at 7 + 28 = 35
        // px.
        frameLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 42f, displayMetrics);
        this.editText = new EditText(context);
        this.editText.setLayoutParams(frameLayoutParams);

        this.editText.setFocusable(true);  // 设置可获得焦点
        this.editText.setFocusableInTouchMode(true);  // 设置可以触屏
        this.editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN sends, so one Enter press sends once, and that key is consumed so
                // the field gets no newline. Returning false leaves other keys to the EditText.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        UIKeyboard.this.sendText();
                        return true;
                    }
                }
                return false;
            }
        });

        this.addView(this.editText);


        //提交按钮
        frameLayoutParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100f,
                displayMetrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 40f, displayMetrics));
        frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 221f, displayMetrics);
        // A top margin of 280 px puts Send below the field, which ends at 42 + 220 = 262 px.
        frameLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 280f, displayMetrics);
        Button sendButton = new Button(context);
        sendButton.setLayoutParams(frameLayoutParams);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UIKeyboard.this.sendText();
            }
        });
        this.addView(sendButton);
    }

    @Override
    public void setVisibility(int visibility) {
        // Any value other than VISIBLE, whether INVISIBLE or GONE, hides the soft keyboard. Each
        // show starts with an empty, focused field.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            this.showKeyboard();
            this.editText.setText("");
            this.editText.requestFocus();
        } else {
            this.hideKeyboard();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every touch, so no touch on the panel is passed on from it.
        return true;
    }

    @Override
    public void release() {
        // The keyboard is hidden before children are removed because hideKeyboard needs editText's
        // window token. editText is null afterwards, so setVisibility, showKeyboard, hideKeyboard
        // and sendText must not be called after release.
        this.hideKeyboard();
        this.removeAllViews();
        this.editText = null;
    }

    /**
     * 显示键盘.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideKeyboard does
        // whenever the panel is hidden or released.
        imm.showSoftInput(this.editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 隐藏键盘.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was shown implicitly or forced.
        imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
    }

    /**
     * 发送编辑文本.
     */
    private void sendText() {
        if (this._context == null) {
            LogManager.ErrorLog(this.getClass(), "sendText, _context == null");
        } else {
            // The ids are copied from the public fields; any id the caller never set is sent as 0.
            AiwiPacketSendText sendText = new AiwiPacketSendText();
            sendText.moduleId = this.moduleId;
			sendText.sceneId = this.sceneId;
			sendText.viewId = this.viewId;
			sendText.keyId = this.keyId;
			// Empty text is sent as well, since nothing checks the length.
			sendText.text = this.editText.getText().toString();
			// Send failures are printed and swallowed; the packet is still released, and the field
			// is cleared only once the text was sent.
			try {
				ProtocolManager.singleton().sendText(_context, sendText);
				this.editText.setText("");
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendText.release();
        }
    }
}
