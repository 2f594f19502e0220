/*
 * Keeps a Serializable model for a fragment plus a baseline copy, modelSaved, so isModelDirty can
 * report edits since the baseline. onCreate first picks the model from saved state, then the
 * arguments bundle set by buildFragment, then makeDefaultModel. It then picks the baseline from
 * saved state or a Utils.deepClone of that model, so the model must be set before the baseline.
 * onSaveInstanceState stores both under separate keys, so a recreated fragment keeps its dirty
 * status.
 */
package com.pelteza.lolchat.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Function;

import java.io.Serializable;

public abstract class BaseModelFragment<T extends Serializable> extends Fragment {
    private static final String TAG = BaseModelFragment.class.getSimpleName();
    private final static String STATE_MODEL = TAG+":model";
    private final static String EXTRA_MODEL = TAG+":model";
    private final static String STATE_MODEL_SAVED = TAG+":modelSaved";
    

    private T model;
	/**
	 * Baseline that isModelDirty compares against; setModelSaved replaces it.
	 */
	protected T modelSaved;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setModel(Utils.getFirst(
        		new Function<Void, T>() {
					@SuppressWarnings("unchecked")
					@Override
					public T apply(Void input) {
						return savedInstanceState == null ? null : (T) savedInstanceState.getSerializable(STATE_MODEL);
					}
				},
				new Function<Void, T>() {
					@SuppressWarnings("unchecked")
					@Override
					public T apply(Void input) {
			            final Bundle args = getArguments();
						// getArguments is null when the fragment was created without arguments, as
						// happens without buildFragment.
						return args == null ? null : (T) args.getSerializable(EXTRA_MODEL);
					}					
				},
				new Function<Void, T>() {
					@Override
					public T apply(Void input) {
						return makeDefaultModel();
					}					
				}
        ));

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
						// Uses the model chosen above, so on first creation the baseline starts
						// from the same values as the model.
						return Utils.<T>deepClone(getModel());
					}
				}
        );        
        
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_MODEL, getModel());
        outState.putSerializable(STATE_MODEL_SAVED, modelSaved);
    }

    
    public static <T extends Serializable>  BaseModelFragment<T> buildFragment(Class<? extends BaseModelFragment<T>> klass, T model) {
    	final Bundle args = new Bundle();
    	args.putSerializable(EXTRA_MODEL, model);
    	
        try {
        	// newInstance needs an accessible no-argument constructor; any failure here is
        	// rethrown as an unchecked exception.
        	BaseModelFragment<T> f = klass.newInstance();
        	f.setArguments(args);
        	return f;
        } catch (Exception e) {
        	throw new RuntimeException("Failed to create fragment", e);
        }
    }   
    
    
    protected abstract T makeDefaultModel();


	protected T getModel() {
		return model;
	}


	protected void setModel(T model) {
		this.model = model;
	}
	
	
	public void setModelSaved(T modelSaved) {
		this.modelSaved = modelSaved;
	}
	
	
	public boolean isModelDirty() {
		// Relies on T's equals; throws NullPointerException if modelSaved is null, for example
		// after setModelSaved(null).
		return !modelSaved.equals(model);
	}
	
	
    
    
}
