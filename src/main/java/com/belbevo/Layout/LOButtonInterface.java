/*
 * Marker interface with no methods, implemented by LOButton.
 */
package com.belbevo.Layout;

interface LOButtonInterface
{

}
