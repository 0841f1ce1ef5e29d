/*
 * Shows a row of action items in a focusable popup beside an anchor view. The constructor inflates
 * the layout and sets up the window. addActionItem inflates one icon view per item into the tracks
 * group and hands the item this window so its listener can close it. show measures the content,
 * picks the side of the anchor with more screen space, places the popup and its arrow there, and
 * opens it with the animation that animStyle and that side select.
 */
package com.brivovex.mobile.android.quickaction;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brivovex.mobile.android.gameday.R;

/**
 * A popup row of action items anchored to a view: above it when there is more room there, else
 * below, with an arrow pointing at it. A touch outside or Back closes it.
 */
public class QuickAction {

    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;

    private final View anchor;
    private final View root;
    private final ViewGroup tracks;
    private final PopupWindow window;
    private int animStyle = ANIM_GROW_FROM_CENTER;

    public QuickAction(View anchor) {
        this.anchor = anchor;
        root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickaction, null);
        tracks = (ViewGroup) root.findViewById(R.id.tracks);
        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow only closes on an outside touch or Back when it has a background, hence the
        // empty drawable; the true passed above makes the window focusable so it receives Back.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.action_item, tracks, false);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
        view.setOnClickListener(item.getOnClickListener());
        item.setWindow(window);
        tracks.addView(view);
    }

    /**
     * One of the ANIM_ constants.
     */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void show() {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;

        // Measured unspecified, the content reports its natural size, and the width is capped at
        // the screen width.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.min(root.getMeasuredWidth(), screenWidth);
        int height = root.getMeasuredHeight();

        // With an anchor spanning 900 to 1000 on a 1280-pixel screen, 900 above beats 280 below,
        // so the popup sits above at y = 900 - height.
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        // Centres the popup on the anchor, then clamps it into the screen: an anchor centre of 50
        // and width 300 give -100, clamped to 0.
        int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
        int y = onTop ? anchorRect.top - height : anchorRect.bottom;

        View arrow = root.findViewById(onTop ? R.id.arrow_down : R.id.arrow_up);
        root.findViewById(onTop ? R.id.arrow_up : R.id.arrow_down).setVisibility(View.INVISIBLE);
        // The arrow's left margin is the anchor centre measured from the popup's left edge, less
        // half the arrow width, so it still points at the anchor after x was clamped; it uses the
        // width root.measure gave the arrow.
        arrow.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin =
                anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2;

        window.setAnimationStyle(animation(onTop));
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Any animStyle other than the left and right constants, including unknown values, selects the
     * centre animations.
     */
    private int animation(boolean onTop) {
        switch (animStyle) {
        case ANIM_GROW_FROM_LEFT:
            return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
        case ANIM_GROW_FROM_RIGHT:
            return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
        default:
            return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
        }
    }
}
