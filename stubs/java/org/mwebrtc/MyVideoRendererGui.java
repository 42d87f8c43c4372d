// Stand-in for org.mwebrtc.MyVideoRendererGui (the app's fork of WebRTC's VideoRendererGui): draws call video on a GLSurfaceView and takes snapshots of it.
package org.mwebrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.VideoRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * No video is rendered here: setView keeps the view without starting GL, and the renderers that
 * create returns only keep their place on the screen. With no frame drawn there is no EGL context
 * and no snapshot: getScreenShotFilePath answers with the path where the snapshot would have been
 * written, and no file is there.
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
        final File dir;
        synchronized (MyVideoRendererGui.class) {
            dir = surface != null ? surface.getContext().getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File shot = new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg");
                // No frame arrives, so the snapshot request ends without a file.
                takePic = false;
                Log.w(TAG, "no video frame to take a snapshot of: " + shot);
                callBack.reture(shot.getAbsolutePath());
            }
        }).start();
    }
}
