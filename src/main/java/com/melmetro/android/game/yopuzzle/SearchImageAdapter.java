/*
 * Backs the search grid with a list of thumbnail bitmaps and ids, plus an optional trailing
 * loading row. While showLoading is on, getCount adds one position; it shows the single
 * ProgressBar made in the constructor, and getItem returns null for it. clearItems recycles every
 * item's bitmap before emptying the list. addItem does not notify, so callers call
 * notifyDataSetChanged afterwards, while setShowLoading and clearItems notify by themselves.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.util.ArrayList;

public class SearchImageAdapter extends BaseAdapter {

    public final class ImageItem {
        public Bitmap bitmap;
        public int id;

        ImageItem(Bitmap bitmap, int id) {
            super();
            this.bitmap = bitmap;
            this.id = id;
        }
    }

    private ArrayList<ImageItem> items;
    private boolean showLoading;
    private ProgressBar loadingView;
    private LayoutInflater inflater;
    private Context context;
    private float scaledDensity;

    public SearchImageAdapter(Context context) {
        super();
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<ImageItem>();
        this.context = context;

        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        scaledDensity = metrics.scaledDensity;

        loadingView = new ProgressBar(this.context);
        loadingView.setIndeterminate(true);
        showLoading = false;
    }

    public void clearItems() {
        for (ImageItem item : items) {
            if (item.bitmap != null)
                item.bitmap.recycle();
            item.bitmap = null;
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(Bitmap bitmap, int id) {
        ImageItem item = new ImageItem(bitmap, id);
        items.add(item);
    }

    public void setShowLoading(boolean enable) {
        showLoading = enable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size() + (showLoading ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        if (pos >= items.size())
            return null;
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Past the last item, such as at the loading row, the result is size() - 1 rather than an
        // item id: with 3 items, position 3 gives 2, and with none it gives -1.
        if (pos >= items.size())
            return items.size() - 1;
        return items.get(pos).id;
    }

    // returns the loading view past the last item, otherwise a thumbnail ImageView
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ImageView imageView;

        if (showLoading && pos >= items.size()) {
            return loadingView;
        }

        // A recycled view that is not an ImageView, such as the ProgressBar, is not reused; a
        // fresh ImageView is inflated instead.
        if (convertView == null || !(convertView instanceof ImageView)) {
            imageView = (ImageView) inflater.inflate(
                    R.layout.image_searcher_item, null, false);
        } else {
            imageView = (ImageView) convertView;
        }
        // set image bitmap
        if (imageView != null)
            imageView.setImageBitmap(items.get(pos).bitmap);

        return imageView;
    }
}
