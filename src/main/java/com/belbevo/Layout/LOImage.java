/*
 * Image layout object whose src is taken from the XML src attribute.
 */
package com.belbevo.Layout;

public class LOImage extends LOObject
{
	public String src = "";//Image source
	
	public void release()
	{
		super.release();
		src = null;
	}
}
