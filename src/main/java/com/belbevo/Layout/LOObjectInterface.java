/*
 * Declares release(), which LOObject and its subclasses implement to drop references.
 */
package com.belbevo.Layout;

interface LOObjectInterface
{
	public void release();
}
