/*
 * Shows content feeds in a staggered grid with three tabs, one per source channel. Each tab tag is
 * used as a channel key to get that channel's ContentListModel from the app model. The fragment
 * attaches a loading-status listener and a fresh adapter to whichever model is current, detaching
 * the previous one first. Views for the grid, the loading indicator and the error are switched so
 * that exactly one of them is visible.
 */
package com.pelteza.lolchat.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.ContentActivity;
import com.pelteza.lolchat.HomeFragmentBase;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.ContentListModel;
import com.pelteza.lolchat.model.TCContent;
import com.pelteza.lolchat.util.dynamic.ILoadingStatusListener;

public class HomeFeedsFragment extends HomeFragmentBase {
    StaggeredGridView list;
    View loading;
    View loadError;
    SwipeRefreshLayout swipeRefreshLayout;

	private ContentListModel contentListModel;
	private ILoadingStatusListener loadingStatusListener;
	private FeedsAdapter feedsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_feeds, container, false);

        list = (StaggeredGridView) root.findViewById(R.id.list);
        loading = root.findViewById(R.id.loading);
        loadError = root.findViewById(R.id.loadError);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

		TabHost tabHost = (TabHost) root.findViewById(R.id.tabHost);
		tabHost.setup();

		// Each tab's sourceId becomes its tag, which onTabChanged passes on as the channel key.
		// All tabs share the same content view.
		for (FeedTabData tab : new FeedTabData[]{new FeedTabData("youtube", "Youtube"), new FeedTabData("vimeo", "Vimeo"), new FeedTabData("techcrunch", "Tech Crunch")})
			tabHost.addTab(tabHost.newTabSpec(tab.sourceId).setIndicator(tab.label).setContent(R.id.swipeRefreshLayout));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				ContentListModel contentListModel = ChatApp.getInstance().getModel().getOrCreateForChannel(tabId);
				connectContentListModel(contentListModel);
			}
		});
		// Moving from the default tab 0 to tab 1 fires the listener set above.
		tabHost.setCurrentTab(1);
		
		// connectContentListModel first detaches any previous model, so only one listener stays
		// registered if it is called again.
		connectContentListModel(ChatApp.getInstance().getModel().getOrCreateForChannel(tabHost.getCurrentTabTag()));

        return root;
    }

    private void connectContentListModel(final ContentListModel contentListModel) {
    	disconnectContentListModel();
    	
    	this.contentListModel = contentListModel;
		this.loadingStatusListener = new ILoadingStatusListener() {
			@Override
			public void onLoadingStarted() {
				// The full-page loading view appears only when nothing is loaded; a refresh over
				// existing items keeps the grid visible.
				showOnlyInPage(contentListModel.getLoadedItems().isEmpty() ? loading : list);
			}

			@Override
			public void onLoadingFinished(Exception lastException) {
				if (lastException != null) {
					Toast.makeText(getActivity(), "Failed to load feeds", Toast.LENGTH_SHORT).show();
					showOnlyInPage(loadError);
				} else
					showOnlyInPage(list);
				// The swipe indicator is cleared on both success and failure.
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onDataChanged() {
				feedsAdapter.notifyDataSetChanged();
			}
		};
		contentListModel.registerListener(loadingStatusListener);
		
		loadError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error view acts as a retry button that resets the model before reloading.
				contentListModel.reset();
				contentListModel.reload();
			}
		});
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	contentListModel.reload();
            }
        });

        // A new adapter is built around the model's loaded-items list, which onDataChanged then
        // refreshes.
        feedsAdapter = new FeedsAdapter(getActivity(), contentListModel.getLoadedItems());
        list.setAdapter(feedsAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TCContent content = feedsAdapter.getItem(position);
                Intent intent = ContentActivity.buildIntent(getActivity(), content);
                startActivity(intent);
            }
        });
        
        // A model that already holds items is shown immediately; an empty one starts a load, whose
        // listener switches the views.
        if (contentListModel.getLoadedItems().isEmpty())
        	contentListModel.reload();
        else
        	showOnlyInPage(list);
    }
    
    /**
     * Example: passing loading makes loading visible and hides list and loadError. A view outside
     * the three leaves all of them hidden.
     */
    private void showOnlyInPage(View page) {
		for (View v : new View[]{list, loading, loadError})
			if (v == page)
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnectContentListModel();
	}

	/**
	 * The listener and model are both nulled, so a second call does nothing.
	 */
	private void disconnectContentListModel() {
		if (contentListModel != null) {
			contentListModel.unregisterListener(loadingStatusListener);
			contentListModel = null;
			loadingStatusListener = null;
		}
	}

	/**
	 * Pairs a channel key with its tab label.
	 */
	static class FeedTabData {
		final String sourceId;
		final String label;
		
		FeedTabData(String sourceId, String label) {
			this.sourceId = sourceId;
			this.label = label;
		}
	}
}
