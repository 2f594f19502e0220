/*
 * Adds a baseline copy of the model to the model activity and uses it to guard the back button.
 * onCreate first runs the parent's model selection. It then takes the baseline from saved state or
 * a Utils.deepClone of the chosen model. onBackPressed compares baseline and model and asks before
 * discarding differences; subclasses call setModelSaved to move the baseline.
 */
package com.pelteza.lolchat.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Function;
import com.pelteza.lolchat.R;

import java.io.Serializable;

public abstract class BaseSavingModelActivity<T extends Serializable> extends BaseModelActivity<T> {
    private static final String TAG = BaseSavingModelActivity.class.getSimpleName();
    /**
     * Differs from the parent's model key because TAG here is this class's own name.
     */
    private final static String STATE_MODEL_SAVED = TAG+":modelSaved";
    
    
	protected T modelSaved;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        modelSaved = Utils.getFirst(
        		new Function<Void, T>() {
					@SuppressWarnings("unchecked")
					@Override
					public T apply(Void input) {
						return savedInstanceState == null ? null : (T) savedInstanceState.getSerializable(STATE_MODEL_SAVED);
					}
				},
				new Function<Void, T>() {
					@Override
					public T apply(Void input) {
						return Utils.<T>deepClone(getModel());
					}
				}
        );        
        
    }
    
    
    @Override
    public void onBackPressed() {
    	
    	// Uses T's equals; when the model matches the baseline, back behaves normally.
    	if (!modelSaved.equals(getModel())) {
    		new AlertDialog.Builder(this)
    				.setTitle(getString(R.string.close))
    				.setMessage(getString(R.string.changes_will_not_be_saved))
    				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {					
    				    @Override
    				    public void onClick(DialogInterface dialog, int which) {
    				    	// Finishes without setting a result here, so no model is handed back.
    				    	BaseSavingModelActivity.this.finish();
    				    }				
    				})
    				.setNegativeButton(android.R.string.cancel, null)
    				.show();   		
    	} else {
    		super.onBackPressed();
    	}
    }
    

    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_MODEL_SAVED, modelSaved);
	}
    
	
	public void setModelSaved(T modelSaved) {
		this.modelSaved = modelSaved;
	}
    
}
