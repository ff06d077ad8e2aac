/*
 * Robolectric tests for the recently used screen. Each test first stores a JSON array of
 * "category/position" names under recently_used in the app's preferences. It then launches the
 * activity and waits until the grid has a child view for every entry. The tests check the images
 * the local sticker server returns, the empty view, opening the share screen by tapping a cell,
 * and the confirmation flow of the clear menu item. ScreenTest starts the server before each test
 * and stops it afterwards.
 */
package com.eltevan.wa.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecentlyUsedActivityTest extends ScreenTest {

    private RecentlyUsedActivity launch(String stored) throws Exception {
        // Putting null removes the key in Android preferences, so launch(null) starts with nothing
        // stored. commit writes synchronously, so the value is there before onCreate reads it.
        preferences().edit().putString("recently_used", stored).commit();
        RecentlyUsedActivity activity = Robolectric.buildActivity(RecentlyUsedActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewRecentlyUsed);
        // The grid lays out its children through the main looper, so getChildAt is only usable
        // once the child count matches the adapter count.
        idleUntil(() -> grid.getChildCount() == grid.getCount());
        return activity;
    }

    private static View emptyView(RecentlyUsedActivity activity) {
        return activity.findViewById(android.R.id.empty);
    }

    /** Clicks a button of the open dialog and lets the click run. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Android dispatches an AlertDialog button click as a message on the main looper, so the
        // listener only runs after idling it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsStoredStickersWithImagesFromTheServer() throws Exception {
        RecentlyUsedActivity activity = launch("[\"cats/0\",\"dogs/1\"]");
        GridView grid = activity.findViewById(R.id.gridViewRecentlyUsed);
        ImageView first = grid.getChildAt(0).findViewById(R.id.imageViewSticker);
        ImageView second = grid.getChildAt(1).findViewById(R.id.imageViewSticker);
        // Images arrive on the loader's background threads, so the test waits until both cells
        // show a bitmap; colourOf returns 0 until then.
        idleUntil(() -> colourOf(first) != 0 && colourOf(second) != 0);

        assertEquals("Recently used", activity.getTitle());
        assertEquals(2, grid.getChildCount());
        // Each image the server returns is a single colour, so the centre pixel shows which file
        // was loaded: red for cats/0 and purple for dogs/1.
        assertEquals(Color.rgb(220, 40, 40), colourOf(first));
        assertEquals(Color.rgb(140, 50, 180), colourOf(second));
        assertEquals(View.GONE, emptyView(activity).getVisibility());
    }

    @Test
    public void showsEmptyViewWhenNothingIsStored() throws Exception {
        assertEquals(View.VISIBLE, emptyView(launch(null)).getVisibility());
    }

    @Test
    public void tappingACellOpensItsSticker() throws Exception {
        RecentlyUsedActivity activity = launch("[\"cats/0\",\"dogs/1\"]");
        GridView grid = activity.findViewById(R.id.gridViewRecentlyUsed);
        // Clicking position 1 must pass that cell's stored name "dogs/1" to the share screen as
        // the "name" extra.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareStickerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dogs/1", started.getStringExtra("name"));
    }

    @Test
    public void clearAsksFirstAndOnlyToastsWhenEmpty() throws Exception {
        RecentlyUsedActivity activity = launch("[\"cats/0\"]");

        selectMenuItem(activity, R.id.menuItemClearRecentlyUsed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure want to clear recently used stickers?", shadowOf(dialog).getMessage());
        // Cancelling must leave both the stored key and the visible grid as they were.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences().contains("recently_used"));
        assertEquals(View.GONE, emptyView(activity).getVisibility());

        selectMenuItem(activity, R.id.menuItemClearRecentlyUsed);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(preferences().contains("recently_used"));
        assertEquals(View.VISIBLE, emptyView(activity).getVisibility());

        // The reset clears the last recorded dialog, so the assertNull below proves that no new
        // dialog opened once the list was empty.
        ShadowAlertDialog.reset();
        selectMenuItem(activity, R.id.menuItemClearRecentlyUsed);
        assertEquals("Recently used is already empty", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
