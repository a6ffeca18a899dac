package com.belbevo.Layout;

/**
 * Sub view: adds a bar background to an ordinary view.
 */
public class LOSubView extends LOView {
	
	public String barBackground;//sub view bar background

	public void release()
	{
		super.release();
		barBackground = null;
	}
}
