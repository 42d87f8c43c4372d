/*
 * Emulates view transform properties by attaching itself to a View as a zero-length Animation that
 * keeps its final transformation. wrap hands out one proxy per view, cached in a weak map. Each
 * setter records the view's transformed bounds, changes one field, then invalidates the union of
 * the old and new bounds in the parent. transformMatrix builds the rotation, scale and translation
 * matrix from those fields; both the bounds computation and applyTransformation use it, so drawing
 * and invalidation agree.
 */
package com.nineoldandroids.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class AnimatorProxy extends Animation {
    /** True below API 11, where views have no native transformation properties. */
    public static final boolean NEEDS_PROXY;
    static {
        // Build.VERSION.SDK is a string, so it is parsed before comparing; for example, "10" gives
        // true and "11" gives false.
        NEEDS_PROXY = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
    }

    /**
     * Keys are held weakly, and each proxy refers to its view only through a WeakReference, so an
     * entry does not keep its view alive and drops once the view is collected.
     */
    private static final WeakHashMap<View, AnimatorProxy> PROXIES =
            new WeakHashMap<View, AnimatorProxy>();

    /** Returns the proxy of the view, attaching a new one if the view's animation is not the cached proxy. */
    public static AnimatorProxy wrap(View view) {
        AnimatorProxy proxy = PROXIES.get(view);
        // A cached proxy is reused only while it is still the view's animation. If another
        // animation was set, a fresh proxy is attached; it starts from default values, and earlier
        // settings are lost.
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new AnimatorProxy(view);
            PROXIES.put(view, proxy);
        }

        return proxy;
    }

    private final Camera mCamera = new Camera();
    private boolean mHasPivot;      // whether a pivot was set explicitly
    private final WeakReference<View> mView;
    private float mAlpha = 1;    // alpha
    private float mPivotX;        // pivot x
    private float mPivotY;        // pivot y
    private float mRotationX;        // rotation x
    private float mRotationY;        // rotation y
    private float mRotationZ;        // rotation z
    private float mScaleX = 1;    // scale x
    private float mScaleY = 1;    // scale y
    private final RectF mBefore = new RectF();   // bounds before a change
    private final RectF mAfter = new RectF();   // bounds after a change
    private final Matrix mTempMatrix = new Matrix();
    private float mTranslationX;        // translation x
    private float mTranslationY;        // translation y

    private AnimatorProxy(View view) {
        // Duration 0 with fill-after makes the transformation apply at once and remain after the
        // animation ends.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        mView = new WeakReference<View>(view);
    }

    public void setPivotX(float pivotX) {
        // Returns early only when a pivot was already set to this value. The first call marks the
        // pivot explicit, after which the other axis uses its field value (0 unless set) instead
        // of the view's center; for example, setPivotX(10) on a 100x50 view gives pivot (10, 0).
        if (mHasPivot && this.mPivotX == pivotX) {
            return;
        }
        // Bounds must be captured before the field changes and invalidateAfterUpdate must run
        // after, so both the old and new areas are redrawn.
        prepareForUpdate();
        mHasPivot = true;
        this.mPivotX = pivotX;
        invalidateAfterUpdate();
    }

    public void setPivotY(float pivotY) {
        if (mHasPivot && this.mPivotY == pivotY) {
            return;
        }
        prepareForUpdate();
        mHasPivot = true;
        this.mPivotY = pivotY;
        invalidateAfterUpdate();
    }

    public void setScaleX(float scaleX) {
        if (this.mScaleX == scaleX) {
            return;
        }
        prepareForUpdate();
        this.mScaleX = scaleX;
        invalidateAfterUpdate();
    }

    public void setScaleY(float scaleY) {
        if (this.mScaleY == scaleY) {
            return;
        }
        prepareForUpdate();
        this.mScaleY = scaleY;
        invalidateAfterUpdate();
    }

    public void setTranslationX(float translationX) {
        if (this.mTranslationX == translationX) {
            return;
        }
        prepareForUpdate();
        this.mTranslationX = translationX;
        invalidateAfterUpdate();
    }
    
    /**
     * Stores the current transformed bounds in mBefore; does nothing once the view has been
     * collected.
     */
    private void prepareForUpdate() {
        final View view = mView.get();
        if (view == null) {
            return;
        }
        computeRect(mBefore, view);
    }

    private void invalidateAfterUpdate() {
        final View view = mView.get();
        // Skipped when the view is gone or detached, since there is then no parent to redraw.
        if (view == null || view.getParent() == null) {
            return;
        }
        final RectF tempBounds = this.mAfter;
        computeRect(tempBounds, view);
        // The union covers both where the view was and where it is now; for example, translating a
        // view spanning 0..100 by 50 invalidates 0..150.
        tempBounds.union(mBefore);
        ((View) view.getParent()).invalidate(
                (int) Math.floor(tempBounds.left), (int) Math.floor(tempBounds.top),
                (int) Math.ceil(tempBounds.right), (int) Math.ceil(tempBounds.bottom));
    }

    private void computeRect(RectF bounds, View view) {
        // Starts from the untransformed local rect, maps it through the current transform, then
        // shifts it by the view's left and top into the parent's coordinates.
        bounds.set(0f, 0f, view.getWidth(), view.getHeight());
        final Matrix matrix = this.mTempMatrix;
        matrix.reset();
        transformMatrix(matrix, view);
        matrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());
        // The swaps keep left <= right and top <= bottom, so the floor/ceil rounding in
        // invalidateAfterUpdate gives a valid rectangle.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    private void transformMatrix(Matrix matrix, View view) {
        final float w = view.getWidth();
        final float h = view.getHeight();
        final boolean hasPivot = mHasPivot;
        // Without an explicit pivot the center is used, for example 50,25 for a 100x50 view.
        final float pX = hasPivot ? mPivotX : w / 2f;
        final float pY = hasPivot ? this.mPivotY : h / 2f;
        final float rX = mRotationX;
        final float rY = mRotationY;
        final float rZ = mRotationZ;
        if (rX != 0 || rY != 0 || rZ != 0) {
            final Camera camera = this.mCamera;
            camera.save();
            camera.rotateX(rX);
            camera.rotateY(rY);
            // Z rotation is passed negated to the Camera. The matrix is then shifted by minus the
            // pivot before the rotation and back after it, so the rotation turns around the pivot
            // instead of the origin.
            camera.rotateZ(-rZ);
            // getMatrix overwrites the matrix with the camera rotation.
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-pX, -pY);
            matrix.postTranslate(pX, pY);
        }
        final float sX = mScaleX;
        final float sY = mScaleY;
        if (sX != 1.0f || sY != 1.0f) {
            // Scaling happens about the origin, and the translation moves the pivot back. With w =
            // 100, pX = 50 and sX = 2, the pivot goes to 100 and is shifted by -(50/100)*(200-100)
            // = -50, back to 50.
            matrix.postScale(sX, sY);
            matrix.postTranslate(-(pX / w) * ((sX * w) - w), -(pY / h) * ((sY * h) - h));
        }
        // Translation is applied last, so it is neither scaled nor rotated.
        matrix.postTranslate(mTranslationX, mTranslationY);

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime is ignored: every frame applies the stored alpha and the full matrix,
        // so values set through the setters take effect on the next draw.
        final View view = mView.get();
        if (view == null) {
            return;
        }
        t.setAlpha(mAlpha);
        transformMatrix(t.getMatrix(), view);
    }
}
