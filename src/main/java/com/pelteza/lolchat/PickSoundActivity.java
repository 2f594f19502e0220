/*
 * Lets the user pick one stock sound from a single-choice list, keeping the chosen sound's name as
 * the string model. onCreate fills the list from the app's StockSoundManager and checks the row
 * whose name equals the model. Each row click copies the checked row's name into the model, then
 * plays that sound as a preview. The Done action returns the model through finishWithModel, while
 * Home finishes without it. The single preview player lives in currentPlayer, which each click
 * replaces and onDestroy releases.
 */
package com.pelteza.lolchat;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelteza.lolchat.model.StockSoundManager;
import com.pelteza.lolchat.util.BaseModelActivity;

import java.io.IOException;

public class PickSoundActivity extends BaseModelActivity<String> {
    private static final String TAG = PickSoundActivity.class.getSimpleName();
    private ListView listView;
    private ArrayAdapter<StockSoundManager.Sound> adapter;
    private StockSoundManager stockSoundManager;
    /**
     * Null until the first row click; afterwards it holds the player of the most recent preview.
     */
    private MediaPlayer currentPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_sound);

        stockSoundManager = ChatApp.getInstance().getStockSoundManager();
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean checked = listView.isItemChecked(position);
                Log.i(TAG, "Checked=" + checked);

                // The model is updated before playback starts, so the choice is kept even if the
                // preview fails to load.
                viewToModel();

                StockSoundManager.Sound sound = adapter.getItem(position);

                // Stops a preview that is still playing so only one sound plays at a time, then
                // releases the earlier player.
                if (currentPlayer != null && currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
                if (currentPlayer != null) {
                    currentPlayer.release();
                }
                // A fresh player is made for every click. prepare() is the blocking variant, so
                // loading happens on the main thread before start().
                currentPlayer = new MediaPlayer();
                try {
                    currentPlayer.setDataSource(PickSoundActivity.this, sound.getMediaUri(PickSoundActivity.this));
                    currentPlayer.prepare();
                    currentPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }


            }
        });
        // The adapter must exist before modelToView runs, because modelToView walks its items.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, stockSoundManager.getSounds());
        listView.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        modelToView();

        // After modelToView, the checked row is scrolled into view. The position is -1 when no
        // sound's name equals the model, and then nothing scrolls.
        int selectionIndex = listView.getCheckedItemPosition();
        if (selectionIndex != -1) {
            listView.setSelection(selectionIndex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last preview's player, which may still be playing.
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }

    /**
     * Sets each row's checked state from an exact, case-sensitive match between the model and the
     * sound's soundName. Every other row is unchecked.
     */
    private void modelToView() {
        for (int i = 0; i < adapter.getCount(); i++) {
            StockSoundManager.Sound sound = adapter.getItem(i);
            boolean checked = getModel().equals(sound.soundName);
            listView.setItemChecked(i, checked);
        }
    }

    /**
     * Copies the first checked row's soundName into the model and stops there. If no row is
     * checked, the model keeps its value.
     */
    private void viewToModel() {
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof StockSoundManager.Sound) {
                    StockSoundManager.Sound sound = (StockSoundManager.Sound) item;
                    setModel(sound.soundName);
                }
                break;
            }
        }
    }

    @Override
    protected String makeDefaultModel() {
        return "Default";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pick_sound, menu);
        return true;
    }

    /**
     * Done hands the model back through finishWithModel. Home calls plain finish(), so the
     * selection is not returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;
        if (id == R.id.action_done) {
            finishWithModel();
            ret = true;
        } else if (id == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
