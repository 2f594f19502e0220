/*
 * Typed view over a Parse user record: each profile field is read and written under its KEY_ name,
 * and helpers copy the user into the app's TCFirebaseUser and TCContact shapes. Profile image keys
 * and URLs are built from the object id alone. getProfileImageKey makes the key and the app's
 * image manager turns it into a URL, so a URL can be built for any user id without loading that
 * user. Static helpers wrap the logged-in user that Parse caches on the device.
 */
package com.pelteza.lolchat.model;

import com.google.common.base.Strings;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.pelteza.lolchat.ChatApp;

import java.util.List;

@ParseClassName("_User")
public class TCUser extends ParseUser {

    /*
 * User info
 */
    public static final   String  KEY_firstName =               "firstName";
    public String  get_firstName() { return(getString(KEY_firstName));}
    public void    set_firstName(String val) { put(KEY_firstName, val); }

    public static final   String  KEY_lastName =                "lastName";
    public String  get_lastName() { return(getString(KEY_lastName));}
    public void    set_lastName(String val) { put(KEY_lastName, val); }

    public static final   String  KEY_alias        =            "alias";
    public String get_alias() { return (getString(KEY_alias)); }
    public void   set_alias(String val){ put(KEY_alias, val); }

    public static final   String  KEY_countryCode  =            "countryCode";
    public String get_countryCode() { return (getString(KEY_countryCode)); }
    public void   set_countryCode(String val){ put(KEY_countryCode, val); }

    public static final   String  KEY_phone        =            "phone";
    public String get_phone() { return (getString(KEY_phone)); }
    public void   set_phone(String val){ put(KEY_phone, val); }

    public static final   String  KEY_intPhoneNumber =          "intPhoneNumber";
    public String get_intPhoneNumber() { return (getString(KEY_intPhoneNumber)); }
    public void   set_intPhoneNumber(String val){ put(KEY_intPhoneNumber, val); }

    public static final   String  KEY_recoverySid =          "recoverySid";
    public String get_recoverySid() { return (getString(KEY_recoverySid)); }
    public void   set_recoverySid(String val){ put(KEY_recoverySid, val); }

    public static final   String  KEY_topics =                  "topics";
    public List<String> get_topics() { return (getList(KEY_topics)); }
    public void set_topics(List<String> val){ put(KEY_topics, val); }

    public static final   String  KEY_lastTimeToken =           "lastTimeToken";
    /**
     * Parse's getLong yields 0 for an absent field, so an unset token reads as 0.
     */
    public long   get_lastTimeToken()           { return(getLong(KEY_lastTimeToken)); }
    public void   set_lastTimeToken(long val)   { put(KEY_lastTimeToken, val); }

    public static final String    KEY_location =                "location";
    public ParseGeoPoint get_location()           { return(getParseGeoPoint(KEY_location)); }
    public void          set_location(ParseGeoPoint val)   { put(KEY_location, val); }

    public static final String    KEY_onboardingStatus =         "onboardingStatus";
    /**
     * Holds one of the TCOnboardingStatus codes below; an unset field reads as 0, which matches
     * none of them.
     */
    public int get_onboardingStatus()               { return(getInt(KEY_onboardingStatus)); }
    public void set_onboardingStatus(int val)       { put(KEY_onboardingStatus, val); }


    public static final String    KEY_INVITE_FACTOR =           "inviteFactor";

    public int get_inviteFactor()               { return(getInt(KEY_INVITE_FACTOR)); }
    public void set_inviteFactor(int val)       { put(KEY_INVITE_FACTOR, val); }

    /**
     * Codes stored in onboardingStatus; no constant here has the value 5.
     */
    public static final int TCOnboardingStatusValidatedPhoneNumber       = 1;
    public static final int TCOnboardingStatusAliasSaved                 = 2;
    public static final int TCOnboardingStatusProfileInformationSaved    = 3;
    public static final int TCOnboardingStatusCompleted                  = 4;
    public static final int TCOnboardingStatusFacebookIncomplete         = 6;

    /**
     * Copies identity fields into a TCFirebaseUser; the full name and profile URL are derived
     * here, not stored fields.
     */
    public TCFirebaseUser toFirebaseUser() {
        TCFirebaseUser fUser = new TCFirebaseUser();

        fUser.userId = getObjectId();
        fUser.fullName = getFullName();
        fUser.userProfileUrl = getProfileURL();
        fUser.firstName = get_firstName();
        fUser.lastName = get_lastName();
        fUser.phone = get_phone();
        fUser.intPhoneNumber = get_intPhoneNumber();
        fUser.alias = get_alias();

        return fUser;
    }

    /**
     * Builds a TCContact from this user; the email comes from the built-in Parse user email, not
     * from a KEY_ field.
     */
    public TCContact toContact() {
        TCContact contact = new TCContact();
        contact.name = getFullName();
        contact.firstName = get_firstName();
        contact.lastName = get_lastName();
        contact.email = getEmail();
        contact.phone = get_phone();
        contact.userId = getObjectId();

        contact.profileImageUrl = getProfileURL();

        return contact;
    }

    public String getProfileURL() {
        return TCUser.getProfileImageUrl(this.getObjectId());
    }

    public String getProfileImageKey() {
        return TCUser.getProfileImageKey(this.getObjectId());
    }

    /**
     * Key is the object id plus a suffix: id "abc" gives "abc_profile".
     */
    public static String getProfileImageKey(String objectId) {
        return objectId + "_profile";
    }

    /**
     * The URL is the image bucket's address (a setting) followed by the profile image key.
     */
    public static String getProfileImageUrl(String objectId) {
        return ChatApp.getInstance().getAwsImageManager().getUrl(TCUser.getProfileImageKey(objectId));
    }

    /**
     * First and last name are joined with a space and trimmed: "Ann" with no last name gives
     * "Ann", and both missing gives "".
     */
    public String getFullName() {
        // A name not saved yet counts as empty, not as the text "null".
        return (Strings.nullToEmpty(this.get_firstName()) + " " + Strings.nullToEmpty(this.get_lastName())).trim();
    }

    /**
     * Parse's cached current user, cast to TCUser; null when nobody is logged in.
     */
    public static TCUser get() {
        return (TCUser)ParseUser.getCurrentUser();
    }
    /**
     * Object id of the logged-in user, or null when there is none.
     */
    public static String getId() {
        return TCUser.get() == null ? null : TCUser.get().getObjectId();
    }

    public static boolean isLoggedIn() {
        return (TCUser.get() != null);
    }
}
