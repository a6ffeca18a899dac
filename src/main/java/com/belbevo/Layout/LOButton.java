package com.belbevo.Layout;

import android.graphics.Typeface;

/**
 * A tappable control. The type selects its behaviour from ConfigureUI's BUTTON_TYPE constants.
 */
public class LOButton extends LOObject implements LOButtonInterface
{
	public static final int DEFAULT_TYPE = ConfigureUI.BUTTON_TYPE_NORMAL;
	/**
	 * Also the font size default for labels.
	 */
	public static final int DEFAULT_FONT_SIZE = 16;
	public static final int DEFAULT_FONT_STYLE = Typeface.NORMAL;

	public int type = DEFAULT_TYPE;//button type
	public int launchSceneId = -1;//scene to launch when type is BUTTON_TYPE_LAUNCH_SCENE
	
	public String text = "";//Button text
	public int fontSize = DEFAULT_FONT_SIZE;//Button text font size
	public int fontStyle = DEFAULT_FONT_STYLE;//Button text font style
	
	public String normalSrc = "";//Button normal image source
	public String pressSrc = "";//Button press image source for BUTTON_TYPE_NORMAL_PRESS type
	public String smoothSrc = "";//Button smooth press image source for BUTTON_TYPE_NORMAL_SMOOTH_PRESS type
	
	public String soundId = "";//button sound resource id
	
	public short sceneId;
	public short viewId;
	public int moduleId;
	
	/**
	 * After release() the strings are null, so the button should not be drawn again.
	 */
	public void release()
	{
		super.release();
		text = null;
		normalSrc = null;
		pressSrc = null;
		smoothSrc = null;
		soundId = null;
	}
}
