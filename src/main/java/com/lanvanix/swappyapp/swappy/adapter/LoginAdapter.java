/*
 * Supplies the login slideshow with one image row per GalleryData entry. getView reuses recycled
 * rows through a ViewHolder stored as the view tag. Each call decodes the entry's raw resource
 * into a new bitmap.
 */
package com.lanvanix.swappyapp.swappy.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanvanix.swappyapp.swappy.R;
import com.lanvanix.swappyapp.swappy.utility.GalleryData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Custom view adapter which is used to view item images
 * in login screen slideShow.
 */
public class LoginAdapter extends ArrayAdapter<GalleryData> {
    public LoginAdapter(Activity context, final ArrayList<GalleryData> data) {
        super(context, R.layout.gallery_item_login, data);
        activity = context;
    }

    Activity activity;
    ViewHolder holder;

    static class ViewHolder {
        ImageView galleryImageView;
    }

    /**
     * Delegates unchanged to ArrayAdapter, reading from the list given to the constructor.
     */
    @Override
    public GalleryData getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a new row is inflated and tagged; a recycled row gets back the holder stored in its
        // tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.gallery_item_login, parent, false);

            holder = new ViewHolder();
            holder.galleryImageView = (ImageView) convertView
                    .findViewById(R.id.gallery_imageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The resource is opened and decoded on every call, even for recycled rows. The stream is
        // closed right after decoding.
        InputStream is = activity.getResources().openRawResource(getItem(position).getResourceId());
        Bitmap imageBitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            // A failed close is only printed; the decoded bitmap is still shown.
            e.printStackTrace();
        }

        holder.galleryImageView.setImageBitmap(imageBitmap);

        return convertView;
    }

}
