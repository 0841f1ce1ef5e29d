package com.brivovex.mobile.android.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * One tappable icon of a QuickAction popup, with an extra object for its click listener.
 */
public class ActionItem {

    private Drawable icon;
    private View.OnClickListener listener;
    private Object extra;
    private PopupWindow window;

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    Drawable getIcon() {
        return icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    View.OnClickListener getOnClickListener() {
        return listener;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * The same item goes into each new popup, so it closes the one it was last added to.
     */
    void setWindow(PopupWindow window) {
        this.window = window;
    }

    public void dismissWindow() {
        if (window != null) {
            window.dismiss();
        }
    }
}
