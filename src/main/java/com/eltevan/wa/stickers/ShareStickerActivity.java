/*
 * Loads one sticker image, shows it, and when the share menu item is chosen saves the bitmap and
 * offers it to other apps through a chooser. The sticker is identified by a category and a
 * position, taken either from a "name" extra of the form "category/position" or from separate
 * "category" and "position" extras. ImageLoader fetches the image with this activity as listener,
 * and mBitmap is set only when loading completes, so sharing waits for it. ShareAsyncTask shares
 * the image and then, unless the sticker came from the recently used list, appends its
 * "category/position" string to the stored JSON array. On destroy the StickersForWhatsapp
 * directory on external storage is emptied and removed.
 */
package com.eltevan.wa.stickers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

public class ShareStickerActivity extends BaseActivity implements ImageLoadingListener {
    ImageView imageViewSticker;

    String categoryName;

    int position;

    Bitmap mBitmap;

    /**
     * True when the activity is opened with a "name" extra; the sticker is then not added to the
     * recently used list.
     */
    boolean isFromRecentlyUsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_sticker);
        setTitle("Share Sticker");

        if (getIntent().hasExtra("name")) {
            isFromRecentlyUsed = true;
            // For example "animals/3" gives categoryName "animals" and position 3.
            String[] arr = getIntent().getStringExtra("name").split("/");
            categoryName = arr[0];
            position = Integer.valueOf(arr[1]);
        } else {
            categoryName = getIntent().getStringExtra("category");
            // When the "position" extra is absent, position defaults to 0.
            position = getIntent().getIntExtra("position", 0);
        }

        imageViewSticker = findViewById(R.id.imageViewSticker);

        // No ImageView target is given, so onLoadingComplete puts the bitmap into the view.
        ImageLoader.getInstance().loadImage(getStickerUrl(categoryName, position), this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_share_sticker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menuItemShare:
                checkStickerBitmap();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        // Asks for the same URL again after each failure, with no limit on attempts.
        ImageLoader.getInstance().loadImage(getStickerUrl(categoryName, position), this);
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // Once mBitmap is set, checkStickerBitmap lets the share go ahead.
        mBitmap = bitmap;
        imageViewSticker.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteTempDir();
    }

    private void deleteTempDir() {

        String root = Environment.getExternalStorageDirectory().toString();
        File tempDir = new File(root + "/StickersForWhatsapp");

        // Only files directly inside the directory are deleted before the directory itself, and
        // File.delete does not remove a directory that still has content.
        if (tempDir.exists() && tempDir.isDirectory()) {
            for (File f : tempDir.listFiles()) {
                f.delete();
            }
            tempDir.delete();
        }

    }

    private void checkStickerBitmap() {
        // The share runs only once the bitmap has arrived; before that, a toast asks the user to
        // wait.
        if (mBitmap != null) {
            new ShareAsyncTask(this).execute();
        } else {
            Toast.makeText(ShareStickerActivity.this, "Sticker is still loading, please wait..", Toast.LENGTH_LONG).show();
        }
    }

    private void shareSticker() throws Exception {
        if (mBitmap != null) {
            // The URI from saveBitmapTemp goes into EXTRA_STREAM so the receiving app can read the
            // PNG.
            Uri uri = saveBitmapTemp(mBitmap);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/png");

            startActivity(Intent.createChooser(shareIntent, "Share sticker using"));
        }
    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, Boolean> {

        Context mContext;

        ProgressDialog mDialog;

        public ShareAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(mContext);
            // The user cannot dismiss the progress dialog; it closes only in onPostExecute.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            mDialog.setTitle("");
            mDialog.setMessage("Please wait...");
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccess = false;
            try {
                shareSticker();
                // The sticker is recorded only after shareSticker returns without throwing.
                // saveRecentlyUsedSticker catches its own exceptions, so a failure there does not
                // mark the share as failed.
                if (!isFromRecentlyUsed) {
                    saveRecentlyUsedSticker();
                }
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // The progress dialog is closed before any error dialog is shown.
            mDialog.dismiss();
            if (!isSuccess) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareStickerActivity.this)
                        .setTitle("Error")
                        .setMessage("Error while sharing sticker, please try again")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // The Ok handler does nothing, and the AlertDialog button closes the
                            // dialog on its own.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

    }

    private void saveRecentlyUsedSticker() {

        try {
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            JSONArray array = new JSONArray();
            String str = sharedPref.getString("recently_used", null);
            // A missing preference starts from an empty array, so the first shared sticker becomes
            // the only entry.
            if (str != null) {
                array = new JSONArray(str);
            }

            // Locale.ENGLISH keeps the digits ASCII, so RecentlyUsedActivity's split and
            // Integer.valueOf parse them back; for example category "animals" and position 3 give
            // "animals/3".
            String sticker_name = String.format(Locale.ENGLISH, "%s/%d", categoryName, position);

            boolean isStickerExists = false;
            // A linear scan finds duplicates. An existing entry is neither moved nor added again,
            // so the list keeps the order in which stickers were first shared.
            for (int i = 0; i < array.length(); i++) {
                if (array.getString(i).equals(sticker_name)) {
                    isStickerExists = true;
                    break;
                }
            }

            if (!isStickerExists) {
                SharedPreferences.Editor editor = sharedPref.edit();
                array.put(sticker_name);
                editor.putString("recently_used", array.toString());
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
