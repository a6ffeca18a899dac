/*
 * View holding its child layout objects in parse order; release() clears base fields, then empties
 * and drops the list.
 */
package com.belbevo.Layout;

import java.util.ArrayList;

public class LOView extends LOObject 
{
	public ArrayList<LOObject> childs = new ArrayList<LOObject>();//children object in the view
	
	public int moduleId;
	public int version,lang;
	

	public void release()
	{
		super.release();
		childs.clear();
		childs = null;
	}
}
