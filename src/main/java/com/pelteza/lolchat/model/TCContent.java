package com.pelteza.lolchat.model;

import java.io.Serializable;

/**
 * One feed item as the REST API sends it. contentLiked tells whether the asking user has pinned it.
 */
public class TCContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String mediaUrl;
    public String sourceType;
    public String thumbnailUrl;
    public int thumbnailWidth;
    public int thumbnailHeight;
    public boolean contentLiked;
}
