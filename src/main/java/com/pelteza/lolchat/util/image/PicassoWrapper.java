package com.pelteza.lolchat.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PicassoWrapper {

    private static PicassoWrapper instance;
    /**
     * A concurrent map, so remember and setImage may run on different threads. Entries are never
     * removed.
     */
    private final Map<String, File> url2File = new ConcurrentHashMap<>();
    private Context context;

    public PicassoWrapper(Context context) {
        // Holds the application context so the shared instance doesn't keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /** Maps a url to a local file, so that setImage loads the file instead of the url
     * @param url url which will be passed to setImage, in order to check file cache first
     * @param file file which corresponds to url
     */
    public void remember(String url, File file) {
        url2File.put(url, file);
    }

    public void setImage(String url, Drawable placeholder, ImageView view) {
        File mappedFile = url2File.get(url);
        RequestManager glide = Glide.with(context);
        // A remembered local file takes precedence over loading the url.
        if (mappedFile != null) {
            glide.load(mappedFile).placeholder(placeholder).dontAnimate().into(view);
        } else {
            glide.load(url).placeholder(placeholder).dontAnimate().into(view);
        }
    }

    /**
     * The first caller's context creates the instance; contexts passed in later calls are ignored.
     */
    public static synchronized PicassoWrapper with(Context context) {
        if (instance == null) {
            instance = new PicassoWrapper(context);
        }

        return instance;
    }
}
