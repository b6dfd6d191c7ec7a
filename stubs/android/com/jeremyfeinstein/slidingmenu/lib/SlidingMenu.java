/*
 * The content moves only by an animation once a swipe ends, unlike the SlidingMenu library, where
 * it follows the finger during the drag.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves. The menu lies behind the
 * activity's content; a swipe to the right anywhere on the content (TOUCHMODE_FULLSCREEN) slides
 * the content aside, leaving behindOffset of it in view, and a swipe to the left or showContent
 * slides it back.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private View content;
    private int touchModeAbove;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean menuShowing;
    private float downX;
    private final int touchSlop;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        // the menu is always on the left
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * slideStyle is ignored and the menu always lies behind the content view, as with
     * SLIDING_CONTENT; the library's SLIDING_WINDOW puts it behind the whole window.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content);
        contentParent.addView(this);
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        menu.setVisibility(View.INVISIBLE);
        addView(menu, 0);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showContent() {
        menuShowing = false;
        content.animate().translationX(0);
        menu.animate().alpha(1 - fadeDegree).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!menuShowing) menu.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showMenu() {
        menuShowing = true;
        menu.setAlpha(1 - fadeDegree);
        menu.setVisibility(View.VISIBLE);
        menu.animate().alpha(1);
        content.animate().translationX(getWidth() - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (menu != null) {
            menu.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) - behindOffset;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch mode but TOUCHMODE_FULLSCREEN turns swiping off here, whereas in the library
        // TOUCHMODE_MARGIN still opens the menu by a swipe from the edge.
        if (touchModeAbove != TOUCHMODE_FULLSCREEN) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchModeAbove != TOUCHMODE_FULLSCREEN) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (dx > touchSlop) {
                showMenu();
            } else if (dx < -touchSlop) {
                showContent();
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && content != null && content.getTranslationX() > 0) {
            int left = (int) content.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }
}
