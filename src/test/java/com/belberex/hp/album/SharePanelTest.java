/*
 * Tests the share panel that SharePopWindowManager shows, under the zh-rCN qualifier. The test
 * checks the platform grid's ids, names and icons, and a QQ share that must upload the photo and
 * request it by its image address before the success toast. It also checks that the host window is
 * dimmed while the panel shows, and the grid height computed for a GridView subclass. The panel is
 * shown on a bare Activity with a single View as anchor and found as the application's latest
 * popup. A local HTTP backend runs for each test.
 */
package com.belberex.hp.album;

import com.belberex.hp.sync.Host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.view.SharePopWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11 job 3: view.SharePopWindowManager.show, the newer share panel (China layout). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SharePanelTest {

    private HttpBackend backend;

    @Before
    public void start() throws Exception {
        Album.setUpMediaStore();
        backend = Host.start();
    }

    @After
    public void stop() {
        Host.stop(backend);
    }

    @Test
    public void panelShowsThePlatformsAndSharesToQQByTheUploadedImage() {
        File photo = Album.photo("100.png", 40, 30, 100);
        // A plain Activity whose whole content is one View gives the panel an anchor attached to a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);

        SharePopWindowManager.getInstance().show(activity, anchor, photo.getPath());
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The manager is a singleton, so its isShowing reflects this show call until it is
        // dismissed.
        assertTrue(SharePopWindowManager.getInstance().isShowing());
        GridView grid = (GridView) panel.getContentView().findViewById(R.id.share_pop_gridview);
        ListAdapter platforms = grid.getAdapter();
        List<String> ids = new ArrayList<String>(), names = new ArrayList<String>();
        for (int i = 0; i < platforms.getCount(); i++) {
            // Passing no view to recycle makes the adapter build each cell fresh, so the name and
            // icon are read as the adapter renders them.
            View cell = platforms.getView(i, null, grid);
            ids.add((String) platforms.getItem(i));
            names.add(((TextView) cell.findViewById(R.id.share_platform_name)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.share_platform_icon)).getDrawable());
        }
        // Five platforms in this order under the zh-rCN layout. Position 1 is QQ, which the item
        // click below relies on.
        assertEquals(Arrays.asList("SinaWeibo", "QQ", "QZone", "Wechat", "WechatMoments"), ids);
        assertEquals(Arrays.asList("Weibo", "QQ", "QZone", "WeChat", "Moments"), names);

        // QQ: upload through FileUtils.uploadFile, then the share by the image's getImage address
        assertEquals(activity.getString(R.string.share_success),
                Album.toastAfter(() -> grid.performItemClick(null, 1, 1)));
        // Both requests are already recorded when the success toast appears, so they are checked
        // without a further wait.
        assertTrue(backend.requests().contains("image?method=uploadShareImage"));
        assertTrue(backend.requests().contains("image?method=getImage"));
        // A finished share closes the panel.
        assertFalse(SharePopWindowManager.getInstance().isShowing());

        // shown over another screen, closing it brings that screen back from dimmed
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        View otherAnchor = new View(other);
        other.setContentView(otherAnchor);
        SharePopWindowManager.getInstance().show(other, otherAnchor, photo.getPath());
        // Showing over another activity dims that activity's window to alpha 0.7. Dismissing must
        // restore 1.0 on that same window, not on the first activity's window.
        assertEquals(0.7f, other.getWindow().getAttributes().alpha, 0);
        SharePopWindowManager.getInstance().dismiss();
        assertEquals(1.0f, other.getWindow().getAttributes().alpha, 0);

        // a grid of a subclass, whose fields are not found by name, is sized by its measured columns
        GridView subclass = new GridView(activity) {};
        // With four columns and the same five platforms, the height computed for this anonymous
        // subclass must equal the height the panel set on its own grid.
        subclass.setNumColumns(4);
        subclass.setAdapter(platforms);
        subclass.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals(grid.getLayoutParams().height, SharePopWindowManager.getInstance().calculateGridHeight(subclass));
    }
}
