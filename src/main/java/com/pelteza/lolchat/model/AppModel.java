/*
 * Holds the app's per-session managers and caches models looked up by id. The contact,
 * conversations and notifier managers exist only after buildSessionModels runs, which the
 * constructor does when a user is already logged in; until then their getters return null. The
 * three maps create one model per channel, user or room id on first request and return that same
 * model on later calls.
 */
package com.pelteza.lolchat.model;

import android.content.Context;

import com.google.common.base.Function;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppModel {

    private final Map<String, ContentListModel> contentListModelMapChannel;
    private final Map<String, ContentListModel> contentListModelMapUser;
    private final Context context;

    private ContactManager contactManager;
    private ConversationsManager conversationsManager;
    private MessageNotifier messageNotifier;
    private Map<String, ConversationMessageManager> conversationMessageManagerMap;

    public AppModel(final Context context) {
        this.context = context;

        contentListModelMapChannel = new HashMap<String, ContentListModel>();
        contentListModelMapUser = new HashMap<String, ContentListModel>();
        conversationMessageManagerMap = new HashMap<>();

        // The logged-in user's object id scopes the session managers and also identifies the user
        // to Mixpanel analytics.
        if (TCUser.isLoggedIn()) {
            String userId = TCUser.get().getObjectId();
            buildSessionModels(userId);

            ChatApp.getInstance().getMixPanel().identify(userId);
        }
    }

    /**
     * Replaces any existing session managers with new ones for the given user; a caller that logs
     * a user in later must call this before it uses the getters.
     */
    public void buildSessionModels(String userId) {
        contactManager = new ContactManager(context, userId);
        conversationsManager = new ConversationsManager(userId);
        messageNotifier = new MessageNotifier(context, userId);
    }

    public ContentListModel getOrCreateForChannel(final String sourceId) {
        return Utils.getOrCreate(contentListModelMapChannel, sourceId, new Function<String, ContentListModel>() {
            @Override
            public ContentListModel apply(String input) {
                return ContentListModel.createForChannel(input);
            }
        });
    }

    public ContentListModel getOrCreateForUser(final String userId) {
        return Utils.getOrCreate(contentListModelMapUser, userId, new Function<String, ContentListModel>() {
            @Override
            public ContentListModel apply(String input) {
                return ContentListModel.createForUsersPinWall(input);
            }
        });
    }

    /**
     * Cached by room id alone: isPublic is read only when the manager is first created, so a later
     * call with a different flag returns the existing manager unchanged.
     */
    public ConversationMessageManager getOrCreateConversationMessageManager(final String roomId, final boolean isPublic) {
        return Utils.getOrCreate(conversationMessageManagerMap, roomId, new Function<String, ConversationMessageManager>() {
            @Override
            public ConversationMessageManager apply(String input) {

                return new ConversationMessageManager(roomId, isPublic);
            }
        });
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public ConversationsManager getConversationsManager() {
        return conversationsManager;
    }

    public MessageNotifier getMessageNotifier() {
        return messageNotifier;
    }
}
