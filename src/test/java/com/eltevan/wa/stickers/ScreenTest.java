/*
 * Provides the base for screen tests. Before each test it starts an HTTP server on the port and
 * path of base_url, so the activities' image requests reach it. After each test it stops the
 * server and tears down ImageLoader. Helpers poll the paused main looper until a condition holds,
 * open the app's preferences file, drive the options menu the way the screen prepares it, and
 * sample an ImageView's colour.
 */
package com.eltevan.wa.stickers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.eltevan.stubs.StickerServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Runs the stand-in sticker server around each screen test and idles the paused main looper. */
public abstract class ScreenTest {

    /**
     * Package-visible so that a subclass can stop the server to simulate a failed load and call
     * startServer again.
     */
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StickerServer.start(RuntimeEnvironment.getApplication().getString(R.string.base_url));
    }

    @After
    public void stopServerAndLoader() {
        // A delay of 0 closes at once without waiting for open exchanges, so the next test can
        // bind the same port.
        server.stop(0);
        // ImageLoader is a process-wide singleton that would keep this test's context.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Idles the main looper while the loader's background work runs, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms. Idling delivers callbacks the loader's threads posted. The check
        // runs before sleeping, so a condition already met returns at once, and the last failed
        // round fails the test.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is named after app_name. Tests write recently_used into it before launching a
        // screen and read it afterwards.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Selects the item from the menu as the screen itself prepares it. */
    static void selectMenuItem(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Only items added in onPrepareOptionsMenu end up in the menu. If the screen adds no item
        // with this id, findItem returns null.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** The colour of the image an ImageView shows, or 0 when it shows none. */
    static int colourOf(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The centre pixel is enough because each served image is one colour. The 0 returned above
        // is transparent black, which never matches an opaque expected colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
