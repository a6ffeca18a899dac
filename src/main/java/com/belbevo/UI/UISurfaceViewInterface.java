/*
 * Operations on a surface view's UIView children: adding, removing, hiding, touch settings,
 * release and draw requests.
 */
package com.belbevo.UI;

import java.util.ArrayList;

interface UISurfaceViewInterface {
    ArrayList<UIView> getChildViews();

    void setTouchSensitivity(int iSensitivity);

    void setTouchable(boolean isTouchable);

    void addView(UIView view);

    void removeView(UIView view);

    void removeAllView();

    void hideAllView();

    void release();

    void requestDraw();
}
