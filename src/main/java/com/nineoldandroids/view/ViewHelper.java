package com.nineoldandroids.view;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Applies pivot, scale and translation-X values to a view. Uses AnimatorProxy when AnimatorProxy.NEEDS_PROXY
 * is true, which is below API 11, and otherwise calls the View setters directly.
 */
public final class ViewHelper {
	
    public static void setPivotX(View v, float x) {
        if (AnimatorProxy.NEEDS_PROXY) {
            // This call attaches a proxy as the view's animation unless the cached one is still
            // attached.
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setPivotX(x);
        } else {
            Honeycomb.setPivotX(v, x);
        }
    }

    public static void setPivotY(View v, float y) {
        if (AnimatorProxy.NEEDS_PROXY) {
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setPivotY(y);
        } else {
            Honeycomb.setPivotY(v, y);
        }
    }
    
    public static void setScaleX(View v, float scaleX) {
        if (AnimatorProxy.NEEDS_PROXY) {
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setScaleX(scaleX);
        } else {
        	Honeycomb.setScaleX(v, scaleX);
        }
    }
    
    public static void setScaleY(View v, float scaleY) {
        if (AnimatorProxy.NEEDS_PROXY) {
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setScaleY(scaleY);
        } else {
        	Honeycomb.setScaleY(v, scaleY);
        }
    }

    public static void setTranslationX(View v, float translationX) {
    	if (AnimatorProxy.NEEDS_PROXY) {
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setTranslationX(translationX);
        } else {
        	Honeycomb.setTranslationX(v, translationX);
        }
	}

    // Sets the properties directly on the view when no proxy is needed.
    private static final class Honeycomb {
        static void setPivotX(View v, float x) { v.setPivotX(x); }
        static void setPivotY(View v, float y) { v.setPivotY(y); }
        static void setScaleX(View v, float scaleX) { v.setScaleX(scaleX); }
        static void setScaleY(View v, float scaleY) { v.setScaleY(scaleY); }
        static void setTranslationX(View v, float translationX) { v.setTranslationX(translationX); }
    }
}
