/*
 * Gives an activity a Serializable model that survives recreation and can be passed in and handed
 * back through intents. onCreate hands Utils.getFirst three candidates in order: saved state, then
 * the launching intent's extra, then makeDefaultModel. onSaveInstanceState writes the model back
 * under the state key. buildIntent and extractResult pair with finishWithModel: callers launch
 * with buildIntent and read the returned model from the result intent with extractResult.
 */
package com.pelteza.lolchat.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Function;
import com.pelteza.lolchat.BaseActivity;

import java.io.Serializable;

public abstract class BaseModelActivity<T extends Serializable> extends BaseActivity {
    private static final String TAG = BaseModelActivity.class.getSimpleName();
    /**
     * Both keys resolve to the same string, "BaseModelActivity:model", because TAG is fixed to
     * this class's simple name even in subclasses.
     */
    private final static String STATE_MODEL = TAG+":model";
    private final static String EXTRA_MODEL = TAG+":model";

    private T model;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setModel(Utils.getFirst(
        		new Function<Void, T>() {
					@SuppressWarnings("unchecked")
					@Override
					public T apply(Void input) {
						// On first launch savedInstanceState is null, so this candidate yields
						// null.
						return savedInstanceState == null ? null : (T) savedInstanceState.getSerializable(STATE_MODEL);
					}
				},
				new Function<Void, T>() {
					@SuppressWarnings("unchecked")
					@Override
					public T apply(Void input) {
						// Yields null when the activity was started without a model extra, as
						// happens without buildIntent.
						return (T) getIntent().getSerializableExtra(EXTRA_MODEL);
					}					
				},
				new Function<Void, T>() {
					@Override
					public T apply(Void input) {
						return makeDefaultModel();
					}					
				}
        ));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_MODEL, getModel());
    }

    
    public static <T extends Serializable>  Intent buildIntent(Context context, Class<? extends BaseModelActivity<T>> klass, T model) {
        final Intent intent = new Intent(context, klass);
        intent.putExtra(EXTRA_MODEL, model);
        return intent;
    }   
    
    @SuppressWarnings("unchecked")
	public static <T extends Serializable> T extractResult(final Intent data) {
        return (T) data.getSerializableExtra(EXTRA_MODEL);
    }
    
    
    public void finishWithModel() {
    	final Intent data = new Intent();
    	data.putExtra(EXTRA_MODEL, getModel());
    	setResult(RESULT_OK, data);
    	finish();
    }
    
    protected abstract T makeDefaultModel();


	protected T getModel() {
		return model;
	}

	protected void setModel(T model) {
		this.model = model;
	}
    

}
