/*
 * Robolectric tests for the share screen, which opens from either "category" and "position" extras
 * or a "category/position" name extra. Each test waits for the package-visible mBitmap to be
 * filled from the local server and then drives the share menu item. The tests check the progress
 * dialog, the chooser wrapping an ACTION_SEND of the PNG saved under StickersForWhatsapp, and the
 * recently_used list in preferences. They also cover the error dialog, refusing to share and
 * reloading after a failed load, and deleting the folder when the screen is destroyed.
 */
package com.eltevan.wa.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareStickerActivityTest extends ScreenTest {

    private static File tempDir() {
        return new File(Environment.getExternalStorageDirectory(), "StickersForWhatsapp");
    }

    private static Intent category(String category, int position) {
        return new Intent().putExtra("category", category).putExtra("position", position);
    }

    private static ActivityController<ShareStickerActivity> start(Intent intent) {
        return Robolectric.buildActivity(ShareStickerActivity.class, intent).setup();
    }

    private static ShareStickerActivity show(Intent intent) throws Exception {
        ShareStickerActivity activity = start(intent).get();
        // mBitmap stays null until the loader delivers the image through the main looper, so a
        // non-null value means the sticker is shown.
        idleUntil(() -> activity.mBitmap != null);
        return activity;
    }

    /** Shares and waits for the progress dialog to close; returns the chooser it started, if any. */
    private static Intent share(ShareStickerActivity activity) throws Exception {
        selectMenuItem(activity, R.id.menuItemShare);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Sharing must show a ProgressDialog right away. The helper waits for it to close before
        // reading the started activity, which is null when saving failed.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idleUntil(() -> !progress.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static JSONArray recentlyUsed() throws Exception {
        // Defaults to "[]" when nothing has been recorded, so length checks also work before any
        // share.
        return new JSONArray(preferences().getString("recently_used", "[]"));
    }

    @Test
    public void showsStickerFromExtrasOrName() throws Exception {
        ShareStickerActivity byCategory = show(category("cats", 1));
        assertEquals(Color.rgb(40, 160, 60), colourOf(byCategory.imageViewSticker));

        ShareStickerActivity byName = show(new Intent().putExtra("name", "dogs/1"));
        assertEquals(Color.rgb(140, 50, 180), colourOf(byName.imageViewSticker));
    }

    @Test
    public void preparingTheMenuAgainKeepsOneShareItem() {
        ShareStickerActivity activity = start(category("cats", 1)).get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Android calls onPrepareOptionsMenu before every menu display, so the menu must still
        // hold exactly one item after two calls.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
    }

    @Test
    public void retriesLoadingAndRefusesToShareUntilLoaded() throws Exception {
        // With the server stopped, the first load fails. The loop below idles for about 200 ms so
        // that the failure is handled before sharing is tried.
        server.stop(0);
        ShareStickerActivity activity = start(category("cats", 2)).get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        selectMenuItem(activity, R.id.menuItemShare);
        assertEquals("Sticker is still loading, please wait..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The server restarts on the same port and the bitmap then arrives without relaunching, so
        // the screen retries the load on its own.
        startServer();
        idleUntil(() -> activity.mBitmap != null);
        assertEquals(Color.rgb(40, 80, 220), colourOf(activity.imageViewSticker));
    }

    @Test
    public void sharesSavedPngAndRecordsItOnce() throws Exception {
        ShareStickerActivity activity = show(category("cats", 1));
        Intent chooser = share(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share sticker using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(tempDir(), new File(uri.getPath()).getParentFile());
        // Bytes 1 to 3 of every PNG file are the ASCII letters "PNG", so this checks the saved
        // format.
        assertEquals("PNG", new String(Files.readAllBytes(Paths.get(uri.getPath())), 1, 3, StandardCharsets.US_ASCII));
        Bitmap saved = BitmapFactory.decodeFile(uri.getPath());
        // The matching width shows the bitmap was saved at full size, and since the image is one
        // colour, the pixel at (0,0) must be the colour of cats/1.
        assertEquals(activity.mBitmap.getWidth(), saved.getWidth());
        assertEquals(Color.rgb(40, 160, 60), saved.getPixel(0, 0));

        share(activity);
        // A second share of cats/1 must not add a duplicate, and a sticker opened by name, here
        // dogs/0, must not be recorded, which leaves exactly one entry.
        share(show(new Intent().putExtra("name", "dogs/0")));
        JSONArray stored = recentlyUsed();
        assertEquals(1, stored.length());
        assertEquals("cats/1", stored.getString(0));
    }

    @Test
    public void showsErrorWhenSavingFails() throws Exception {
        // A plain file now sits where the folder belongs, so saving the PNG throws. The share then
        // starts nothing, shows the error dialog and records nothing.
        tempDir().createNewFile();
        ShareStickerActivity activity = show(category("cats", 1));
        assertNull(share(activity));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error while sharing sticker, please try again", shadowOf(error).getMessage());
        assertEquals(0, recentlyUsed().length());
    }

    @Test
    public void leavingDeletesTheSavedStickers() throws Exception {
        ActivityController<ShareStickerActivity> controller = start(category("cats", 1));
        idleUntil(() -> controller.get().mBitmap != null);
        share(controller.get());
        assertTrue(tempDir().isDirectory());
        // Destroying the activity must remove the folder together with the PNG saved in it.
        controller.destroy();
        assertFalse(tempDir().exists());
    }
}
