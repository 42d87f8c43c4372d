package com.belberex.hp.album;

import static com.belberex.hp.Wait.waitFor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import hosts.HttpBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the album tests share: photos in the app's photo folder, indexed in the media store as the
 * media scanner would; the HTTP stand-in; the album opened by intent; the wait for answers.
 */
final class Album {

    static final File SAMPLE = new File("stubs/data/sample.json");
    static final String APP_BUCKET = "O2OB_PHOTO";

    private Album() {
    }

    /**
     * The device's media store (Robolectric has none): the images table, queried with the
     * caller's projection, selection and order; deleting a row deletes its file, as Android's
     * media provider does.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, bucket_display_name TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            Cursor files = db.query("images", new String[]{"_data"}, selection, args, null, null, null);
            while (files.moveToNext()) {
                new File(files.getString(0)).delete();
            }
            files.close();
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    static void setUpMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A PNG of that size in the app's photo folder, added to the media store at dateAdded (s). */
    static File photo(String name, int width, int height, long dateAdded) {
        return photo(new File(O2obUtil.getPhotoDirPath()), APP_BUCKET, name, width, height, dateAdded);
    }

    static File photo(File dir, String bucket, String name, int width, int height, long dateAdded) {
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The album as the drawer (extra "") or the room (extra "share") opens it. */
    static HappyPetMainActivity open(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetMainActivity.class)
                .putExtra("action", "PictureFolder").putExtra("extra", extra);
        HappyPetMainActivity activity = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** As if the app were installed on this phone. */
    static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }



    /** Does the action and returns the text of the next toast, waiting up to 5 s for it. */
    static String toastAfter(Runnable action) {
        final int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

}
