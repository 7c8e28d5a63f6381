package com.lanvanix.swappyapp.swappy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's media provider where the app hands the camera a file: the system scans the
 * file and gives the camera a content URI for it instead.
 */
public class MediaScanner extends ContentProvider {

    static final Map<Uri, File> files = new HashMap<Uri, File>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
        files.put(uri, new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
