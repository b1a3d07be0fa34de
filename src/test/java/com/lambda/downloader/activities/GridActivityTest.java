/*
 * Tests the gallery grid against FakeMedia, a ContentProvider under the "media" authority that
 * serves the MediaStore video and image tables from maps. Each test writes real three-byte files
 * into the external folder named after the package and records their paths as rows through add().
 * It then starts GridActivity and waits for the expected item count. An item click opens an
 * options list; these tests use index 0 to open, 2 to delete and 3 to rename. ok() confirms the
 * follow-up dialog and idles the looper so posted work runs.
 */
package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lambda.TestSupport;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

    /**
     * Keeps rows per table URI in insertion order; only query, update and delete do work, and they
     * are synchronized so concurrent calls do not interleave on the maps.
     */
    public static class FakeMedia extends ContentProvider {
        final Map<Uri, Map<Long, String>> tables = new LinkedHashMap<>();
        final List<Uri> deleted = new ArrayList<>();

        @Override public boolean onCreate() {
            tables.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new LinkedHashMap<>());
            tables.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new LinkedHashMap<>());
            return true;
        }

        @Override public synchronized Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
            Map<Long, String> rows = tables.get(uri);
            if (rows != null) {
                rows.forEach((id, path) -> {
                    // The first selection argument is read as a LIKE pattern by stripping its %
                    // signs and matching by substring, so "%x%" keeps each path that contains x.
                    if (path.contains(a[0].replace("%", ""))) c.addRow(new Object[] {id, path});
                });
            }
            return c;
        }

        @Override public synchronized int update(Uri uri, ContentValues v, String s, String[] a) {
            // The row id is taken from the digits in the selection, e.g. a selection of "_id=12"
            // stores the new _data path under row 12.
            tables.get(uri).put(Long.parseLong(s.replaceAll("\\D", "")), v.getAsString("_data"));
            return 1;
        }

        @Override public synchronized int delete(Uri uri, String s, String[] a) {
            deleted.add(uri);
            // Deletes by item URI: the table is everything before the last "/" and the id is the
            // last segment, so .../video/media/5 removes row 5 from the video table; 1 is returned
            // only when that row existed.
            Uri table = Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/')));
            return tables.get(table).remove(Long.parseLong(uri.getLastPathSegment())) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    }

    private FakeMedia media;
    /**
     * The package-named external folder where these tests place every file.
     */
    private File folder;

    @Before
    public void setUp() {
        // Registered under the "media" authority so the app's MediaStore queries reach this fake.
        media = Robolectric.buildContentProvider(FakeMedia.class).create("media").get();
        folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
        folder.mkdirs();
    }

    private File add(Uri table, long id, String name, long modified) throws Exception {
        File f = new File(folder, name);
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        // Modification time sets the grid order, newest first, as the listing test asserts.
        f.setLastModified(modified);
        media.tables.get(table).put(id, f.getAbsolutePath());
        return f;
    }

    private static String title(GridView grid, int position) {
        // Builds a fresh item view from the adapter, so a title can be read even at a position
        // that is not laid out.
        return ((TextView) grid.getAdapter().getView(position, null, grid)
                .findViewById(R.id.media_display_name)).getText().toString();
    }

    private static AlertDialog pick(GridView grid, int position, int option) {
        // Tapping an item opens the options list; clicking an option there may open a second
        // dialog, which is returned.
        grid.performItemClick(null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so work posted by the confirm runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView startGrid(int count) throws Exception {
        GridActivity activity = Robolectric.buildActivity(GridActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.videosGrid);
        // Polls because the grid loads its items after setup returns.
        assertTrue(TestSupport.waitFor(() -> grid.getCount() == count));
        return grid;
    }

    @Test
    public void listsExistingFilesNewestFirstAndDropsMissingRows() throws Exception {
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1, "old.mp4", 1_000_000L);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, "newest.jpg", 3_000_000L);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3, "middle.mp4", 2_000_000L);
        // Row 9 points at a file already deleted on disk; the grid must skip it and remove the row
        // from the table.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 9, "gone.mp4", 4_000_000L).delete();

        GridView grid = startGrid(3);

        assertEquals("newest.jpg", title(grid, 0));
        assertEquals("middle.mp4", title(grid, 1));
        assertEquals("old.mp4", title(grid, 2));
        assertFalse(media.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).containsKey(9L));
        // Checks real layout, not only the adapter count: three children with nonzero heights.
        assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == 3));
        assertTrue(grid.getHeight() > 0 && grid.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void firstRunAsksOverlayOnceAndButtonsOpenBrowsers() {
        GridActivity first = Robolectric.buildActivity(GridActivity.class).setup().get();
        // The first GridActivity of a fresh run sends the user to the overlay-permission settings
        // for this package.
        Intent overlay = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + first.getPackageName(), overlay.getDataString());

        GridActivity again = Robolectric.buildActivity(GridActivity.class).setup().get();
        // A second GridActivity must not ask again, so the next started activity is the one the
        // button opens.
        again.findViewById(R.id.facebook_fab).performClick();
        assertEquals(FacebookBrowser.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.instagram_fab).performClick();
        assertEquals(InstagramBrowser.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static void rename(GridView grid, int position, String from, String to) throws Exception {
        AlertDialog dialog = pick(grid, position, 3);
        EditText name = (EditText) dialog.findViewById(R.id.rename_edittext);
        assertEquals(from, name.getText().toString());
        name.setText(to);
        // The adapter's item at this position is replaced when the grid reloads after the rename,
        // and the wait keys on that.
        Object before = grid.getAdapter().getItem(position);
        ok(dialog);
        assertTrue(TestSupport.waitFor(() -> grid.getAdapter().getItem(position) != before));
    }

    @Test
    public void renameMovesFileAndMediaRowUnlessNameExists() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1, "clip.mp4", 3_000_000L);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, "taken.mp4", 2_000_000L);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3, "photo.jpg", 1_000_000L);
        GridView grid = startGrid(3);

        AlertDialog dialog = pick(grid, 0, 3);
        ((EditText) dialog.findViewById(R.id.rename_edittext)).setText("taken");
        ok(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_name_exists),
                ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());

        // Position 0 is still clip, because the clashing rename changed nothing.
        rename(grid, 0, "clip", "renamed");
        // The editor shows the base name only, so the image keeps its .jpg extension.
        rename(grid, 2, "photo", "picture");

        assertTrue(new File(folder, "renamed.mp4").exists() && !clip.exists());
        assertTrue(new File(folder, "picture.jpg").exists());
        // The media row keeps its id and is updated to the new path.
        assertEquals(new File(folder, "renamed.mp4").getAbsolutePath(),
                media.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(1L));
        assertEquals(new File(folder, "picture.jpg").getAbsolutePath(),
                media.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(3L));
        // Renaming keeps the item count and the order of the entries.
        assertEquals(3, grid.getCount());
        assertEquals("renamed.mp4", title(grid, 0));
        assertEquals("picture.jpg", title(grid, 2));
    }

    @Test
    public void openPlaysVideoLocallyAndDeleteRemovesFileRowAndEntry() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 5, "clip.mp4", 1_000_000L);
        GridView grid = startGrid(1);

        // On a video, option 0 starts VideoPlayerActivity with the local path and streamed set to
        // false, as FileUtils.openFile does.
        pick(grid, 0, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("videoUrl"));
        assertFalse(play.getBooleanExtra("streamed", true));

        // Delete asks for confirmation first; ok() gives it.
        ok(pick(grid, 0, 2));
        assertFalse(clip.exists());
        // The row is deleted through its item URI, the table plus the id, which the fake records.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "5"), media.deleted.get(0));
        assertEquals(0, grid.getCount());
        // The empty-state text returns once the last item is gone.
        assertTrue(grid.getRootView().findViewById(R.id.noVideosTextView).isShown());
    }

    @Test
    public void optionsActOnTheTappedFileWhenTheGridReloadsUnderThem() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1, "clip.mp4", 2_000_000L);
        GridView grid = startGrid(1);
        grid.performItemClick(null, 0, 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();

        File newer = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, "newer.jpg", 3_000_000L);
        // The change notification on the images table prompts the reload that the wait then
        // observes.
        grid.getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertTrue(TestSupport.waitFor(() -> grid.getCount() == 2 && "newer.jpg".equals(title(grid, 0))));

        // Position 0 is now newer.jpg, so deleting clip proves the options stay bound to the item
        // tapped, not to whatever now sits at its position.
        options.getListView().performItemClick(null, 2, 2);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(clip.exists());
        assertTrue(newer.exists());
    }
}
