/*
 * Static helpers with no shared state: lookups over generator functions, maps and lists, a deep
 * copy through Java serialization, reuse of a parent layout's child views, editing an object in a
 * dialog, inserting text at the cursor, and finding a fragment's host. editWithDialog and
 * IDialogEditCallbacks work as a pair. The callbacks build and fill the dialog view, and they
 * receive the dialog's positive button so that later validate calls can enable or disable it.
 */
package com.pelteza.lolchat.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * A random UUID as a string.
     */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Calls each generator in order with a null argument and returns the first non-null result.
     * Later generators are skipped once one succeeds. Returns null when every generator yields
     * null or none are given.
     */
    public static <T> T getFirst(Function<Void, T>... generators) {
        for(Function<Void, T> generator : generators) {
            T t = generator.apply(null);
            if(t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * A key mapped to null counts as missing, so the creator runs and its result replaces the null
     * entry. The creator's result is stored even when it is null, so a creator that returns null
     * runs again on every call.
     */
    public static <K, V> V getOrCreate(Map<K, V> map, K k, Function<K, V> creator) {
        V v = map.get(k);
        if(v == null) {
            v = creator.apply(k);
            map.put(k, v);
        }
        return v;
    }

    /**
     * Scans from the front and returns the index of the first match, or -1 when nothing matches or
     * the list is empty.
     */
    public static <T> int indexOf(List<T> list, Predicate<T> predicate) {
        for(int i = 0; i < list.size(); i++) {
            if(predicate.apply(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Round-trips the object through an in-memory serialized byte array, so every object it
     * reaches must be serializable. Any failure is logged and returns null instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepClone(T data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (T) ois.readObject();
        }
        catch(Exception e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Reuses the parent's existing children in order and creates views only for items past the
     * current child count. With 5 children and 3 items, the first 3 are refilled and the last 2
     * removed. With 2 children and 4 items, 2 new views are appended. New views are attached
     * before they are filled.
     */
    public static <T> void fillItems(List<T> items, ViewGroup parent, IItemCallbacks<T> callbacks) {
        int i = 0;
        for(T data : items) {
            View view;
            if(i < parent.getChildCount()) {
                view = parent.getChildAt(i);
            }
            else {
                view = callbacks.createView(parent);
                parent.addView(view);
            }
            ++i;
            callbacks.fill(view, data);
        }
        // Removes surplus children from the end until exactly items.size() remain, so an empty
        // list clears the parent.
        while(i < parent.getChildCount()) {
            parent.removeViewAt(parent.getChildCount() - 1);
        }
    }

    /**
     * createView runs only when no existing child can be reused, while fill runs for every item.
     */
    public static interface IItemCallbacks<T> {
        public View createView(ViewGroup parent);
        public void fill(View view, T data);
    }

    /**
     * Subclasses call validate when their input changes so the OK button follows validateData.
     * Before the dialog is shown there is no button, and validate does nothing.
     */
    public static abstract class IDialogEditCallbacks<T> {
        private View positiveButton;

        public void setPositiveButton(View positiveButton) {
            this.positiveButton = positiveButton;
        }

        public void validate() {
            if(positiveButton != null) {
                positiveButton.setEnabled(validateData());
            }
        }

        public abstract View createDialogView(Context context);
        public abstract void viewToData(T data);
        public abstract boolean validateData();
        public abstract void dataToView(T data);
    }

    /**
     * Fills the view from data before showing it, and writes back into the same object only when
     * OK is pressed; cancel leaves data untouched. The positive button exists only after show, so
     * it is fetched then, and validate runs once at once to set its starting enabled state.
     */
    public static <T> void editWithDialog(Context context, final T data, int titleRes, final IDialogEditCallbacks<T> callbacks) {
        View dialogView = callbacks.createDialogView(context);
        callbacks.dataToView(data);
        Button positiveButton = new AlertDialog.Builder(context).setTitle(titleRes).setView(dialogView).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.viewToData(data);
            }
        }).show().getButton(DialogInterface.BUTTON_POSITIVE);
        callbacks.setPositiveButton(positiveButton);
        callbacks.validate();
    }

    /**
     * A selection index of -1 is clamped to 0. Start and end are ordered because a backwards
     * selection has start after end. A selection from 7 back to 3 is replaced over characters 3 to
     * 7, and a bare cursor at 3 inserts the text at 3.
     */
    public static void insert(EditText editText, CharSequence text) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end),
                text, 0, text.length());
    }

    /**
     * Prefers the parent fragment over the activity when both match the class. Returns null when
     * neither matches, including when the fragment has no activity.
     */
    public static <T> T getFragmentParentAs(Fragment fragment, Class<T> klass) {
        Fragment parentFragment = fragment.getParentFragment();
        if(klass.isInstance(parentFragment)) {
            return klass.cast(parentFragment);
        }
        FragmentActivity activity = fragment.getActivity();
        if(klass.isInstance(activity)) {
            return klass.cast(activity);
        }
        return null;
    }
}
