/*
 * Package-level hook, called with the slider once an unlock succeeds.
 */
package com.belbevo.UI;

interface UISlideUnlockCallback {
    //当解锁成功时回调
    void onSlideUnlock(UISlideUnlock slideUnlock);
}
