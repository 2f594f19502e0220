package com.pelteza.lolchat.model;

import java.io.Serializable;

/**
 * A user as the contact lists show it: a snapshot of the Parse user's fields (see TCUser.toContact).
 */
public class TCContact implements Serializable {
    private static final long serialVersionUID = 1L;

    public String userId;
    public String name;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String profileImageUrl;
}
