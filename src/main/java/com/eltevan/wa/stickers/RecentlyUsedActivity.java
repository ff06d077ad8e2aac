/*
 * Shows the stickers saved under the "recently_used" preference in a grid and lets the user open
 * one or clear the whole list. onCreate reads that preference, a JSON array of "category/position"
 * strings, into listStickerUrls, which the adapter then uses as its backing list. Clearing empties
 * the same list and notifies the adapter, so the grid falls back to its empty view. Tapping a cell
 * passes the stored string to ShareStickerActivity as the "name" extra, where it is split back
 * into category and position.
 */
package com.eltevan.wa.stickers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RecentlyUsedActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    GridView gridViewRecentlyUsed;

    StickersAdapter mAdapter;

    /**
     * Backing list shared with mAdapter; it is changed in place rather than replaced, so the
     * adapter keeps seeing the same list.
     */
    List<String> listStickerUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_used);
        setTitle("Recently used");

        gridViewRecentlyUsed = findViewById(R.id.gridViewRecentlyUsed);
        // With no items the grid is hidden and the view with id android.R.id.empty is shown
        // instead.
        gridViewRecentlyUsed.setEmptyView(findViewById(android.R.id.empty));
        gridViewRecentlyUsed.setOnItemClickListener(this);

        // Must run before the adapter is built, because it fills listStickerUrls, which the
        // adapter receives.
        getRecentlyUsedStickers();
        mAdapter = new StickersAdapter(this, listStickerUrls);
        gridViewRecentlyUsed.setAdapter(mAdapter);
    }

    private void getRecentlyUsedStickers() {
        try {
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            JSONArray array = new JSONArray();
            // The preference file is named after the app_name string; ShareStickerActivity reads
            // and writes the same file and key. An absent key leaves the empty array and so an
            // empty list.
            String str = sharedPref.getString("recently_used", null);
            if (str != null) {
                array = new JSONArray(str);
            }

            listStickerUrls = new ArrayList<String>();

            // Entries keep their stored order; ShareStickerActivity appends new ones, so the
            // oldest share comes first.
            for (int i = 0; i < array.length(); i++) {
                listStickerUrls.add(array.getString(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        Intent intent = new Intent(RecentlyUsedActivity.this, ShareStickerActivity.class);
        // Passes the stored "category/position" string, e.g. "animals/3". Its presence also tells
        // ShareStickerActivity not to record the sticker again.
        intent.putExtra("name", mAdapter.getItem(pos));
        startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_recently_used, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menuItemClearRecentlyUsed:
                // The confirmation dialog appears only when there is something to clear; otherwise
                // a toast is shown.
                if (listStickerUrls.size() > 0) {
                    showAlertForClearRecentlyUsed();
                } else {
                    Toast.makeText(RecentlyUsedActivity.this, "Recently used is already empty", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void showAlertForClearRecentlyUsed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecentlyUsedActivity.this)
                .setTitle("")
                .setMessage("Sure want to clear recently used stickers?")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearRecentlyUsedStickers();
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void clearRecentlyUsedStickers() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Storing null for a key removes it from SharedPreferences, so the next read falls back to
        // an empty array.
        editor.putString("recently_used", null);
        editor.commit();

        // Clearing the shared list in place and notifying the adapter updates the grid without
        // reading the preferences again.
        listStickerUrls.clear();
        mAdapter.notifyDataSetChanged();
    }

    class StickersAdapter extends ArrayAdapter<String> {

        public StickersAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view already carries its ViewHolder in its tag, so the image view lookup
            // only happens when a cell is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sticker, parent, false);
                holder = new ViewHolder();
                holder.imageViewSticker = convertView.findViewById(R.id.imageViewSticker);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The URL is the base URL from BaseActivity, the stored string and ".png"; for example
            // "animals/3" becomes base + "/animals/3.png".
            ImageLoader.getInstance().displayImage(String.format("%s/%s.png", getBaseUrl(), getItem(position)), holder.imageViewSticker);
            return convertView;
        }

        class ViewHolder {
            ImageView imageViewSticker;
        }
    }

}
