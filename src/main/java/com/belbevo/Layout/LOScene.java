package com.belbevo.Layout;

public class LOScene extends LOObject
{
	public String mainViewId = "";		//The main view id
	public String subViewId = "";		//The sub view id
	public String portrait_screen;      //"0" means landscape, other means portrait


	public void release()
	{
		super.release();
		mainViewId = null;
		subViewId = null;
		portrait_screen = null;

	}

	public boolean isPortraitScreen() {
		// Only "0", ignoring case and surrounding spaces, means landscape. Null or any other value
		// is portrait.
		return !(portrait_screen != null && portrait_screen.trim().equalsIgnoreCase("0"));
	}
}
