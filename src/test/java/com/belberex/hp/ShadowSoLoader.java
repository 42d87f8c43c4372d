package com.belberex.hp;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco.initialize calls SoLoader.init, which needs ApplicationInfo.nativeLibraryDir; Robolectric
 * leaves that null, and the AARs' .so files are Android builds the JVM cannot load anyway.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
    }
}
