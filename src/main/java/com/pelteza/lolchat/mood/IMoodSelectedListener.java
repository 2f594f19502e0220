/*
 * Callback that receives the emoji item picked as a mood.
 */
package com.pelteza.lolchat.mood;

import com.pelteza.lolchat.model.StockEmojiManager;

public interface IMoodSelectedListener {
    public void onMoodSelected(StockEmojiManager.EmojiItem emojiItem);
}
