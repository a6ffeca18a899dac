/*
 * Declares the release method UIKeyboard implements to hide input and drop its views.
 */
package com.belbevo.UI;

interface UIKeyboardInterface {
    /**
     * 释放资源.
     */
    public abstract void release();

}
