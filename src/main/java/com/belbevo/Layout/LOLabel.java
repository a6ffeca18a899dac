package com.belbevo.Layout;

import android.view.Gravity;

/**
 * Text-only control; shares LOButton's font defaults.
 */
public class LOLabel extends LOObject {
	
	public String text = "";//Label text
	public int fontSize = LOButton.DEFAULT_FONT_SIZE;//Label text font size
	public int fontStyle = LOButton.DEFAULT_FONT_STYLE;//Label text font style
	/**
	 * The handler always overwrites this with a Paint.Align ordinal.
	 */
	public int textAlign = Gravity.CENTER;
	
	public void release()
	{
		super.release();
		text = null;
	}
}
