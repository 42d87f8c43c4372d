// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a content view that slides aside to show a menu behind it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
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
 * Two layers: the menu behind and the content above. Opening the menu slides the content aside by
 * the menu's width (the view's width less the behind offset), towards the left in RIGHT mode and
 * towards the right in LEFT mode; the menu follows at its scroll scale and fades in. With touch
 * mode FULLSCREEN a horizontal drag on the content opens or closes the menu; while the menu shows,
 * a tap on the visible edge of the content closes it.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Slides the content layer by the open fraction times the menu width, and moves, shows and
     * fades the menu layer to match, drawing the shadow at the content's edge. showMenu,
     * showContent, toggle and touch drags all end in applyFraction; slideTo animates over 250 ms
     * and calls the closed listener when a close reaches zero without being cancelled. A tap on
     * the visible content while the menu shows is taken, and so is a horizontal drag past the
     * touch slop that opens or closes the menu; on release the menu settles open above one half
     * and closed otherwise.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /** Width in dp of the edge that starts a drag in TOUCHMODE_MARGIN. */
    private static final int MARGIN_DP = 48;
    private static final int ANIMATION_MS = 250;

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset = 0;
    private float behindScrollScale = 0.33f;
    private boolean fadeEnabled = true;
    private float fadeDegree = 0.33f;
    private Drawable shadowDrawable;
    private int shadowWidth = 0;
    private OnClosedListener onClosedListener;

    /** 0 = content shown, 1 = menu fully open. */
    private float openFraction = 0f;
    private boolean menuShowing = false;
    private ValueAnimator animator;

    private float downX, downY, dragStartFraction;
    private boolean dragging, tapToClose;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.INVISIBLE);
        setWillNotDraw(false);
    }

    public void setContent(int layoutResId) {
        setContent(LayoutInflater.from(getContext()).inflate(layoutResId, above, false));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, paramsOf(view));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, paramsOf(view));
    }

    private static ViewGroup.LayoutParams paramsOf(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMode(int mode) {
        // Only LEFT and RIGHT are accepted here, whereas the SlidingMenu library also accepts
        // LEFT_RIGHT (2), with menus on both sides.
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
        }
        this.mode = mode;
        updateBehindMargins();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getContext().getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setFadeEnabled(boolean enabled) {
        this.fadeEnabled = enabled;
        applyFraction(openFraction);
    }

    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) {
            throw new IllegalArgumentException("The fade degree must be between 0 and 1");
        }
        this.fadeDegree = degree;
        applyFraction(openFraction);
    }

    /** The part of the content, in pixels, that stays in view while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        this.behindOffset = getContext().getResources().getDimensionPixelSize(resId);
        updateBehindMargins();
    }

    public void setBehindScrollScale(float scale) {
        this.behindScrollScale = scale;
        applyFraction(openFraction);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        slideTo(1f, animate);
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0f, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private void updateBehindMargins() {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.leftMargin = mode == RIGHT ? behindOffset : 0;
        lp.rightMargin = mode == LEFT ? behindOffset : 0;
        behind.setLayoutParams(lp);
        applyFraction(openFraction);
    }

    private int getMenuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - behindOffset);
    }

    private void slideTo(final float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        final boolean closing = target == 0f && openFraction > 0f;
        if (!animate || openFraction == target) {
            applyFraction(target);
            if (closing) {
                notifyClosed();
            }
            return;
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    applyFraction(target);
                    if (closing) {
                        notifyClosed();
                    }
                }
            }
        });
        animator.start();
    }

    private void notifyClosed() {
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    private void applyFraction(float fraction) {
        openFraction = Math.max(0f, Math.min(1f, fraction));
        int menuWidth = getMenuWidth();
        float direction = mode == RIGHT ? -1f : 1f;
        above.setTranslationX(direction * openFraction * menuWidth);
        behind.setTranslationX(-direction * (1f - openFraction) * menuWidth * behindScrollScale);
        behind.setVisibility(openFraction > 0f ? View.VISIBLE : View.INVISIBLE);
        behind.setAlpha(fadeEnabled ? 1f - fadeDegree * (1f - openFraction) : 1f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyFraction(openFraction);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null && shadowWidth > 0 && openFraction > 0f) {
            int edge = (int) (mode == RIGHT ? above.getRight() + above.getTranslationX()
                    : above.getLeft() + above.getTranslationX());
            int left = mode == RIGHT ? edge : edge - shadowWidth;
            shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    /** Whether x lies on the part of the content that is in view. */
    private boolean isOnContent(float x) {
        float left = above.getLeft() + above.getTranslationX();
        return x >= left && x <= left + above.getWidth();
    }

    private boolean canStartDrag(float x) {
        if (menuShowing) {
            return isOnContent(x);
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        if (touchModeAbove == TOUCHMODE_MARGIN) {
            int margin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
            return mode == RIGHT ? x >= getWidth() - margin : x <= margin;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragStartFraction = openFraction;
                dragging = false;
                // While the menu shows, a touch on the content belongs to the menu: it closes it.
                tapToClose = menuShowing && isOnContent(downX);
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canStartDrag(downX)) {
                    boolean opening = mode == RIGHT ? dx < 0 : dx > 0;
                    if (opening != menuShowing) {
                        dragging = true;
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tapToClose || dragging;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging && getMenuWidth() > 0) {
                    float delta = (mode == RIGHT ? -dx : dx) / getMenuWidth();
                    applyFraction(dragStartFraction + delta);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (openFraction > 0.5f) {
                        showMenu(true);
                    } else {
                        showContent(true);
                    }
                } else if (tapToClose) {
                    showContent(true);
                }
                dragging = false;
                tapToClose = false;
                return true;
            default:
                return true;
        }
    }
}
