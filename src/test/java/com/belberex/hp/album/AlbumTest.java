/*
 * Tests the album screen against a media store the tests fill themselves. Before each test the
 * store's provider is registered; each test then writes PNG photos with chosen sizes, dates and
 * buckets, and opens the album by intent. Tests read the grid adapter's path maps, select and
 * delete through the title button and the confirm dialog, and poll with Wait.waitFor until the
 * grid matches. Deleting a row in this provider also deletes its file, so whether a file exists
 * shows which rows were removed.
 */
package com.belberex.hp.album;

import com.belberex.hp.Wait;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import com.belberex.hp.R;
import com.belberex.hp.activity.HappyPetMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11 job 1: the album of the app's photo folder, delete, full-size pages. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Before
    public void mediaStore() {
        // Each registration builds a provider whose in-memory images table starts empty, so every
        // test indexes only its own photos.
        Album.setUpMediaStore();
    }

    @Test
    public void albumListsTheFolderDeletesAndPagesFullSize() {
        // Dates 100, 200 and 300 set the order the grid must keep. Widths 30, 40 and 50 differ so
        // that a page's bitmap width shows which photo it holds.
        File oldest = Album.photo("100.png", 30, 20, 100);
        File middle = Album.photo("200.png", 40, 30, 200);
        File newest = Album.photo("300.png", 50, 40, 300);
        // A newer photo (400) in the Camera bucket under DCIM must not appear, because the grid
        // lists only the app's bucket.
        Album.photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "Camera", "400.png", 60, 50, 400);

        HappyPetMainActivity activity = Album.open("");
        GridView grid = (GridView) activity.findViewById(R.id.photo_gridview);
        // in the media store's order
        assertEquals(Arrays.asList(oldest.getPath(), middle.getPath(), newest.getPath()), paths(grid));

        // select the middle photo, delete, confirm
        activity.findViewById(R.id.common_title_button_right).performClick();
        // The first title-button click turned on selection, so this tap marks the middle photo.
        // The second click asks to delete it and the dialog's confirm button carries the deletion
        // out.
        shadowOf(grid).performItemClick(1);
        activity.findViewById(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The grid is polled until it shrinks to two; its paths are then checked in their order.
        Wait.waitFor(() -> paths(grid).size() == 2);
        // Removing the row through the provider deletes the file, so a missing file proves this
        // row was deleted and the other two were kept.
        assertFalse(middle.exists());
        assertTrue(oldest.exists() && newest.exists());
        assertEquals(Arrays.asList(oldest.getPath(), newest.getPath()), paths(grid));

        // a tap opens the pages at that photo, each full size
        shadowOf(grid).performItemClick(1);
        // The tap adds the pages by fragment transaction; executing pending transactions makes the
        // pager findable at once.
        activity.getFragmentManager().executePendingTransactions();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.photoopen_viwepage);
        assertEquals(2, pager.getAdapter().getCount());
        // After the deletion, position 1 is the newest photo, so the pager opens on the second of
        // two pages.
        assertEquals(1, pager.getCurrentItem());
        // Polls until the pager's child pages show bitmaps 30 and 50 wide, which are the sizes the
        // two remaining photos were written at.
        Wait.waitFor(() -> widthsShown(pager).equals(new HashSet<Integer>(Arrays.asList(30, 50))));
    }

    @Test
    public void deletingAPhotoKeepsOneOfTheSameNameInAnotherAlbum() {
        File ours = Album.photo("200.png", 40, 30, 200);
        // Both files are named 200.png but lie in different folders and buckets. Only the app
        // bucket's row may go, so the camera file must survive.
        File camera = Album.photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "Camera", "200.png", 60, 50, 400);
        HappyPetMainActivity activity = Album.open("");
        GridView grid = (GridView) activity.findViewById(R.id.photo_gridview);
        activity.findViewById(R.id.common_title_button_right).performClick();
        shadowOf(grid).performItemClick(0);
        activity.findViewById(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The grid empties once its only photo is gone.
        Wait.waitFor(() -> paths(grid).isEmpty());
        assertFalse(ours.exists());
        assertTrue(camera.exists());
    }

    private static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose path entry is the photo's file path; a missing
            // entry would fail here with a null pointer.
            paths.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("path").toString());
        }
        return paths;
    }

    private static Set<Integer> widthsShown(ViewPager pager) {
        Set<Integer> widths = new HashSet<Integer>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable shown = ((ImageView) pager.getChildAt(i).findViewById(R.id.photo_viewpage_image)).getDrawable();
            // A page not yet loaded holds no drawable, or one without a bitmap. Such pages are
            // skipped, so the set grows only as pages finish loading.
            if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
                widths.add(((BitmapDrawable) shown).getBitmap().getWidth());
            }
        }
        return widths;
    }
}
