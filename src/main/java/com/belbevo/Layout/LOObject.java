package com.belbevo.Layout;

/*
 * Base of the layout objects (views, buttons, labels, images, slide unlocks).
 */
public abstract class LOObject implements LOObjectInterface
{
	public int id = 0;									//DY Xml id, from the layout XML
	/**
	 * Defaults to "LOObject". The handler overwrites it from the XML, with null when the attribute
	 * is absent.
	 */
	public String name = LOObject.class.getSimpleName();//Name, from the layout XML

	public int x =0;				//DY Xml top left X position
	public int y =0;				//DY Xml top left Y position
	public int width = 0;			//Width
	public int height = 0;			//Height
	public String background = "";	//Background
	
	public LOObject parent = null;//The parent view of this object
	
	/**
	 * Subclasses call this first, then null their own fields.
	 */
	public void release()
	{
		name = null;
		background = null;
		
		parent = null;
	}
}
