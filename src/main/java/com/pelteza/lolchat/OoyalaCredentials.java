/*
 * Holds the four Ooyala account values read from the app manifest's meta-data. They can be passed
 * between components as a Parcelable, written and read back in the same fixed order.
 */
package com.pelteza.lolchat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class OoyalaCredentials implements Parcelable {
    private static final String KEY_API_KEY = "ooyala_api_key";
    private static final String KEY_SECRET_KEY = "ooyala_secret_key";
    private static final String KEY_PCODE = "ooyala_pcode";
    private static final String KEY_PLAYER_DOMAIN = "ooyala_player_domain";

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OoyalaCredentials> CREATOR = new Parcelable.Creator<OoyalaCredentials>() {
        @Override
        public OoyalaCredentials createFromParcel(Parcel in) {
            return new OoyalaCredentials(in);
        }

        @Override
        public OoyalaCredentials[] newArray(int size) {
            return new OoyalaCredentials[size];
        }
    };

    private final String apiKey;
    private final String secretKey;
    private final String pcode;
    private final String playerDomain;


    public OoyalaCredentials(Context context){
        Bundle metaData = null;
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
            metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("OoyalaCredentials", "Can't find own app?", e);
        }
        // Bundle.getString returns null for a key absent from the manifest.
        apiKey = metaData.getString(KEY_API_KEY);
        secretKey = metaData.getString(KEY_SECRET_KEY);
        pcode = metaData.getString(KEY_PCODE);
        playerDomain = metaData.getString(KEY_PLAYER_DOMAIN);
    }

    /**
     * Fields are read in the exact order writeToParcel writes them: api key, secret key, pcode,
     * player domain.
     */
    private OoyalaCredentials(Parcel in){
        apiKey = in.readString();
        secretKey = in.readString();
        pcode = in.readString();
        playerDomain = in.readString();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getPcode() {
        return pcode;
    }

    public String getPlayerDomain() {
        return playerDomain;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(secretKey);
        dest.writeString(pcode);
        dest.writeString(playerDomain);
    }
}
