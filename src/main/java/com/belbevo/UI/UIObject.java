/*
 * Base state for a drawable, touchable UI element. It holds a dithered, bitmap-filtering paint, a
 * name that defaults to the concrete class's simple name, a tag, bounds and visibility, plus
 * pointer and action indexes that start at -1. Subclasses supply drawing and touch handling.
 */
package com.belbevo.UI;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public abstract class UIObject implements UIInterface, UIObjectCallback
{
	//a tool for render shape;
	protected Paint paint;
	
	protected String name;
	protected int tag;
	private Rect rect;
	
	protected int pointerId;
	private int visibility;
	protected int _iActionIndex;
	public int moduleId;
	
	public short sceneId;
	public short viewId;
	
	public UIObject()
	{
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setDither(true);
		name = getClass().getSimpleName();
		tag = 0;
		rect = new Rect();
		pointerId = -1;
		visibility = View.VISIBLE;
		_iActionIndex = -1;
	}

	@Override
	public void release()
	{
		paint = null;
		name = null;
		// After release the rect is null, so setRect must not be called again.
		rect = null;
	}

	@Override
	public void setName(String _name)
	{
		this.name = _name;
	}

	@Override
	public String getName()
	{

		return name;
	}

	@Override
	public void setTag(int _tag)
	{
		this.tag = _tag;
	}

	@Override
	public int getTag()
	{
		return tag;
	}

	@Override
	public void setRect(Rect rect)
	{
		// Copies the fields, so later edits to the caller's rect do not move this object. A null
		// rect is ignored.
		if(rect != null)
		{
			this.rect.left = rect.left;
			this.rect.top = rect.top;
			this.rect.right = rect.right;
			this.rect.bottom = rect.bottom;
		}
	}

	@Override
	public void setRect(float x, float y, float width, float height)
	{
		this.rect.left = (int)x;
		this.rect.top = (int)y;
		// Truncates x+width. For example, x 10.7 and width 5.6 give left 10 and right 16.
		this.rect.right = (int)(x+width);
		this.rect.bottom = (int)(y+height);
	}

	@Override
	public Rect getRect()
	{
		// Returns the internal instance, so editing it changes this object's bounds.
		return rect;
	}

	@Override
	public void setVisibility(int visibility) {
		this.visibility = visibility;
		
	}

	@Override
	public int getVisibility() {
		return visibility;
	}

	public int getActionIndex(){
		return _iActionIndex;
	}
}
