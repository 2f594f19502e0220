/*
 * Loads the stock emoji catalogue once, in the constructor, from a JSON asset into three views:
 * the ordered group names, each group's items, and a lookup by name across all groups. EmojiItem
 * derives its message code and its GIF asset path from the name. A read or parse failure is logged
 * and keeps whatever was stored before it, which can be nothing.
 */
package com.pelteza.lolchat.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.io.CharStreams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stock emoji, read from assets/emoji/emoji.json: groups of names, each with a GIF in
 * assets/emoji. A message carries an emoji as its code, the name in parentheses, e.g. "(smile)".
 */
public class StockEmojiManager {
    private static final String TAG = StockEmojiManager.class.getSimpleName();
    private static final String ASSET_DIR = "emoji/";

    public static class EmojiItem {
        public final String name;
        public final String code;

        public EmojiItem(String name) {
            this.name = name;
            // The name "smile" gives the code "(smile)".
            this.code = "(" + name + ")";
        }

        public String gifAssetName() {
            // The name "smile" maps to "emoji/smile.gif", relative to the assets root.
            return ASSET_DIR + name + ".gif";
        }

        public Uri getMoodIconUri() {
            return Uri.parse("file:///android_asset/" + gifAssetName());
        }
    }

    private final List<String> groupNames = new ArrayList<>();
    private final Map<String, List<EmojiItem>> groups = new LinkedHashMap<>();
    /**
     * A name that appears in two groups keeps the item from the later group here.
     */
    private final Map<String, EmojiItem> itemsByName = new LinkedHashMap<>();

    public StockEmojiManager(Context context) {
        try {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(ASSET_DIR + "emoji.json"), "UTF-8");
            // Expects a top-level object with a "groups" array. Each entry has a "name" and an
            // "emoji" array of names.
            JSONArray jsonGroups = new JSONObject(CharStreams.toString(reader)).getJSONArray("groups");
            reader.close();
            for (int i = 0; i < jsonGroups.length(); i++) {
                JSONObject jsonGroup = jsonGroups.getJSONObject(i);
                String groupName = jsonGroup.getString("name");
                JSONArray names = jsonGroup.getJSONArray("emoji");
                List<EmojiItem> items = new ArrayList<>();
                for (int j = 0; j < names.length(); j++) {
                    EmojiItem item = new EmojiItem(names.getString(j));
                    items.add(item);
                    // The lookup is filled item by item, before the group itself is recorded.
                    itemsByName.put(item.name, item);
                }
                // The group is listed only after all of its names have been read.
                groupNames.add(groupName);
                groups.put(groupName, items);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the stock emoji", e);
        }
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public List<EmojiItem> getEmojiItems(String groupName) {
        // Returns null for an unknown group name.
        return groups.get(groupName);
    }

    /**
     * The emoji of that name (the code without its parentheses), or null.
     */
    public EmojiItem getEmojiItem(String name) {
        return itemsByName.get(name);
    }
}
