/*
 * Shows one contact's profile as a header (cover, thumbnail, name) above a staggered grid of that
 * contact's content. The contact may arrive before or after the view exists, and
 * connectContactModel binds it in whichever step comes second. Binding fetches the user's
 * ContentListModel and registers a listener that refreshes the grid on data changes. It starts a
 * load and wraps the FeedsAdapter in a DynamicItemsAdapter that asks the model for more items. The
 * listener is unregistered on each rebind and in onDestroy.
 */
package com.pelteza.lolchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.etsy.android.grid.StaggeredGridView;
import com.pelteza.lolchat.model.ContentListModel;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCContent;
import com.pelteza.lolchat.pages.FeedsAdapter;
import com.pelteza.lolchat.util.DynamicItemsAdapter;
import com.pelteza.lolchat.util.dynamic.ILoadingStatusListener;

public class ProfileFragment extends Fragment {
    /**
     * Null until setContact is called. If onCreateView runs first, the header stays empty and the
     * grid has no adapter.
     */
    private TCContact contact;

    private ContentListModel contentListModel;
    private ILoadingStatusListener loadingStatusListener;

    private ImageView cover;
    private ImageView thumbnail;
    private TextView name;
    private StaggeredGridView list;
    private FeedsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, null);
        list = (StaggeredGridView) root.findViewById(R.id.list);

        View header = inflater.inflate(R.layout.header_contact_detail, null);
        // The header is added as non-selectable (isSelectable false), and before
        // connectContactModel sets any adapter.
        list.addHeaderView(header, null, false);

        cover = (ImageView) header.findViewById(R.id.cover);
        thumbnail = (ImageView) header.findViewById(R.id.thumbnail);
        name = (TextView) header.findViewById(R.id.name);

        connectContactModel();

        return root;
    }

    public void setContact(TCContact contact) {
        this.contact = contact;
        // Without a view yet, onCreateView binds the contact.
        if (getView() != null) {
            connectContactModel();
        }
    }

    /**
     * Needs the header views from onCreateView, since it writes into cover, thumbnail and name.
     * setContact checks getView() for this reason. Calling it again for a new contact builds a new
     * model binding and a new adapter.
     */
    private void connectContactModel() {
        if (this.contact != null) {
            // A listener from an earlier binding is removed before the new one is registered.
            if (contentListModel != null) {
                contentListModel.unregisterListener(loadingStatusListener);
            }
            Glide.with(getActivity()).load(contact.profileImageUrl).into(cover);
            Glide.with(getActivity()).load(contact.profileImageUrl).into(thumbnail);
            name.setText(contact.name);
            contentListModel = ChatApp.getInstance().getModel().getOrCreateForUser(contact.userId);
            // Replaced on each binding. The field keeps the current instance so the same object
            // can be unregistered later.
            loadingStatusListener = new ILoadingStatusListener() {
                @Override
                public void onLoadingStarted() {
                }

                @Override
                public void onLoadingFinished(Exception e) {

                }

                @Override
                public void onDataChanged() {
                    // Reads the adapter field at call time, so it redraws whichever FeedsAdapter
                    // is currently bound.
                    adapter.notifyDataSetChanged();
                }
            };
            contentListModel.registerListener(loadingStatusListener);
            contentListModel.loadMore();
            // The adapter is built over the model's getLoadedItems(); onDataChanged tells it to
            // redraw.
            adapter = new FeedsAdapter(getActivity(), contentListModel.getLoadedItems());
            // The wrapper routes its requests for more data and its has-more check to the model.
            DynamicItemsAdapter dynamicItemsAdapter = new DynamicItemsAdapter(adapter, new DynamicItemsAdapter.ILoaderCallbacks() {
                @Override
                public void ensureLoading() {
                    contentListModel.loadMore();
                }

                @Override
                public boolean hasMore() {
                    return contentListModel.hasMore();
                }
            }, getActivity());
            list.setAdapter(dynamicItemsAdapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid positions count header rows. With one header, position 3 maps to feed
                    // item 2, and the header itself maps to -1. Negative results and positions at
                    // or past the feed's count are ignored.
                    int itemPosition = position - list.getHeaderViewsCount();
                    if (itemPosition >= 0 && itemPosition < adapter.getCount()) {
                        TCContent content = adapter.getItem(itemPosition);
                        Intent intent = ContentActivity.buildIntent(getActivity(), content);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentListModel != null) {
            contentListModel.unregisterListener(loadingStatusListener);
        }
    }
}
