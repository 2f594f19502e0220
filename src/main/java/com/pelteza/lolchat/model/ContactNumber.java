/*
 * A device contact's display name, raw phone number and phone type code; it can be serialized, and
 * toString shows it by name.
 */
package com.pelteza.lolchat.model;

import android.content.res.Resources;
import android.provider.ContactsContract;

import java.io.Serializable;

public class ContactNumber implements Serializable, Cloneable {

    private static final long serialVersionUID = -6606515333175334904L;
    public String displayName;
    public String number;
    public int type;

    public ContactNumber(String displayName, String number, int type) {
        this.displayName = displayName;
        this.number = number;
        this.type = type;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Gets the localized label for the type code, with an empty string as the label for custom
     * types.
     */
    public CharSequence getTypeString(Resources res) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "");
    }
}
