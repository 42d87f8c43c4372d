package com.nineoldandroids.view;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Applies pivot, scale and translation-X values to a view. Uses AnimatorProxy when AnimatorProxy.a
 * is true, which is below API 11, and otherwise calls the View setters directly.
 */
public final class ViewHelper {
	
    public static void setPivotX(View v, float x) {
        if (AnimatorProxy.a) {
            // This call attaches a proxy as the view's animation unless the cached one is still
            // attached.
            final AnimatorProxy proxy = AnimatorProxy.a(v);
            proxy.a(x);
        } else {
            a_3.a(v, x);
        }
    }

    public static void setPivotY(View v, float y) {
        if (AnimatorProxy.a) {
            final AnimatorProxy proxy = AnimatorProxy.a(v);
            proxy.b(y);
        } else {
            a_3.b(v, y);
        }
    }
    
    public static void setScaleX(View v, float scaleX) {
        if (AnimatorProxy.a) {
            final AnimatorProxy proxy = AnimatorProxy.a(v);
            proxy.c(scaleX);
        } else {
        	a_3.c(v, scaleX);
        }
    }
    
    public static void setScaleY(View v, float scaleY) {
        if (AnimatorProxy.a) {
            final AnimatorProxy proxy = AnimatorProxy.a(v);
            proxy.d(scaleY);
        } else {
        	a_3.d(v, scaleY);
        }
    }

    public static void setTranslationX(View v, float translationX) {
    	if (AnimatorProxy.a) {
            final AnimatorProxy proxy = AnimatorProxy.a(v);
            proxy.e(translationX);
        } else {
        	a_3.e(v, translationX);
        }
	}

    // Sets the properties directly on the view when no proxy is needed.
    private static final class a_3 {
        static void a(View v, float x) { v.setPivotX(x); }
        static void b(View v, float y) { v.setPivotY(y); }
        static void c(View v, float scaleX) { v.setScaleX(scaleX); }
        static void d(View v, float scaleY) { v.setScaleY(scaleY); }
        static void e(View v, float translationX) { v.setTranslationX(translationX); }
    }
}
