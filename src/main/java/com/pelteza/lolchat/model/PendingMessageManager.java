/*
 * Uploads an image message's local file and keeps the file findable by the message's uniqueId.
 * uploadMessageImage records the file and starts the upload under the key uniqueId + ".jpg". It
 * relays every state change, progress tick and error as the TransferObserver to a per-message
 * EventBus, where listeners added with addMessageListener receive it. On completion the public URL
 * is tied to the local file in the image cache and written into the message's mediaUrl in
 * Firebase.
 */
package com.pelteza.lolchat.model;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.common.eventbus.EventBus;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.aws.AwsImageManager;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.image.PicassoWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the pictures of image messages. Until a message has its mediaUrl, its local file is
 * kept here by the message's uniqueId, and every transfer update (the SDK reports them on the
 * main thread) is posted to the listeners added for that message.
 */
public class PendingMessageManager {

    private static final String TAG = PendingMessageManager.class.getSimpleName();

    /**
     * Entries are only added; a file stays here after its upload completes.
     */
    private final Map<String, File> pendingFiles = new HashMap<>();
    /**
     * Created lazily by getBus, so a listener can register before or after the upload starts;
     * buses are never removed.
     */
    private final Map<String, EventBus> messageBuses = new HashMap<>();

    public File getPendingFile(String uniqueId) {
        return pendingFiles.get(uniqueId);
    }

    public void addMessageListener(String messageId, Object listener) {
        getBus(messageId).register(listener);
    }

    public void removeMessageListener(String messageId, Object listener) {
        // Guava's EventBus throws IllegalArgumentException when the listener is not registered on
        // this message's bus.
        getBus(messageId).unregister(listener);
    }

    public void uploadMessageImage(final String roomId, final TCFirebaseChatMessage message, final File file) {
        final String uniqueId = message.uniqueId;
        pendingFiles.put(uniqueId, file);
        final String key = uniqueId + ".jpg";
        final AwsImageManager awsImageManager = ChatApp.getInstance().getAwsImageManager();
        final TransferObserver observer = awsImageManager.upload(file, key);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Subscribers receive the observer itself and read its state and byte counts from
                // it.
                getBus(uniqueId).post(observer);
                if (state == TransferState.COMPLETED) {
                    String url = awsImageManager.getUrl(key);
                    // Renders of the URL on this device show the local file at once.
                    PicassoWrapper.with(ChatApp.getInstance()).remember(url, file);
                    // Setting the stored message's mediaUrl is what ends its pending status for
                    // readers of the message.
                    FirebaseChatService.INSTANCE.setMessageMediaUrl(roomId, uniqueId, url);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                getBus(uniqueId).post(observer);
            }

            @Override
            public void onError(int id, Exception ex) {
                // The failure is logged and still posted, so listeners see the observer's latest
                // state.
                Log.e(TAG, "upload of " + key + " failed", ex);
                getBus(uniqueId).post(observer);
            }
        });
    }

    private EventBus getBus(String messageId) {
        EventBus bus = messageBuses.get(messageId);
        if (bus == null) {
            // The message id becomes the bus identifier, which Guava uses when it logs subscriber
            // errors.
            bus = new EventBus(messageId);
            messageBuses.put(messageId, bus);
        }
        return bus;
    }
}
