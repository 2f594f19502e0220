/*
 * Plays an Ooyala video stream by embed code and shows a public chat room for that stream under
 * it. The embed code arrives as an intent extra and also names the room built by roomForStream, so
 * each stream has its own chat. The player is created from the manifest credentials in onCreate,
 * resumed and played in onResume and suspended in onPause. In landscape the composer and message
 * list are hidden to leave the screen to the video, and the nested fragment classes swap in the
 * stream layout and adapter without time or name rows.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.OoyalaPlayerLayout;
import com.ooyala.android.PlayerDomain;
import com.ooyala.android.ui.AbstractOoyalaPlayerLayoutController;
import com.ooyala.android.ui.OoyalaPlayerLayoutController;

import java.util.HashMap;
import java.util.List;

public class OoyalaVideoPlayerActivity extends ConversationDetailActivity {
    public static final String EXTRA_EMBED_CODE = "embed_code";
    private AbstractOoyalaPlayerLayoutController playerLayoutController;
    private OoyalaPlayer player;
    private String embedCode;

    @Override
    protected boolean isPublic() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_ooyala_video_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        ChatApp chatApp = ChatApp.getInstance();
        OoyalaCredentials oc = chatApp.getOoyalaCredentials();
        // The embed code is the extra that buildIntent sets.
        embedCode = getIntent().getStringExtra(EXTRA_EMBED_CODE);

        OoyalaPlayerLayout playerLayout = (OoyalaPlayerLayout) findViewById(R.id.fragment_ooyala_video_player_player_layout);

        // The player is built from the pcode and player domain read from the manifest.
        player = new OoyalaPlayer(oc.getPcode(), new PlayerDomain(oc.getPlayerDomain()));
        playerLayoutController = new OoyalaPlayerLayoutController(playerLayout, player);
        // Setting the embed code tells the player which video to load.
        player.setEmbedCode(embedCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides both chat fragments; any other orientation shows them again.
        int visibility = isLandscape ? View.GONE : View.VISIBLE;
        messageComposerFragment.getView().setVisibility(visibility);
        messagesFragment.getView().setVisibility(visibility);
    }

    @Override
    public void onResume() {
        // On resume the player continues, its controls are shown and playback starts.
        if(player != null) {
            player.resume();
            playerLayoutController.getControls().show();
            player.play();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player != null) {
            // Suspending on pause stops playback while the activity is in the background.
            player.suspend();
        }
    }

    @Override
    protected TCFirebaseChatRoom makeDefaultModel() {
        return roomForStream(embedCode);
    }

    private static TCFirebaseChatRoom roomForStream(String embedCode) {
        // The room is identified by the embed code and marked "public".
        return new TCFirebaseChatRoom(embedCode, null, "", "", "Default", "public", new HashMap(), null, null);
    }

    public static Intent buildIntent(Context context, String embedCode) {
        // The room is passed through the base builder, and the raw embed code is added so onCreate
        // can load the video.
        Intent i = buildIntent(context, OoyalaVideoPlayerActivity.class, roomForStream(embedCode));
        i.putExtra(EXTRA_EMBED_CODE, embedCode);
        return i;
    }

    public static class InternalComposer extends ConversationMessageComposeFragment {
        @Override
        protected int getLayoutResId() {
            // Composer for the stream screen, using the stream-specific layout.
            return R.layout.fragment_message_composer_stream;
        }
    }

    public static class InternalMessagesFragment extends ConversationMessagesFragment {
        @NonNull
        @Override
        protected MessageAdapter createMessageAdapter(List<MessageListItem> messageListItemList) {
            // Messages use the compact stream adapter with name-and-colon rows.
            return new MessageAdapterStream(getActivity(), messageListItemList);
        }

        @Override
        protected boolean needTimeAndSenderNameRows() {
            // The stream chat shows no separate time or sender-name rows.
            return false;
        }
    }

}
