/*
 * Replaces the stored value with each newly loaded one and clears it on reset, so getData returns
 * null until the first load finishes.
 */
package com.pelteza.lolchat.util.dynamic;

import bolts.Task;

import com.google.common.base.Function;

public class DynamicDataModel<Param, Data> extends DynamicDataModelBase<Param, Data> {

    private Data loadedData = null;

    public DynamicDataModel(Function<Param, Task<Data>> loader) {
        super(loader);
    }

    @Override
    protected void onLoaded(Param param, Data data) {
        loadedData = data;
    }

    protected Data getData() {
        return loadedData;
    }

    @Override
    protected void onReset() {
        loadedData = null;
    }
}
