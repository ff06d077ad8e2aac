/*
 * Stand-in for Android's launcher, run with `mvn -q test -Dtest=StartApp`: starts the stand-in
 * sticker server, launches the activity that the manifest names for the launcher intent under
 * Robolectric, and prints what its screen shows.
 */
package com.eltevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.eltevan.wa.stickers.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        HttpServer server = StickerServer.start(application.getString(R.string.base_url));
        try {
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Android's launcher only starts the activity and leaves drawing to the system,
            // whereas this prints the title, the grid's items and any empty-view text to standard
            // output.
            System.out.println("Screen: " + activity.getTitle());
            GridView grid = activity.findViewById(R.id.gridViewRecentlyUsed);
            for (int i = 0; i < grid.getCount(); i++) {
                System.out.println("Sticker: " + grid.getItemAtPosition(i));
            }
            if (grid.getEmptyView().getVisibility() == View.VISIBLE) {
                System.out.println("Shows: " + ((TextView) grid.getEmptyView()).getText());
            }
        } finally {
            ImageLoader.getInstance().destroy();
            server.stop(0);
        }
    }
}
