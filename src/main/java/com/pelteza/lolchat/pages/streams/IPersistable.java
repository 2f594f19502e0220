package com.pelteza.lolchat.pages.streams;

import android.os.Bundle;

/**
 * An adapter whose state can be written to a Bundle (on rotation) and read back by its Bundle
 * constructor.
 */
public interface IPersistable {
	Bundle save();
}
