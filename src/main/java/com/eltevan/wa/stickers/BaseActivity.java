/*
 * Sets up the base for both screens. onCreate initialises the process-wide Universal Image Loader
 * the first time any screen starts, so screens can load images once that call has run.
 * getStickerUrl builds image addresses from the base_url string resource. saveBitmapTemp writes a
 * bitmap as a PNG to one fixed file on external storage, ready to be shared.
 */
package com.eltevan.wa.stickers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Superclass of both screens: starts Universal Image Loader, gives the sticker server's URLs and
 * saves the sticker being shared.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ImageLoader refuses to load anything until it has been initialised once in the process.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    public String getBaseUrl() {
        return getString(R.string.base_url);
    }

    /**
     * For example, category "cats" and position 3 give base/cats/3.png.
     */
    public String getStickerUrl(String category, int position) {
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale, so position 3 is
        // always written as "3" in the URL.
        return String.format(Locale.ENGLISH, "%s/%s/%d.png", getBaseUrl(), category, position);
    }

    /**
     * Writes the bitmap as a PNG into StickersForWhatsapp on external storage, the folder that
     * ShareStickerActivity deletes when it is destroyed, and returns the file's Uri.
     */
    public Uri saveBitmapTemp(Bitmap bitmap) throws IOException {
        File tempDir = new File(Environment.getExternalStorageDirectory().toString() + "/StickersForWhatsapp");
        // The result of mkdirs is ignored. If a plain file already sits at this path, the folder
        // is not created and opening the stream below throws an IOException, which the test that
        // expects a sharing error relies on.
        tempDir.mkdirs();
        // The name is fixed, so each save overwrites the sticker saved before it.
        File file = new File(tempDir, "sticker.png");
        // Try-with-resources closes the stream even when compress fails and the IOException below
        // is thrown.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + file);
            }
        }
        return Uri.fromFile(file);
    }
}
