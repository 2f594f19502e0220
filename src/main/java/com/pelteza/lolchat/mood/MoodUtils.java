/*
 * Turns message text into styled text in which each parenthesised word that names a known stock
 * emoji is drawn as that emoji's image. Names the manager does not know stay as plain text.
 */
package com.pelteza.lolchat.mood;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.model.StockEmojiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoodUtils {
    /**
     * Matches one word of letters, digits or underscores in parentheses, such as "(smile)", and
     * captures the word without the parentheses.
     */
    private static final Pattern PATTERN_MOOD = Pattern.compile("\\((\\w+)\\)");
    public static CharSequence translateMessage(Context context, String messageText) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(messageText);
        Matcher matcher = PATTERN_MOOD.matcher(messageText);

        StockEmojiManager stockEmojiManager = ChatApp.getInstance().getStockEmojiManager();
        StockEmojiDrawableManager sedm = ChatApp.getInstance().getStockEmojiDrawableManager();

        int offset = 0;
        // Each search resumes at the end of the previous match, so matches never overlap: in
        // "(a)(b)" the first match ends at 3, where the second search starts.
        while (matcher.find(offset)) {
            String emoji = matcher.group(1);
            StockEmojiManager.EmojiItem emojiItem = stockEmojiManager.getEmojiItem(emoji);
            if (emojiItem != null) {
                Drawable drawable = sedm.getDrawable(emojiItem);
                // Bounds are set to the drawable's intrinsic size, because an ImageSpan draws its
                // drawable within its bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                // The span covers the whole token, parentheses included, so the image stands in
                // for the full code text.
                ssb.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            offset = matcher.end();
        }

        return ssb;
    }


}
