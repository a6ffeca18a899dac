package com.belbevo.UI;

import android.graphics.Rect;

/**
 * Shared contract for UI objects. The rect is set either by its corners or by origin plus size.
 * Visibility is an int, and UIButton draws only when it is 0.
 */
interface UIInterface {
	/**
	 * 释放资源.
	 */
	public abstract void release();

	/**
	 * 设置矩形局面.
	 * 
	 * @param rect
	 *            矩形局面.
	 */
	public abstract void setRect(Rect rect);

	/**
	 * 设置矩形局面.
	 * 
	 * @param x
	 *            x坐标.
	 * @param y
	 *            y坐标.
	 * @param width
	 *            宽度.
	 * @param height
	 *            高度.
	 */
	public abstract void setRect(float x, float y, float width, float height);

	/**
	 * 获取矩形局面.
	 * 
	 * @return 矩形局面.
	 */
	public abstract Rect getRect();

	/**
	 * 获取是否可见.
	 * 
	 * @return 是否可见.
	 */
	public abstract int getVisibility();

	/**
	 * 设置可见性.
	 * 
	 * @param visibility
	 *            可见性.
	 */
	public abstract void setVisibility(int visibility);

	/**
	 * 设置名字.
	 * 
	 * @param name
	 *            名字.
	 */
	public abstract void setName(String name);

	/**
	 * 获取名字.
	 * 
	 * @return name 名字.
	 */
	public abstract String getName();

	/**
	 * 设置TAG.
	 * 
	 * @param tag
	 *            TAG 标签.
	 */
	public abstract void setTag(int tag);

	/**
	 * 获取TAG.
	 * 
	 * @return tag 标签.
	 */
	public abstract int getTag();
}
