/*
 * Builds a full-screen overlay with a background view, a centered status image, a title, a
 * progress spinner, a message label and a button, all sized from a 640x960 design grid scaled to
 * the real screen. The constructor computes every position once, stacking each widget below the
 * previous one, and ends in PROGRESS_CIRCLE mode. setProgressType then picks which widgets show
 * and which image or button text is used. setVisibility and setTextContent act on the same
 * widgets, and the button reports a type number to onButtonClick, which subclasses must implement.
 */
package com.belbevo.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

abstract public class UIProgressMask extends FrameLayout implements UIProgressMaskCallback {
	
	public enum PROGRESS_TYPE {
		PROGRESS_BEFORE_QRCODE,  //Show progress circle only, connecting image hidden
		PROGRESS_CIRCLE,         //Show progress circle & connecting image, message text cleared
		DIALOG_BUTTON_OK,        //Show title, message and OK button
		CONNECT_OK,				 //Show connection success image
		SHOW_DLG_CREATE_HOTSPOT  //Show dialog to create hotspot
	};
	private View maskView = null;
	private ProgressBar progressBar = null;
	/**
	 * Design-pixel value, replaced in the constructor by the scaled size; it is used as both width
	 * and height of the spinner.
	 */
	private int PBR_WIDTH  = 66;
    private int PBR_GAP    = 30;
	private ImageView m_ivConnecting = null;
	private Button m_ibOK = null;
    /**
     * Design sizes, replaced in the constructor by pixel sizes: width scaled by scaleX, height by
     * scaleY.
     */
    private int IMG_CONNECT_WIDTH = 368;
    private int IMG_CONNECT_HEIGHT = 133;
	private int m_iConnectImgID = -1;
	private int m_iSuccessImgID = -1;
	/**
	 * Tracks the image resource now on m_ivConnecting, so setProgressType reloads only when the
	 * wanted image differs.
	 */
	private int m_iCurImgID = -1;
	
	private TextView m_lblMessage = null;
	private TextView m_lblTitle   = null;
	private int TITLE_HEIGHT = 100;
    private int BUTTON_WIDTH  = 160;
    private int BUTTON_HEIGHT = 80;
    /**
     * Used as the message label height and also, times scaleY, as the upward shift of the image
     * and title.
     */
    private int MESSAGE_TEXT_HEIGHT = 180;
	/**
	 * Smaller of the two axis ratios; fonts and the square spinner use it so they are not
	 * stretched on one axis.
	 */
	private float scale  = 1f;
	private float scaleX = 1f;
	private float scaleY = 1f;
	private PROGRESS_TYPE m_eProgressType = PROGRESS_TYPE.PROGRESS_CIRCLE;
	private int FONT_SIZE = 40;
	/**
	 * Scaled message font size, kept so setTextContent can size its inline image.
	 */
	private int _iFontSize = FONT_SIZE;
	
    private int WIDTH  = 640;
    private int HEIGHT = 960;
	
	public UIProgressMask(Context context) {
		super(context);
		
		int margin_left = 0;
        int margin_top  = 0;
        //-----Get Scale from Screen Resolution------------
        DisplayMetrics dm = Tool.getTrueScreenDisplay(context);
	    // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so each ratio is
	    // screen pixels over design pixels; a 1080x1920 screen gives scaleX 1.6875, scaleY 2.0 and
	    // scale 1.6875.
	    float fWidthRate = dm.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, WIDTH , dm);
	    float fHeightRate = dm.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, HEIGHT , dm);
	    scaleX = fWidthRate;
	    scaleY = fHeightRate;
	    scale = fWidthRate < fHeightRate ? fWidthRate : fHeightRate;
        			
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int left = margin_left;
		int top  = margin_top;
		LayoutParams layoutMask = new LayoutParams( width , height , Gravity.LEFT | Gravity.TOP );
		layoutMask.leftMargin = left; layoutMask.topMargin = top;

		maskView = new View(context);
		maskView.setLayoutParams(new LayoutParams(width, height));
		
		maskView.setBackgroundResource(R.drawable.bg_login);
		
		addView(maskView);
		
		
		IMG_CONNECT_WIDTH = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , IMG_CONNECT_WIDTH , dm) * scaleX );
    	IMG_CONNECT_HEIGHT = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , IMG_CONNECT_HEIGHT , dm)  * scaleY );
		width = IMG_CONNECT_WIDTH;
		height = IMG_CONNECT_HEIGHT;
		
		// Centers the image, then raises it by the scaled message height and clamps it at 0; on
		// 1080x1920 the height is 266, so top = (1920-266)/2 - 360 = 467.
		left = (dm.widthPixels - width) / 2;
		top = (dm.heightPixels - height) / 2;
		top -= (int)(MESSAGE_TEXT_HEIGHT * scaleY);
		if(top < 0) top = 0;
		LayoutParams layoutConnect = new LayoutParams( width , height , Gravity.LEFT | Gravity.TOP );
		layoutConnect.leftMargin = left; layoutConnect.topMargin = top;

		LogManager.Debug( UIProgressMask.class , "Image View Width(1)=" + width + " , Height=" + height );   
		
		m_ivConnecting = new ImageView(context);
		m_ivConnecting.setScaleType( ImageView.ScaleType.FIT_CENTER);
		//-------------- Image ID----------------------
		m_iConnectImgID = R.drawable.img_wifi_connect_success;
		m_iSuccessImgID = R.drawable.wifi_connected;
		
		m_ivConnecting.setImageResource( m_iConnectImgID );
		m_iCurImgID = m_iConnectImgID;
		
		m_ivConnecting.setLayoutParams(layoutConnect);
		addView(m_ivConnecting);
		
		
     	//---------Set TExt Size----
        int fontSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX , FONT_SIZE, dm) * scale);
        _iFontSize = fontSize;
        
        //--------Set m_lblTitle ---
        int iTitleHeight = (int)( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , TITLE_HEIGHT , dm) * scaleY);
        int iTitleLeft = 0;
        // Same vertical slot as the image, which is hidden in DIALOG_BUTTON_OK, the only mode that
        // shows the title.
        int iTitleTop  = (dm.heightPixels - iTitleHeight) / 2;
        iTitleTop -= (int)(MESSAGE_TEXT_HEIGHT * scaleY);
		if(iTitleTop < 0) iTitleTop = 0;
        int iTitleWidth  = dm.widthPixels;
        LayoutParams layoutTitle = new LayoutParams( iTitleWidth, iTitleHeight, Gravity.LEFT | Gravity.TOP);
        layoutTitle.leftMargin = iTitleLeft; layoutTitle.topMargin = iTitleTop;
        
        m_lblTitle = new TextView(context); 
        m_lblTitle.setLayoutParams(layoutTitle);
        
 	    m_lblTitle.setGravity(Gravity.CENTER);
 	    m_lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(fontSize * 1.5f) );
		m_lblTitle.setTextColor(Color.BLACK);
		m_lblTitle.setText(context.getString(R.string.belbevo_title_connect_failed));
		m_lblTitle.setVisibility(View.GONE);
		addView(m_lblTitle);
		
        
        //---------Set progressBar ---
		PBR_WIDTH  = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , PBR_WIDTH, dm) * scale);
        left = (dm.widthPixels - PBR_WIDTH) / 2;
        // top still holds the image's (possibly clamped) top, so the spinner sits one scaled gap
        // below the image; in the example 467+266+60 = 793.
        top = top + height + (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , PBR_GAP, dm) * scaleY);
        LayoutParams layoutPgr = new LayoutParams( PBR_WIDTH , PBR_WIDTH ,  Gravity.LEFT | Gravity.TOP );
        layoutPgr.leftMargin = left; layoutPgr.topMargin = top;
        
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge );
        progressBar.setLayoutParams(layoutPgr);    
                        
        addView(progressBar);
        
        
        //-------Set Message Text-------------
        top = top + PBR_WIDTH + (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , PBR_GAP, dm) *  scaleY);
        int iMessageLeft = left;
        int iMessageTop  = top;
        int iMessageWidth  = dm.widthPixels;
        int iMessageHeight = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , MESSAGE_TEXT_HEIGHT, dm) *  scaleY);
        // The label spans the full width, so its left margin is forced to 0 and the centering
        // comes from gravity.
        iMessageLeft = 0;
        LayoutParams layoutMessage = new LayoutParams( iMessageWidth, iMessageHeight, Gravity.LEFT | Gravity.TOP);
        layoutMessage.leftMargin = iMessageLeft; layoutMessage.topMargin = iMessageTop;
        
        m_lblMessage = new TextView(context); 
        m_lblMessage.setLayoutParams(layoutMessage);
        
 	    m_lblMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP );
		m_lblMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		m_lblMessage.setTextColor(Color.BLACK);
		addView(m_lblMessage);
		
		m_lblMessage.setText(context.getString(R.string.belbevo_connection_default));
		
		
		//---------Set Button "OK" ---
		top = iMessageTop + iMessageHeight + 20;
        int iButtonWidth  = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , BUTTON_WIDTH, dm) * scaleX);   
		int iButtonHeight = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX , BUTTON_HEIGHT, dm) * scaleY);        
        left = (dm.widthPixels - iButtonWidth) / 2;
		LayoutParams layoutButtonOk = new LayoutParams( iButtonWidth , iButtonHeight , Gravity.LEFT | Gravity.TOP );
		layoutButtonOk.leftMargin = left; layoutButtonOk.topMargin = top;		
		m_ibOK = new Button(context);
		m_ibOK.setLayoutParams(layoutButtonOk);
		
		m_ibOK.setBackgroundResource( R.drawable.btn_dialog_pos ); //default
		m_ibOK.setText( R.string.belbevo_button_ok );
		m_ibOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		m_ibOK.setTextColor(Color.BLACK);
		addView(m_ibOK);
		
		m_ibOK.setOnClickListener(new Button.OnClickListener() { 			
			@Override 
			public void onClick(View v) 
			{ 				
				// Sends 0 for DIALOG_BUTTON_OK and 1 for SHOW_DLG_CREATE_HOTSPOT; any other mode
				// falls back to 0.
				int iButtonType = 0;
				if( m_eProgressType == PROGRESS_TYPE.DIALOG_BUTTON_OK) 
					iButtonType = 0;
				else if( m_eProgressType == PROGRESS_TYPE.SHOW_DLG_CREATE_HOTSPOT )
					iButtonType = 1;
				onButtonClick( iButtonType );				
			} 
		});	
		
		
        //------DEFAULT-------------------
        setProgressType(PROGRESS_TYPE.PROGRESS_CIRCLE);
    }
	
    @Override
    public void setLayoutParams ( ViewGroup.LayoutParams params ){
    	super.setLayoutParams(params);
    }
    @Override
    public void setVisibility (int visibility){
    	super.setVisibility(visibility);
    	if(maskView != null){
	    	maskView.setVisibility( visibility );
	    	// The circle shows only with the two progress types, as setProgressType sets it.
	    	progressBar.setVisibility(m_eProgressType == PROGRESS_TYPE.PROGRESS_CIRCLE
	    			|| m_eProgressType == PROGRESS_TYPE.PROGRESS_BEFORE_QRCODE ? visibility : View.GONE);
	    	m_lblMessage.setVisibility(visibility);
    	}
    }
	/**
	 * Text without '#' is set as is; otherwise only the first '#' is replaced by an icon sized to
	 * the font: height 1.5 times the font, width 2.48 times that height, so a 67-pixel font gives
	 * a 249x100 icon.
	 */
	public void setTextContent(String sText){
		if(m_lblMessage != null){
			if(!sText.contains("#")){
				m_lblMessage.setText(sText);
			}
			else {
				//----------Set Image Span------------
                Drawable draw = this.getResources().getDrawable(R.drawable.android_connect_normal);
                draw.setBounds(0, 0, (int)( _iFontSize * 1.5d * 2.48d ) , (int)( _iFontSize * 1.5d ));
                ImageSpan span = new ImageSpan(draw);
                SpannableString spanStr = new SpannableString(sText);
                String sSpecialChar = "#";
                int iPos = sText.indexOf(sSpecialChar);
                spanStr.setSpan(span, iPos, iPos + sSpecialChar.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                
                m_lblMessage.setText(spanStr);
			}
		}
	}	
	
	
	
	/**
	 * Each branch sets the spinner, button, title and image visibility but never the message
	 * label's visibility. Only the two progress modes clear the message, so text for them has to
	 * be set after this call.
	 */
	public void setProgressType( PROGRESS_TYPE eProgressType ){
		m_eProgressType = eProgressType;
		if( m_eProgressType == PROGRESS_TYPE.PROGRESS_CIRCLE ){
			progressBar.setVisibility(View.VISIBLE);
			m_ibOK.setVisibility( View.GONE );
			
			//-------Don't show OK button, no Title ------------------
			m_lblTitle.setVisibility(View.GONE);
			m_ivConnecting.setVisibility(View.VISIBLE);
			m_lblMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP );
			m_lblMessage.setText("");
			//--------Change Image if Necessary----------
			if( m_iCurImgID != m_iConnectImgID ){
				m_ivConnecting.setImageResource( m_iConnectImgID );
				m_iCurImgID = m_iConnectImgID;
			}
		}
		else if( m_eProgressType == PROGRESS_TYPE.PROGRESS_BEFORE_QRCODE ){
			progressBar.setVisibility(View.VISIBLE);
			m_ibOK.setVisibility( View.GONE );
			
			//-------Don't show OK button, no Title ------------------
			m_lblTitle.setVisibility(View.GONE);
			m_lblMessage.setText("");
			//------Hide Image--------
			m_ivConnecting.setVisibility(View.GONE);
		}
		else if( m_eProgressType == PROGRESS_TYPE.DIALOG_BUTTON_OK ){
			progressBar.setVisibility(View.GONE);
			// Restores the OK text, which SHOW_DLG_CREATE_HOTSPOT replaces.
			m_ibOK.setText(R.string.belbevo_button_ok);
			m_ibOK.setVisibility( View.VISIBLE );
			
			m_ivConnecting.setVisibility(View.GONE);
			m_lblTitle.setVisibility(View.VISIBLE);
			// Dialog text is left-aligned, unlike the centered progress message.
			m_lblMessage.setGravity(Gravity.LEFT | Gravity.TOP );
		}
		else if( m_eProgressType == PROGRESS_TYPE.CONNECT_OK ){
			progressBar.setVisibility(View.GONE);
			m_ibOK.setVisibility( View.GONE );
			//-------Don't show OK button, no Title ------------------
			m_lblTitle.setVisibility(View.GONE);
			m_ivConnecting.setVisibility(View.VISIBLE);
			//--------Change Image if Necessary----------
			if( m_iCurImgID != m_iSuccessImgID ){
				m_ivConnecting.setImageResource( m_iSuccessImgID );
				m_iCurImgID = m_iSuccessImgID;
			}
		}
		else if( m_eProgressType == PROGRESS_TYPE.SHOW_DLG_CREATE_HOTSPOT ){
			progressBar.setVisibility(View.GONE);
			m_ibOK.setVisibility( View.VISIBLE );
			//-------Don't show Title ------------------
			m_lblTitle.setVisibility(View.GONE);
			m_ibOK.setText(R.string.belbevo_button_create_hotspot);
			// Shows whichever image was last loaded; this mode does not change it.
			m_ivConnecting.setVisibility(View.VISIBLE);
			m_lblMessage.setGravity(Gravity.LEFT | Gravity.TOP );
		}
		else {
			// Reached only when the type is null, since each enum value has its own branch.
			LogManager.ErrorLog( getClass() , "UIProgressMask::setProgressType , unkoown type m_eProgressType:" + m_eProgressType );
		}
	}

}
