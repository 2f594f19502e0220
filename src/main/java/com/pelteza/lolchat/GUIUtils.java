/*
 * Helpers that turn chat rooms, contacts and names into display text and avatar images. Names
 * become uppercase initials, which feed a square text drawable. That drawable is used on its own
 * as an avatar, or passed along with a profile image URL to PicassoWrapper. Room helpers leave out
 * the current user, found through TCUser.get(), when naming a room or counting its members.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.util.image.PicassoWrapper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Map;

public class GUIUtils {

    /**
     * Uses roomName when it is non-empty. Otherwise it joins the values of the roomMembers entries
     * whose key is not the current user's id. For example, {me: "Ann", u2: "Bob", u3: "Cy"} gives
     * "Bob, Cy" in the map's iteration order, and a room holding only the current user gives an
     * empty string.
     */
    public static String getDisplayName(TCFirebaseChatRoom room) {
        return !TextUtils.isEmpty(room.roomName) ? room.roomName
                : Joiner.on(", ").join(Iterables.transform(Iterables.filter(room.roomMembers.entrySet(), new Predicate<Map.Entry<String, String>>() {
            @Override
            public boolean apply(Map.Entry<String, String> input) {
                return !TextUtils.equals(input.getKey(), TCUser.get().getObjectId());
            }
        }), new Function<Map.Entry<String, String>, String>() {

            public String apply(Map.Entry<String, String> from) {
                return from.getValue();
            }
        }));
    }

    public static void setContactImageWithUrlAndName(String profileUrl, String fullName, Context context, ImageView imageView) {
        // Hands PicassoWrapper the URL, an initials drawable built from fullName, and the target
        // view.
        PicassoWrapper.with(context).setImage(profileUrl, buildTextDrawable(context, getTopInitials(fullName)), imageView);
    }

    public static void setContactImage(TCContact contact, Context context, ImageView imageView) {
        setContactImageWithUrlAndName(contact.profileImageUrl, contact.name, context, imageView);
    }

    /**
     * A known contact's stored image URL and name are used instead of the fullName argument. An
     * unknown user gets only an initials drawable, and no image is loaded.
     */
    public static void setContactImage(String userId, String fullName, Context context, ImageView imageView) {
        TCContact contact = ChatApp.getInstance().getModel().getContactManager().getContact(userId);
        if (contact != null) {
            setContactImage(contact, context, imageView);
        } else {
            imageView.setImageDrawable(buildTextDrawable(context, getTopInitials(fullName)));
        }

    }

    /**
     * Keeps the first character and every non-whitespace character that follows whitespace. For
     * example, " mary  ann lee" gives "MAL", and an empty or all-space name gives "". fullName
     * must not be null.
     */
    public static String getTopInitials(String fullName) {
        StringBuilder builder = new StringBuilder();
        boolean isPreviousSpace = true;

        for (int i = 0; i < fullName.length(); i++) {
            char ch = fullName.charAt(i);

            if (isPreviousSpace && !Character.isWhitespace(ch)) {
                builder.append(ch);
            }

            isPreviousSpace = Character.isWhitespace(ch);
        }

        return builder.toString().toUpperCase();
    }


    public static Drawable buildPlaceHolder(Context context, TCFirebaseChatRoom room) {
        String chatRoomText;
        if (TextUtils.isEmpty(room.roomName)) {
            ArrayList<Map.Entry<String, String>> noneMeMembers = getNoneMeMembers(room);

            // One other member gives that member's initials. Zero or several others give the
            // count, so three others show "3" and a room with only the current user shows "0".
            if (noneMeMembers.size() == 1) {
                Map.Entry<String, String> next = noneMeMembers.get(0);
                chatRoomText = GUIUtils.getTopInitials(next.getValue());
            } else {
                //we count the total number of roomMembers (NOT including me!)
                chatRoomText = noneMeMembers.size() + "";
            }
        } else {
            //if there is room name we use it
            chatRoomText = GUIUtils.getTopInitials(room.roomName);
        }

        return buildTextDrawable(context, chatRoomText);

    }

    public static Drawable buildTextDrawable(Context context, String textToShow) {
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.size_chat_avatar);

        // White text in the typeface ChatApp loads from the app's fonts folder, drawn on a
        // fixed-colour rectangle whose sides are both the avatar dimension.
        return TextDrawable.builder().beginConfig()
                .width(avatarSize)  // width in px
                .height(avatarSize) // height in px
                .useFont(ChatApp.getInstance().getTypeface("fonts/Friz Quadrata Regular.ttf"))
                .textColor(Color.WHITE)
                .endConfig()
                .buildRect(textToShow, Color.parseColor("#bc3f02"));
    }

    public static ArrayList<Map.Entry<String, String>> getNoneMeMembers(TCFirebaseChatRoom room) {
        return Lists.newArrayList(Iterables.filter(room.roomMembers.entrySet(), new Predicate<Map.Entry<String, String>>() {

            @Override
            public boolean apply(Map.Entry<String, String> input) {
                // TCUser.get() is called for each entry, so a current user must exist whenever
                // rooms are filtered.
                return !TextUtils.equals(TCUser.get().getObjectId(), input.getKey());
            }
        }));
    }

    public static CharSequence getRelativeTime(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        // formatSameDayTime shows the short time when the timestamp falls on the same day as now,
        // and the short date otherwise. For example, an hour ago prints a time and yesterday
        // prints a date.
        return DateUtils.formatSameDayTime(timestamp, now, DateFormat.SHORT, DateFormat.SHORT);
    }
}
