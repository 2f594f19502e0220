package com.pelteza.lolchat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The copy of a Parse user kept in Firebase under users/{userId}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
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
