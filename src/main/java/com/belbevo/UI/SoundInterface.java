/*
 * Declares the single release method that Sound implements to drop its fields.
 */
package com.belbevo.UI;

interface SoundInterface {
    /**
     * 释放资源.
     */
    public abstract void release();
}
