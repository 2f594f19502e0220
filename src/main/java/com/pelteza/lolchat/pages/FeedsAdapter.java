/*
 * Binds feed entries into grid cells. Each TCContent gives a title, a source label and a
 * thumbnail, loaded with Glide, whose cell height follows the thumbnail's own aspect ratio.
 * Entries are keyed by id.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCContent;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.util.List;

public class FeedsAdapter extends BetterBaseAdapter<TCContent, FeedsAdapter.ViewHolder> {
    private final Context context;

    public FeedsAdapter(Context context, List<TCContent> contents) {
        super(contents);
        this.context = context;
    }

    @Override
    protected String getId(TCContent data) {
        return data.id;
    }

    @Override
    protected boolean matches(TCContent data, CharSequence query) {
        // Returns false for every item and query, so no entry ever matches a search.
        return false;
    }

    @Override
    protected void fillView(ViewHolder viewHolder, TCContent item) {
        viewHolder.title.setText(item.title);
        viewHolder.source.setText(item.sourceType);
        // The ratio is height over width in floating point: a thumbnail 100 tall and 200 wide
        // gives 0.5, a cell half as tall as it is wide. A zero width yields an infinite or NaN
        // ratio.
        viewHolder.image.setHeightRatio((double) item.thumbnailHeight / item.thumbnailWidth);
        // The ratio is set before the load starts, so the cell's height does not depend on when
        // the image arrives.
        Glide.with(context).load(Uri.parse(item.thumbnailUrl)).into(viewHolder.image);
    }

    @Override
    protected ViewHolder createViewHolder(View view, TCContent item) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (DynamicHeightImageView) view.findViewById(R.id.image);
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.source = (TextView) view.findViewById(R.id.source);
        return viewHolder;
    }

    @Override
    protected View createView(ViewGroup parent, TCContent item) {
        return LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
    }

    public static class ViewHolder {
        DynamicHeightImageView image;
        TextView title;
        TextView source;
    }
}
