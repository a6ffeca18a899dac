/*
 * Marker interface with no methods, implemented by LOSlideUnlock.
 */
package com.belbevo.Layout;

interface LOSlideUnlockInterface
{
	
}
