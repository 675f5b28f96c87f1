/*
 * Exercises the photo grid of an album: select-mode counting, saving selected photos to the public
 * Pictures folder once the storage permission is granted, error toasts, and the full-screen
 * viewer's paging, save and share. open() and loadedGrid() are shared with FacebookTest. open()
 * builds GalleryActivity with SID, POS and DATE extras, and loadedGrid() waits until the given
 * number of cells have drawables. Saved files are compared byte for byte with what their image URL
 * serves.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Grid, select mode, save and viewer: an album opened from the album list. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The single permission the save path asks for, used both when granting it and when reporting
     * the result.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Before
    public void servers() throws Exception {
        // Each test starts logged in. The error test shows that the stored password is what the
        // album request uses.
        StandIns.start();
        StandIns.loggedIn();
    }

    static GalleryActivity open(int sid) throws Exception {
        // DATE 2026/11/03 becomes 20261103 in the saved file names.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("SID", sid).putExtra("POS", 0).putExtra("DATE", "2026/11/03");
        return Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
    }

    static GridView loadedGrid(GalleryActivity gallery, int photos) throws Exception {
        GridView grid = gallery.findViewById(R.id.gridview);
        // The wait is on the cell count and on the last cell's drawable, which is set after the
        // adapter.
        StandIns.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == photos
                && ((ImageView) grid.getChildAt(photos - 1).findViewById(R.id.image)).getDrawable() != null);
        return grid;
    }

    private static void tap(GridView grid, int position) {
        // Idles the main looper first, so pending layout and selection updates have run before the
        // next click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static String selectNum(GalleryActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.selectNum)).getText().toString();
    }

    /**
     * Fetches what the URL serves, for comparison with the saved file.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The system's answer to the storage request: granted. */
    private static void grantStorage(android.app.Activity activity, int requestCode) {
        // Idling lets the save path's permission request be issued. The helper checks the request
        // was for storage, grants it, and calls onRequestPermissionsResult as the system would.
        // The requestCode must match the one the activity used.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
    }

    @Test
    public void selectModeCountsAndSavesTheSelectedPhotos() throws Exception {
        GalleryActivity gallery = open(501);
        GridView grid = loadedGrid(gallery, 6);

        gallery.findViewById(R.id.btn_isSelect).performClick();
        tap(grid, 1);
        tap(grid, 4);
        // The counter reads 選択中（selected／total）: two taps give 2／6, select-all gives 6／6, and
        // clearing gives 0／6.
        assertEquals("選択中（2／6）", selectNum(gallery));
        gallery.findViewById(R.id.btn_allSelect).performClick();
        assertEquals("選択中（6／6）", selectNum(gallery));
        gallery.findViewById(R.id.btn_unSelect).performClick();
        assertEquals("選択中（0／6）", selectNum(gallery));
        gallery.findViewById(R.id.btn_save).performClick();
        // Saving with nothing selected only shows a toast.
        assertEquals("保存する写真を選択してください。", ShadowToast.getTextOfLatestToast());

        tap(grid, 1);
        tap(grid, 4);
        gallery.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the save leads to a storage request with code 1020 from the gallery. The
        // viewer uses 1021.
        grantStorage(gallery, 1020);
        // Files are named happilyPhoto_<date>_<SID>_<position+1>.jpg, so grid positions 1 and 4
        // are saved as _2 and _5.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "happilyPhoto");
        File second = new File(dir, "happilyPhoto_20261103_501_2.jpg");
        File fifth = new File(dir, "happilyPhoto_20261103_501_5.jpg");
        StandIns.waitFor(() -> "保存しました。".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly the two selected photos are written.
        assertEquals(2, dir.list().length);
        assertArrayEquals(served(Utility.URL_ROOT + "image/501/2.jpg"), Files.readAllBytes(second.toPath()));
        assertArrayEquals(served(Utility.URL_ROOT + "image/501/5.jpg"), Files.readAllBytes(fifth.toPath()));
        // The saved path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fifth.getAbsolutePath()));

        // a task given URLs alone saves each under its URL's file name
        ShadowToast.reset();
        // Given URLs alone, the task names the file after the URL's last segment, here 3.jpg.
        new HttpDownloadTask(gallery, Arrays.asList(Utility.URL_ROOT + "image/501/3.jpg")).execute();
        StandIns.waitFor(() -> "保存しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(served(Utility.URL_ROOT + "image/501/3.jpg"), Files.readAllBytes(new File(dir, "3.jpg").toPath()));
    }

    @Test
    public void failedAndErrorRequestsShowTheirToasts() throws Exception {
        // Album 501 is loaded first, so the failed album must not inherit its six photos in the
        // count.
        loadedGrid(open(501), 6);
        // SID 999 fails the request and shows the communication-error toast.
        GalleryActivity failed = open(999);
        StandIns.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("通信エラーが発生しました。", ShadowToast.getTextOfLatestToast());
        // select mode counts this album's photos, none, not the album opened before
        failed.findViewById(R.id.btn_isSelect).performClick();
        failed.findViewById(R.id.btn_allSelect).performClick();
        assertEquals("選択中（0／0）", selectNum(failed));

        ShadowToast.reset();
        // A wrong stored password makes the request return an error, which gives the photo-list
        // failure toast instead.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("password", "wrong").commit();
        open(501);
        StandIns.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("写真一覧を取得できませんでした。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerShowsTheTappedPhotoMovesSavesAndShares() throws Exception {
        GalleryActivity gallery = open(501);
        // Tapping cell 2 opens TouchImageActivity at item 2, shown 1-based as 3／6.
        tap(loadedGrid(gallery, 6), 2);
        TouchImageActivity viewer = StandIns.follow(gallery, TouchImageActivity.class);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        TextView page = viewer.findViewById(R.id.tv_page);
        assertEquals("3／6", page.getText().toString());
        assertEquals(2, pager.getCurrentItem());

        // Paging updates the label to 4／6.
        pager.setCurrentItem(3);
        assertEquals("4／6", page.getText().toString());

        viewer.findViewById(R.id.btn_save).performClick();
        // The viewer saves only the current page, with request code 1021. The folder then holds
        // just this one file, _4.
        grantStorage(viewer, 1021);
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "happilyPhoto"), "happilyPhoto_20261103_501_4.jpg");
        StandIns.waitFor(() -> "保存しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(served(Utility.URL_ROOT + "image/501/4.jpg"), Files.readAllBytes(saved.toPath()));
        assertTrue(saved.getParentFile().list().length == 1);

        viewer.findViewById(R.id.btn_share).performClick();
        // Share starts SharePhotoActivity with the current page's image URL in the URL extra.
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SharePhotoActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Utility.URL_ROOT + "image/501/4.jpg", share.getStringExtra("URL"));
    }
}
