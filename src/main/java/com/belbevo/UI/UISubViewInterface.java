/*
 * Opens or closes a sub view's menu of the given type.
 */
package com.belbevo.UI;

interface UISubViewInterface {
    //打开子菜单
    void openMenu(int type);
    //关闭子菜单
    void closeMenu(int type);
}
