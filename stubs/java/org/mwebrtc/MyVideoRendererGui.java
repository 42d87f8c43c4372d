// Stand-in for org.mwebrtc.MyVideoRendererGui (the app's fork of WebRTC's VideoRendererGui): draws no video; keeps the GLSurfaceView and takes black snapshots of it.
package org.mwebrtc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belberex.hp.util.O2obUtil;

import org.webrtc.VideoRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * No video is rendered here: setView keeps the view without starting GL, and the renderers that
 * create returns only keep their place on the screen; there is no EGL context. A snapshot is the
 * view as it stands, with no frame drawn: a black picture of the view's size (640 x 480 before it
 * is laid out), written as PNG into the app's photo album folder (O2obUtil.getPhotoDirPath, named
 * by O2obUtil.getPicName); the callback gets its path, or the path of the missing file when it
 * could not be written.
 */
public class MyVideoRendererGui {

    private static final String TAG = "MyVideoRendererGui";

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    public interface TakePicturesCallBack {
        void reture(String path);
    }

    /** Set by the caller to ask for a snapshot of the next frame. */
    public static boolean takePic = false;

    private static GLSurfaceView surface;
    private static final List<Renderer> renderers = new ArrayList<Renderer>();

    /** A renderer's place on the screen, in percent of the view. */
    private static class Renderer implements VideoRenderer.Callbacks {
        final int x, y, width, height;
        final ScalingType scalingType;
        final boolean mirror;

        Renderer(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    /** Keeps the view and runs the callback on the main thread, as once the surface is ready. */
    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        if (eglContextReadyCallback != null) {
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                              ScalingType scalingType, boolean mirror) {
        if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                || x + width > 100 || y + height > 100) {
            throw new RuntimeException("Incorrect window parameters.");
        }
        Renderer renderer = new Renderer(x, y, width, height, scalingType, mirror);
        renderers.add(renderer);
        return renderer;
    }

    /** The EGL context of the renderer; null, as nothing is rendered here. */
    public static EGLContext getEGLContext() {
        return null;
    }

    public static void getScreenShotFilePath(final TakePicturesCallBack callBack) {
        final int width, height;
        synchronized (MyVideoRendererGui.class) {
            width = surface != null && surface.getWidth() > 0 ? surface.getWidth() : 640;
            height = surface != null && surface.getHeight() > 0 ? surface.getHeight() : 480;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File shot = new File(O2obUtil.getPhotoDirPath(), O2obUtil.getPicName());
                takePic = false;
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.BLACK);
                try {
                    FileOutputStream out = new FileOutputStream(shot);
                    try {
                        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "snapshot not written: " + shot, e);
                    shot.delete();
                } finally {
                    frame.recycle();
                }
                callBack.reture(shot.getAbsolutePath());
            }
        }).start();
    }
}
