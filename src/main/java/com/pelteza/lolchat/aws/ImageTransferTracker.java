package com.pelteza.lolchat.aws;

import java.io.File;
import java.io.Serializable;

/**
 * The picked image and its upload, kept in saved state so a recreated screen finds the running
 * transfer again by its id.
 */
public class ImageTransferTracker implements Serializable {

	private static final long serialVersionUID = 3086482917465183724L;

	public File localFile;
	/**
	 * -1 while nothing has been uploaded.
	 */
	int transferId = -1;
	String key;
}
