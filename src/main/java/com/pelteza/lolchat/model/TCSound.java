/*
 * Plain holder of two strings: a sound name and its file name.
 */
package com.pelteza.lolchat.model;

public class TCSound {
    public String soundName;
    public String soundFileName;
}
