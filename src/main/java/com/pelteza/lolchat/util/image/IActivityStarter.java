package com.pelteza.lolchat.util.image;

import android.content.Intent;

/**
 * Allows to start activity to pick image.
 */
public interface IActivityStarter {

    /**
     * Receives request codes already offset by requestCodeStart; results must come back through
     * ImageFetchFragment.onActivityResult.
     */
    void startActivityForResult(Intent intent, int requestCode);

}
