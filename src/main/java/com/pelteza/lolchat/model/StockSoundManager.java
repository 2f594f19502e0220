/*
 * Holds a fixed list of four notification sounds, each a display name tied to a raw resource file
 * name. It resolves a room's stored sound name to one of them, falling back to the first.
 */
package com.pelteza.lolchat.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stock notification sounds, kept in res/raw. A room stores the sound's name.
 */
public class StockSoundManager {

    public static class Sound extends TCSound {
        public Sound(String soundName, String soundFileName) {
            this.soundName = soundName;
            this.soundFileName = soundFileName;
        }

        public Uri getMediaUri(Context context) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundFileName);
        }

        @Override
        public String toString() {
            // Returns the display name, so a Sound prints as its name.
            return soundName;
        }
    }

    /**
     * The first entry is getSound's fallback, so its position matters.
     */
    private final List<Sound> sounds = new ArrayList<>(Arrays.asList(
            new Sound("Default", "sound_default"),
            new Sound("Chime", "sound_chime"),
            new Sound("Bell", "sound_bell"),
            new Sound("Pop", "sound_pop")));

    public StockSoundManager(Context context) {
    }

    public List<Sound> getSounds() {
        return sounds;
    }

    /**
     * The sound of that name, or "Default" when there is none.
     */
    public Sound getSound(String soundName) {
        for (Sound sound : sounds) {
            // TextUtils.equals is null-safe: a room with no sound (null) matches nothing and falls
            // through to the first entry.
            if (TextUtils.equals(sound.soundName, soundName)) {
                return sound;
            }
        }
        return sounds.get(0);
    }
}
