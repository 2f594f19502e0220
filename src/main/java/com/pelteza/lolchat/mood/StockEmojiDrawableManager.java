/*
 * Builds an animated drawable for an emoji by opening the item's GIF asset and decoding it with
 * Glide's GIF decoder. The animation is started before the drawable is returned.
 */
package com.pelteza.lolchat.mood;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifResourceDecoder;
import com.google.common.io.Closeables;
import com.pelteza.lolchat.model.StockEmojiManager;

import java.io.IOException;
import java.io.InputStream;

public class StockEmojiDrawableManager {
    private static final String TAG = StockEmojiDrawableManager.class.getSimpleName();
    private final Context context;
    public StockEmojiDrawableManager(Context context) {
        this.context = context;
    }

    /**
     * Logs and returns null when the asset cannot be opened; each call creates a new decoder.
     */
    public Drawable getDrawable(StockEmojiManager.EmojiItem emojiItem) {
        GifResourceDecoder decoder = new GifResourceDecoder(context);
        InputStream is = null;
        try {
            is = context.getAssets().open(emojiItem.gifAssetName());
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        }
        // Decoded at a 100 by 100 target size. The decoder reads the whole stream, which is then
        // closed.
        GifDrawable gifDrawable;
        try {
            gifDrawable = decoder.decode(is, 100, 100).get();
        } finally {
            Closeables.closeQuietly(is);
        }
        // Starting the animation here means the drawable is already running when a span draws it.
        gifDrawable.start();
        return gifDrawable;
    }
}
