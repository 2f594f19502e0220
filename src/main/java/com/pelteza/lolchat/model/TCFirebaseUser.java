package com.pelteza.lolchat.model;

/**
 * The copy of a Parse user kept in Firebase under users/{userId}.
 */
public class TCFirebaseUser {
    public String userId;
    public String fullName;
    public String userProfileUrl;
    public String firstName;
    public String lastName;
    public String phone;
    public String intPhoneNumber;
    public String alias;
}
