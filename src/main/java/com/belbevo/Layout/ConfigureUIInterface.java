/*
 * Declares release(), which ConfigureUI implements to drop its layout dictionaries.
 */
package com.belbevo.Layout;

interface ConfigureUIInterface
{
	public void release();
}
