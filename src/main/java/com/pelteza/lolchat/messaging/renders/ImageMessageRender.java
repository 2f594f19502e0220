/*
 * Renders image messages as a thumbnail whose height follows the image's aspect ratio. createView
 * inflates the layout and stores a ViewHolder in the view's tag, and renderMessage reads that tag
 * back, so it only works on views made by createView. A message with a media URL is loaded from
 * that URL, and a tap opens it. A message without one is shown from its local pending file, and
 * its holder is registered with the pending message manager so transfer updates drive the mask and
 * the progress bar. Views are reused, so each render first drops the holder's earlier
 * registration.
 */
package com.pelteza.lolchat.messaging.renders;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.bumptech.glide.Glide;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.google.common.eventbus.Subscribe;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.ImageViewerActivity;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.aws.TransferController;
import com.pelteza.lolchat.messaging.IMessageRender;
import com.pelteza.lolchat.model.PendingMessageManager;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;
import com.pelteza.lolchat.util.image.PicassoWrapper;

import java.io.File;

public class ImageMessageRender implements IMessageRender {

    @Override
    public View createView(Context context, ViewGroup parent, TCFirebaseChatMessage message) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_image_message, parent, false);

        final ViewHolder viewHolder = new ViewHolder((DynamicHeightImageView) view.findViewById(R.id.image),
                view.findViewById(R.id.imageMask),
                (ProgressBar) view.findViewById(R.id.progressBar));
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void renderMessage(View messageView, final TCFirebaseChatMessage message) {
        final ViewHolder viewHolder = (ViewHolder) messageView.getTag();
        final double heightRatio ;
        // Height-to-width ratio, e.g. width 600 and height 800 give 800/600 ≈ 1.33; a zero or
        // negative width falls back to a square ratio of 1 instead of dividing by it.
        if (message.imageWidth > 0) {
            heightRatio = (double) message.imageHeight / message.imageWidth;
        } else {
            heightRatio = 1;
        }
        viewHolder.image.setHeightRatio(heightRatio);
        final PendingMessageManager pendingMessageManager = ChatApp.getInstance().getPendingMessageManager();
        // A reused view may still be listening for the message it showed before; unregistering
        // stops that message's transfer updates from changing this view.
        if (!TextUtils.isEmpty(viewHolder.observingMessageId)) {
            pendingMessageManager.removeMessageListener(viewHolder.observingMessageId, viewHolder);
            viewHolder.observingMessageId = null;
        }
        final Context context = messageView.getContext();
        if (!TextUtils.isEmpty(message.mediaUrl)) {

            int color = context.getResources().getColor(R.color.image_placeholder_color);
            PicassoWrapper.with(context).setImage(message.mediaUrl, new ColorDrawable(color), viewHolder.image);

            // No pending-transfer state is shown for an image with a media URL, so the mask and
            // the progress bar are hidden.
            viewHolder.imageMask.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);

            viewHolder.image.setOnClickListener(new AnalyticsOnClickListener("image_message_thumbnail_click") {
                @Override
                public void onClickInternal(View v) {
                    final Intent intent = ImageViewerActivity.buildIntent(context, ImageViewerActivity.class, message.mediaUrl);
                    context.startActivity(intent);
                }
            });
        }
        else {
            viewHolder.imageMask.setVisibility(View.VISIBLE);
            // Without a media URL, the image comes from the local file stored under the message's
            // unique id, and the holder starts receiving that message's transfer updates.
            final File pendingFile = pendingMessageManager.getPendingFile(message.uniqueId);
            Glide.with(context).load(pendingFile).into(viewHolder.image);
            pendingMessageManager.addMessageListener(message.uniqueId, viewHolder);
            // Remembered so that the next render of this view can unregister the holder.
            viewHolder.observingMessageId = message.uniqueId;

            viewHolder.image.setOnClickListener(new AnalyticsOnClickListener("image_message_thumbnail_click") {
                @Override
                public void onClickInternal(View v) {
                    // The viewer receives the local file path in place of a URL.
                    final Intent intent = ImageViewerActivity.buildIntent(context, ImageViewerActivity.class, pendingFile.getPath());
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Caches the inflated subviews and is also the listener for transfer updates of the message it
     * observes; observingMessageId is null or empty while it observes nothing.
     */
    static class ViewHolder {
        final DynamicHeightImageView image;
        final View imageMask;
        final ProgressBar progressBar;
        public String observingMessageId;

        ViewHolder(DynamicHeightImageView image, View imageMask, ProgressBar progressBar) {
            this.image = image;
            this.imageMask = imageMask;
            this.progressBar = progressBar;
        }

        @Subscribe
        public void onTransferUpdate(TransferObserver transferObserver) {
            TransferController.update(transferObserver, imageMask, progressBar);
        }
    }
}
