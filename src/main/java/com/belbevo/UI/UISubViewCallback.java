/*
 * Hook that receives a sub view's UISubView.StatusCode when its status changes.
 */
package com.belbevo.UI;

interface UISubViewCallback {
    void onStatusChanged(UISubView.StatusCode statusCode);
}
