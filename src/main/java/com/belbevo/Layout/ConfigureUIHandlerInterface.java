/*
 * Declares the release() contract for layout parser handlers such as ConfigureUIHandler.
 */
package com.belbevo.Layout;

interface ConfigureUIHandlerInterface
{
	public void release();
}
