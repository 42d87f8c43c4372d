/*
 * Drives the album opened in share mode, as the room opens it. A photo is chosen by its check
 * flag, the title's right text opens the share panel as a popup, and the platform buttons are
 * tried in turn. A local HTTP backend is started before each test and stopped after it, so the
 * upload and image request names can be looked up in its requests. The WeChat package is
 * registered as installed before the panel is used.
 */
package com.belberex.hp.album;

import com.belberex.hp.Wait;
import com.belberex.hp.sync.Host;

import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.belberex.hp.R;
import com.belberex.hp.activity.HappyPetMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11 job 2: the album in share mode (from the room), one photo to the share panel. */
@RunWith(RobolectricTestRunner.class)
public class ShareFromAlbumTest {

    private HttpBackend backend;

    @Before
    public void start() throws Exception {
        Album.setUpMediaStore();
        // Started after the media store is set up and held in a field so that the @After method
        // can stop it.
        backend = Host.start();
    }

    @After
    public void stop() {
        Host.stop(backend);
    }

    @Test
    public void oneChosenPhotoGoesToThePlatforms() {
        File photo = Album.photo("100.png", 40, 30, 100);
        Album.photo("200.png", 40, 30, 200);
        HappyPetMainActivity activity = Album.open("share");
        // Adds the WeChat package to the shadow package manager, so any installed-app check on
        // this activity finds it.
        Album.install(activity, "com.tencent.mm");
        GridView grid = (GridView) activity.findViewById(R.id.photo_gridview);

        // choose the older photo, open the panel
        grid.getChildAt(0).findViewById(R.id.photo_deletecheck_iamge_).performClick();
        activity.findViewById(R.id.common_title_text_right).performClick();
        // The panel is read as the last popup the application showed, with no reference kept by
        // the activity.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        View buttons = panel.getContentView();

        // Weibo without its app: the web share answers with the token it used
        assertTrue(Album.toastAfter(() -> buttons.findViewById(R.id.share_sina_weibo).performClick())
                .startsWith("onAuthorizeComplete token = "));
        // QQ: the photo is uploaded first and shared by its getImage address (the stand-in platform loads it)
        buttons.findViewById(R.id.share_qq).performClick();
        // The wait ends only when both names are present: the upload of the chosen photo and the
        // fetch of the image by its address.
        Wait.waitFor(() -> backend.requests().contains("image?method=uploadShareImage")
                && backend.requests().contains("image?method=getImage"));
        // With the file deleted, the WeChat share that follows has no photo to send, and the
        // expected toast is the share-failed text.
        assertTrue(photo.delete()); // gone before the share
        assertEquals(activity.getString(R.string.share_failed),
                Album.toastAfter(() -> buttons.findViewById(R.id.share_wechat).performClick()));
    }

    @Test
    public void aPhotoChosenThenUnchosenIsNotShared() {
        Album.photo("100.png", 40, 30, 100);
        HappyPetMainActivity activity = Album.open("share");
        View flag = ((GridView) activity.findViewById(R.id.photo_gridview)).getChildAt(0).findViewById(R.id.photo_deletecheck_iamge_);
        // Two clicks on the same flag choose the photo and then unchoose it. The share button then
        // finds nothing chosen and shows the none-selected toast instead of opening the panel.
        flag.performClick();
        flag.performClick();
        assertEquals(activity.getString(R.string.message_share_photo_none_select),
                Album.toastAfter(() -> activity.findViewById(R.id.common_title_text_right).performClick()));
    }
}
