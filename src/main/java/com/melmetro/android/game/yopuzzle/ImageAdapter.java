/*
 * Adapter for a Gallery of fixed drawables. getView builds a fresh ImageView on every call and
 * never reuses convertView, so a size set by setImageSize applies to every view made after it.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * One ImageView per drawable id, sized by setImageSize (wrap content until then).
 */
public class ImageAdapter extends BaseAdapter {
    private Context context;
    private int[] imageIds;
    private int width = Gallery.LayoutParams.WRAP_CONTENT;
    private int height = Gallery.LayoutParams.WRAP_CONTENT;

    public ImageAdapter(Context context, int[] imageIds) {
        this.context = context;
        this.imageIds = imageIds;
    }

    public void setImageSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable id boxed as an Integer.
        return imageIds[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER keeps the whole image inside the given size and keeps its aspect ratio.
        imageView.setImageResource(imageIds[position]);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
        return imageView;
    }
}
