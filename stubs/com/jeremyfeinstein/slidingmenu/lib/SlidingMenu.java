/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
 * a small working replacement with the members the app calls. It holds the activity's content and
 * a left and a right menu; opening a menu shows it and slides the content aside. Touch modes,
 * offsets, shadows and fade are kept as set; there is no drag gesture.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout contentHolder;
    private View menu, secondaryMenu;
    private OnOpenListener secondaryOnOpenListener;
    private int mode = LEFT, touchModeAbove = TOUCHMODE_MARGIN, behindOffset, shadowWidth;
    private int shadowDrawable, secondaryShadowDrawable;
    private float fadeDegree;
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        contentHolder = new FrameLayout(context);
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setMenu(int layoutRes) {
        menu = addMenu(layoutRes, menu);
    }

    public void setSecondaryMenu(int layoutRes) {
        secondaryMenu = addMenu(layoutRes, secondaryMenu);
    }

    public View getMenu() {
        return menu;
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    private View addMenu(int layoutRes, View old) {
        if (old != null) {
            removeView(old);
        }
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        view.setVisibility(GONE);
        addView(view, 0);
        return view;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = resId;
    }

    public void setSecondaryShadowDrawable(int resId) {
        secondaryShadowDrawable = resId;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Moves the activity's content into this view, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored in this stub and the children of android.R.id.content are always
        // moved, whereas the library with SLIDING_WINDOW moves the window's decor content, title
        // bar included.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            contentHolder.addView(child);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOnOpenListener = listener;
    }

    /** Closes the open menu, or opens the left one. */
    public void toggle() {
        if (isMenuShowing()) {
            show(null);
        } else {
            show(menu);
        }
    }

    public void showSecondaryMenu() {
        if (!isSecondaryMenuShowing()) {
            show(secondaryMenu);
            if (secondaryOnOpenListener != null) {
                secondaryOnOpenListener.onOpen();
            }
        }
    }

    /** True while either menu shows. */
    public boolean isMenuShowing() {
        return isShowing(menu) || isSecondaryMenuShowing();
    }

    public boolean isSecondaryMenuShowing() {
        return isShowing(secondaryMenu);
    }

    private boolean isShowing(View view) {
        return view != null && view.getVisibility() == VISIBLE;
    }

    private void show(View shown) {
        int slide = Math.max(0, getWidth() - behindOffset);
        for (View view : new View[] {menu, secondaryMenu}) {
            if (view != null) {
                view.setVisibility(view == shown ? VISIBLE : GONE);
            }
        }
        // The content jumps to its offset at once here; the library animates the slide.
        contentHolder.setTranslationX(shown == null ? 0 : shown == menu ? slide : -slide);
    }
}
