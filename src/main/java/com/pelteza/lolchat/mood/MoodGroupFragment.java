/*
 * One page of the mood picker: a grid of the emoji items in a single group. The group name travels
 * in the fragment arguments, so a recreated fragment can still find it. A tap looks up the item at
 * that grid position and hands it to the listener, if one is set.
 */
package com.pelteza.lolchat.mood;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.StockEmojiManager;

import java.util.List;

public class MoodGroupFragment extends Fragment {
    public static final String ARG_KEY_GROUP_NAME = "ARG_KEY_GROUP_NAME";
    /**
     * Kept only in this field and not in the arguments, so after recreation it stays null until
     * the owner sets it again.
     */
    private  IMoodSelectedListener onMoodSelectedListener;

    /**
     * Factory to use instead of the constructor; the group name put into the arguments here is
     * read back in onCreateView.
     */
    public static MoodGroupFragment newInstance(String groupName) {
        MoodGroupFragment fragment = new MoodGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_GROUP_NAME, groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The page layout's root must be a GridView, or this cast throws ClassCastException.
        GridView gridView = (GridView)inflater.inflate(R.layout.widget_mood_composer_page, container, false);
        String groupName = getArguments().getString(ARG_KEY_GROUP_NAME);
        // Items are fetched by group name each time the view is created.
        List<StockEmojiManager.EmojiItem> emojiItems = ChatApp.getInstance().getStockEmojiManager().getEmojiItems(groupName);
        final MoodListAdapter moodListAdapter = new MoodListAdapter( getActivity(), emojiItems);
        gridView.setAdapter(moodListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StockEmojiManager.EmojiItem emojiItem = moodListAdapter.getItem(position);
                // Taps are ignored while no listener is set.
                if(onMoodSelectedListener != null) {
                    onMoodSelectedListener.onMoodSelected(emojiItem);
                }
            }
        });
        return gridView;
    }

    public void setOnMoodSelectedListener(IMoodSelectedListener onMoodSelectedListener) {
        this.onMoodSelectedListener = onMoodSelectedListener;
    }
}
