/*
 * Turns an image URI into a filesystem path: file URIs give their path directly, and other URIs
 * are looked up through the content resolver's DATA column.
 */
package com.pelteza.lolchat.util.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Returns null when the query throws, returns no cursor, or has no rows. getColumnIndexOrThrow
     * throws if the DATA column is absent, but the cursor is still closed.
     */
    public static String getPathFromURI(Context context, Uri contentUri) {
        String res = null;
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        }
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    res = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }
        return res;
    }

}
