/*
 * Grid adapter for emoji items built on BetterBaseAdapter. Each cell is inflated from item_mood,
 * its ImageView is kept in a ViewHolder, and Glide loads the item's icon into it.
 */
package com.pelteza.lolchat.mood;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.StockEmojiManager;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public class MoodListAdapter extends BetterBaseAdapter<StockEmojiManager.EmojiItem, MoodListAdapter.ViewHolder> {
    Context context;
    /**
     * Protected constructor, so it is reachable from this package, where MoodGroupFragment creates
     * it, or from subclasses.
     */
    protected MoodListAdapter(Context context, List<StockEmojiManager.EmojiItem> originalItems) {
        super(originalItems);
        this.context = context;
    }

    @Override
    protected String getId(StockEmojiManager.EmojiItem data) {
        return data.code;
    }

    @Override
    protected boolean matches(StockEmojiManager.EmojiItem data, CharSequence query) {
        return false;
    }

    @Override
    protected void fillView(ViewHolder holder, StockEmojiManager.EmojiItem data) {
        // Glide loads the item's icon URI into the cell's image view.
        Glide.with(context).load(data.getMoodIconUri()).into(holder.imageView);
    }

    @Override
    protected ViewHolder createViewHolder(View v, StockEmojiManager.EmojiItem emojiItem) {
        ImageView iv = (ImageView)v.findViewById(R.id.imageView);
        return new ViewHolder(iv);
    }

    @Override
    protected View createView(ViewGroup parent, StockEmojiManager.EmojiItem data) {
        // Cells are inflated without being attached; the parent supplies only layout parameters.
        return LayoutInflater.from(context).inflate(R.layout.item_mood, parent, false);
    }

    public class ViewHolder {
        final ImageView imageView;

        public ViewHolder(ImageView iv) {
            imageView = iv;
        }
    }

}
