/*
 * Reports overlay button presses as a button-type number to implementers.
 */
package com.belbevo.UI;

interface UIProgressMaskCallback {
    
    public void onButtonClick(int iButtonNum );
}
