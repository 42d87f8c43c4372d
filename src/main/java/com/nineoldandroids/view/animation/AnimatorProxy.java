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
    public static final boolean a;
    static {
        // Build.VERSION.SDK is a String, so it is parsed before the comparison. The result is
        // fixed once per process.
        a = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
    }

    /**
     * Weak keys let a view be garbage-collected while it is still cached. The proxy reaches its
     * view only through a WeakReference.
     */
    private static final WeakHashMap<View, AnimatorProxy> b =
            new WeakHashMap<View, AnimatorProxy>();

    /** Returns the proxy of the view, attaching a new one if the view's animation is not the cached proxy. */
    public static AnimatorProxy a(View view) {
        AnimatorProxy proxy = b.get(view);
        // If anything replaced the view's animation, a new proxy is attached, and every property
        // restarts at its default (scale 1, no explicit pivot).
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new AnimatorProxy(view);
            b.put(view, proxy);
        }

        return proxy;
    }

    private final Camera d = new Camera();
    private boolean e;      // whether a pivot was set explicitly
    private final WeakReference<View> c;
    private float f = 1;    // alpha
    private float g;        // pivot x
    private float h;        // pivot y
    private float i;        // rotation x
    private float j;        // rotation y
    private float k;        // rotation z
    private float l = 1;    // scale x
    private float m = 1;    // scale y
    private final RectF p = new RectF();   // bounds before a change
    private final RectF q = new RectF();   // bounds after a change
    private final Matrix r = new Matrix();
    private float n;        // translation x
    private float o;        // translation y

    private AnimatorProxy(View view) {
        // Zero duration with fill-after keeps the transformation applied permanently.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        c = new WeakReference<View>(view);
    }

    public void a(float pivotX) {
        // The first explicit pivot always passes this check, even when it equals 0. Setting only
        // pivot X switches pivot Y from the centre to 0.
        if (e && this.g == pivotX) {
            return;
        }
        // Old bounds are captured before the change and merged with the new bounds afterwards, so
        // the parent redraws both areas.
        a();
        e = true;
        this.g = pivotX;
        b();
    }

    public void b(float pivotY) {
        if (e && this.h == pivotY) {
            return;
        }
        a();
        e = true;
        this.h = pivotY;
        b();
    }

    public void c(float scaleX) {
        if (this.l == scaleX) {
            return;
        }
        a();
        this.l = scaleX;
        b();
    }

    public void d(float scaleY) {
        if (this.m == scaleY) {
            return;
        }
        a();
        this.m = scaleY;
        b();
    }

    public void e(float translationX) {
        if (this.n == translationX) {
            return;
        }
        a();
        this.n = translationX;
        b();
    }
    
    private void a() {
        final View view = c.get();
        if (view == null) {
            return;
        }
        a(p, view);
    }

    private void b() {
        final View view = c.get();
        // A view with no parent has nothing to invalidate.
        if (view == null || view.getParent() == null) {
            return;
        }
        final RectF tempBounds = this.q;
        a(tempBounds, view);
        tempBounds.union(p);
        ((View) view.getParent()).invalidate(
                (int) Math.floor(tempBounds.left), (int) Math.floor(tempBounds.top),
                (int) Math.ceil(tempBounds.right), (int) Math.ceil(tempBounds.bottom));
    }

    private void a(RectF bounds, View view) {
        bounds.set(0f, 0f, view.getWidth(), view.getHeight());
        final Matrix matrix = this.r;
        matrix.reset();
        a(matrix, view);
        matrix.mapRect(bounds);
        // Shifts the rectangle into the parent's coordinates.
        bounds.offset(view.getLeft(), view.getTop());
        // Keeps left <= right and top <= bottom before invalidation.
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

    private void a(Matrix matrix, View view) {
        final float w = view.getWidth();
        final float h = view.getHeight();
        final boolean hasPivot = e;
        // Without an explicit pivot, the centre is used: a width of 200 gives a pivot X of 100.
        final float pX = hasPivot ? g : w / 2f;
        final float pY = hasPivot ? this.h : h / 2f;
        final float rX = i;
        final float rY = j;
        final float rZ = k;
        if (rX != 0 || rY != 0 || rZ != 0) {
            final Camera camera = this.d;
            camera.save();
            camera.rotateX(rX);
            camera.rotateY(rY);
            camera.rotateZ(-rZ);
            camera.getMatrix(matrix);
            camera.restore();
            // The translations around the camera matrix make the rotation turn about the pivot
            // instead of the origin.
            matrix.preTranslate(-pX, -pY);
            matrix.postTranslate(pX, pY);
        }
        final float sX = l;
        final float sY = m;
        if (sX != 1.0f || sY != 1.0f) {
            matrix.postScale(sX, sY);
            // This offset keeps the pivot fixed under scaling. With w=100, sX=2 and pX=50, the
            // shift is -(0.5)*(100) = -50, so point 50 maps to 100-50 = 50.
            matrix.postTranslate(-(pX / w) * ((sX * w) - w), -(pY / h) * ((sY * h) - h));
        }
        // Translation is applied last, so scaling does not change it.
        matrix.postTranslate(n, o);

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final View view = c.get();
        if (view == null) {
            return;
        }
        t.setAlpha(f);
        a(t.getMatrix(), view);
    }
}
