/*
 * Message input bar for a conversation. It has a text field with a send button, an emoji picker
 * that inserts codes into the field, and a camera button that asks an image fetcher for a picture.
 * connect must supply the room function and message manager before a send or an image arrives,
 * because both handlers use them. The room is read through the function at each send, so it
 * follows model changes in the host. The image fetcher is kept across recreation through the saved
 * state, receives forwarded activity results, and answers through onImage.
 */
package com.pelteza.lolchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.base.Function;
import com.pelteza.lolchat.model.ConversationMessageManager;
import com.pelteza.lolchat.model.StockEmojiManager;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.mood.IMoodSelectedListener;
import com.pelteza.lolchat.mood.MoodComposer;
import com.pelteza.lolchat.util.Utils;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;
import com.pelteza.lolchat.util.image.IActivityStarter;
import com.pelteza.lolchat.util.image.ImageFetchFragment;

public abstract class ConversationMessageComposeFragment
    extends Fragment
    implements ImageFetchFragment.ICallback, IActivityStarter
{
  public static final String STATE_IMAGE_FETCHER = "STATE_IMAGE_FETCHER";

  /**
   * Called with null each time to get the current room.
   */
  private Function<Void, TCFirebaseChatRoom> room;
  private ConversationMessageManager messageManager;

  private EditText messageEditor;
  private View cameraButton;
  private View emojiButton;
  private View send;
  /**
   * Subclasses supply the layout. It must contain the message, camera, emoji, send and mood
   * composer views looked up in onCreateView.
   */
  protected abstract int getLayoutResId();

  private MoodComposer moodComposer;
  private ImageFetchFragment imageFetchFragment;

  public void connect(Function<Void, TCFirebaseChatRoom> room, ConversationMessageManager messageManager) {
    this.room = room;
    this.messageManager = messageManager;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(getLayoutResId(), container, false);
    messageEditor = (EditText)root.findViewById(R.id.message);
    cameraButton = root.findViewById(R.id.camera_button);
    emojiButton = root.findViewById(R.id.emoji_button);

    moodComposer = (MoodComposer)root.findViewById(R.id.moodCompoder);
    // The picker gets the child fragment manager, so any fragments it adds belong to this
    // fragment.
    moodComposer.init(getChildFragmentManager());
    moodComposer.setOnMoodSelectedListener(new IMoodSelectedListener() {
      @Override public void onMoodSelected(StockEmojiManager.EmojiItem item) {
        Utils.insert(messageEditor, item.code);
      }
    });

    // Fetcher fragment
    imageFetchFragment = Utils.getFirst(
        new Function<Void, ImageFetchFragment>() {
          @Override public ImageFetchFragment apply(Void input) {
            return savedInstanceState == null ? null : (ImageFetchFragment)savedInstanceState.getSerializable(STATE_IMAGE_FETCHER);
          }
        },
        new Function<Void, ImageFetchFragment>() {
          @Override public ImageFetchFragment apply(Void input) {
            return new ImageFetchFragment(100);
          }
        });

    imageFetchFragment.connect(this, getActivity(), this);

    emojiButton.setOnClickListener(new AnalyticsOnClickListener("conversation_emoji_click") {
      @Override public void onClickInternal(View view) {
        int visible = moodComposer.getVisibility();
        // Toggles the picker: a visible picker becomes GONE, and any other state makes it visible.
        moodComposer.setVisibility(visible == View.VISIBLE ? View.GONE : View.VISIBLE);
      }
    });

    cameraButton.setOnClickListener(new AnalyticsOnClickListener("conversation_camera_click") {
      @Override public void onClickInternal(View view) {
        imageFetchFragment.requestImage();
      }
    });

    TextWatcher messageTextWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        // Empty or null text disables send, so a blank message cannot be sent.
        send.setEnabled(!TextUtils.isEmpty(s));
      }
    };
    messageEditor.addTextChangedListener(messageTextWatcher);
    // send must be assigned before the watcher is called below. That call with null leaves send
    // disabled at start.
    send = root.findViewById(R.id.send);
    send.setOnClickListener(new SendOnClickListener());
    messageTextWatcher.afterTextChanged(null);

    return root;
  }

  /*** Camera and image gallery support ***/

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(STATE_IMAGE_FETCHER, imageFetchFragment);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded so the fetcher can read the camera or gallery result it requested.
    imageFetchFragment.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onImage(ImageFetchFragment.ImageResult imageResult) {
    // The image goes to whatever room the function returns at this moment.
    messageManager.sendImageMessage(room.apply(null), imageResult);
  }

  private class SendOnClickListener implements View.OnClickListener {
    @Override public void onClick(View view) {
      // The text is sent unchanged. Clearing the field afterwards also disables send through the
      // watcher.
      messageManager.sendTextMessage(room.apply(null), messageEditor.getText().toString());
      messageEditor.setText("");
    }
  }
}
