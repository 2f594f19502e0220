/*
 * Plain holder for a vCard: an identifier, a contact name and its file.
 */
package com.pelteza.lolchat.model;

import java.io.File;

public class TCVCard {
    public String guid;
    public String contactName;
    public File vCardData;
}
