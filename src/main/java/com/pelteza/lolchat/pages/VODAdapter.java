/*
 * Shows a YouTube playlist as ListView rows, one page of items at a time, with thumbnail, title,
 * date and an optional view count. queryAllUploads and queryPlayList fetch the first page on a
 * background thread, build the adapter through buildVODAdapter and set it on the list through
 * post. Drawing the last row calls queryNextPage, which fetches the page named by the current
 * PageQuery snapshot on a new thread and then hands the result to onPageQueryComplete on the main
 * thread. That method appends the items and swaps in a fresh snapshot. View counts arrive later
 * through Bolts tasks, each of which refreshes the list. save and the Bundle constructor
 * round-trip the items and the paging state.
 */
package com.pelteza.lolchat.pages;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.pages.streams.IPersistable;
import com.pelteza.lolchat.util.BetterBaseAdapter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VODAdapter extends BetterBaseAdapter<VODAdapter.Item, VODAdapter.ViewHolder> implements IPersistable {
	
	/**
	 * One playlist entry, built from an item's snippet object; Serializable so the list can be put
	 * in the Bundle written by save.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = -1024084452359381460L;
		public final String videoId;
		public final String title;
		public final Calendar publishedAt;
		public final String thumbnailUrl;
		/*package*/ Item(JSONObject json) {
			// videoId is the row identity returned by getId.
			videoId     = json.optJSONObject("resourceId").optString("videoId");
			title       = json.optString("title");
			// Starts at the current time, so a failed parse leaves the video dated now.
			publishedAt = GregorianCalendar.getInstance();
			try {
				// Parsed to the second, so values with or without a fraction of a second both
				// match. A value that does not match throws here and leaves publishedAt at the
				// current time.
				publishedAt.setTime(getDateFormatter().parse(json.optString("publishedAt")));
			} catch (Exception ignored) {
			}
			thumbnailUrl = getThumbnailUrl(json.optJSONObject("thumbnails"));
		}
		/**
		 * Takes the url of the first size present, in the order standard, maxres, high, medium,
		 * default. For example, with only high and default present it returns high's url. Returns
		 * null when json is null or has none of these sizes.
		 */
		private static String getThumbnailUrl(JSONObject json) {
			String thumbnailUrl = null;
			if (json != null) {
				if (json.has("standard")) {
					thumbnailUrl = json.optJSONObject("standard").optString("url");
				} else if (json.has("maxres")) {
					thumbnailUrl = json.optJSONObject("maxres").optString("url");
				} else if (json.has("high")) {
					thumbnailUrl = json.optJSONObject("high").optString("url");
				} else if (json.has("medium")) {
					thumbnailUrl = json.optJSONObject("medium").optString("url");
				} else if (json.has("default")) {
					thumbnailUrl = json.optJSONObject("default").optString("url");
				}
			}
			return thumbnailUrl;
		}
		
		/**
		 * SimpleDateFormat is not thread-safe, and Items are parsed on worker threads, so each
		 * thread gets its own instance. The UTC zone makes the time read as UTC whatever the
		 * device zone.
		 */
		private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				return dateFormatter;
			}
		};
		private static SimpleDateFormat getDateFormatter() {
			return dateFormatter.get();
		}
		
		public String getVideoId() {
			return videoId;
		}
		public String getTitle() {
			return title;
		}
		
		/**
		 * Null until loadItemViewCount stores a count; fillView hides the count view while it is
		 * null.
		 */
		public Long viewCount;
	}
	
	/**
	 * Looks up a row's child views once, so fillView can reuse them for every item drawn into that
	 * row.
	 */
	public class ViewHolder {
		ViewHolder(View view) {
			preview = (ImageView)view.findViewById(R.id.item_vod_video_preview);
			loading = view.findViewById(R.id.item_vod_video_loading);
			name  = (TextView)view.findViewById(R.id.item_vod_video_name);
			date  = (TextView)view.findViewById(R.id.item_vod_video_date);
			viewCount  = (TextView)view.findViewById(R.id.item_vod_video_view_count);
		}
		final ImageView preview;
		final View loading;
		final TextView name;
		final TextView date;
		final TextView viewCount;
	}
	
	/**
	 * Held weakly so the adapter does not keep the Context alive. Once it is cleared, createView
	 * returns null and fillView blanks the row.
	 */
	private final WeakReference<Context> context;
	/**
	 * Taken from showViewCount. It decides whether later pages load view counts and whether dates
	 * are shown relative or as the now string.
	 */
	private final boolean                isOnDemand;
	/**
	 * Replaced with a new object after each page rather than changed in place, because
	 * onPageQueryComplete compares it by identity.
	 */
	private PageQuery                    pageQuery;
	
	public VODAdapter(Context context, List<Item> items, PageQuery pageQuery, boolean isOnDemand) {
		super(items);
		this.context    = new WeakReference<Context>(context);
		this.pageQuery  = pageQuery;
		this.isOnDemand = isOnDemand;
	}
	
	/**
	 * Reads the keys written by save, so the two key sets must stay the same.
	 */
	public VODAdapter(Context context, Bundle bundle) {
		super(getItems(bundle));
		this.context = new WeakReference<Context>(context);
		PageQuery pageQuery = this.pageQuery = new PageQuery();
		pageQuery.thisPage      = bundle.getString("thisPage");
		pageQuery.uploadsId     = bundle.getString("uploadsId");
		pageQuery.nextPage      = bundle.getString("nextPage");
		pageQuery.youtubeApiKey = bundle.getString("youtubeApiKey");
		pageQuery.referer       = bundle.getString("referer");
		isOnDemand = bundle.getBoolean("isOnDemand");
	}
	
	private static ArrayList<Item> getItems(Bundle bundle) {
		//noinspection unchecked
		return (ArrayList<Item>) bundle.getSerializable("items");
	}
	
	@Override
	public Bundle save() {
		Bundle bundle = new Bundle();
		PageQuery pageQuery = this.pageQuery;
		bundle.putSerializable("items", (ArrayList) getOriginalItems());
		bundle.putString("thisPage",      pageQuery.thisPage);
		bundle.putString("uploadsId",     pageQuery.uploadsId);
		bundle.putString("nextPage",      pageQuery.nextPage);
		bundle.putString("youtubeApiKey", pageQuery.youtubeApiKey);
		bundle.putString("referer",       pageQuery.referer);
		bundle.putBoolean("isOnDemand",   isOnDemand);
		return bundle;
	}
	
	@Override
	protected String getId(Item data) {
		return data.videoId;
	}
	
	@Override
	protected boolean matches(Item data, CharSequence query) {
		return true;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// reaching the last row loads the next page
		if (position == getCount() - 1) {
			// Returns at once when there is no next-page token, so the last page stops further
			// fetches.
			queryNextPage();
		}
		return super.getView(position, convertView, parent);
	}
	
	@Override
	protected void fillView(final ViewHolder viewHolder, Item item) {
		Context context = this.context.get();
		if (context == null) {
			viewHolder.name.setText(null);
			viewHolder.preview.setImageDrawable(null);
		} else {
			viewHolder.name.setText(item.title);
			// Cleared before the load so a reused row does not show the previous video's
			// thumbnail.
			viewHolder.preview.setImageDrawable(null);
			Glide.with(context)
					.load(item.thumbnailUrl)
					.into(new GlideDrawableImageViewTarget(viewHolder.preview) {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
							super.onResourceReady(resource, animation);
							// Hides the spinner once the thumbnail arrives.
							viewHolder.loading.setVisibility(View.GONE);
						}
					});
			// If Glide has already set a drawable, for example from its memory cache, the spinner
			// is hidden at once. Otherwise it stays visible until onResourceReady runs.
			viewHolder.loading.setVisibility(viewHolder.preview.getDrawable() == null ? View.VISIBLE : View.GONE);
			long timePublished = item.publishedAt.getTime().getTime();
			CharSequence relativeDate;
			if (!isOnDemand) {
				// Shows the now string whatever publishedAt holds.
				relativeDate = context.getString(R.string.now);
			} else {
				// Relative text at day resolution, such as "2 days ago". Dates more than a year
				// old show as a plain date.
				relativeDate = DateUtils.getRelativeDateTimeString(context,
						timePublished, DateUtils.DAY_IN_MILLIS, DateUtils.YEAR_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE);
			}
			viewHolder.date.setText(relativeDate);
			long viewCount;
			if (item.viewCount == null) {
				viewCount = 0;
			} else {
				viewCount = item.viewCount;
			}
			// The text is still set with 0 below, but the view stays hidden until a count is
			// loaded.
			viewHolder.viewCount.setVisibility(item.viewCount == null ? View.GONE : View.VISIBLE);
			// Grouped by the default locale, for example 1234567 becomes "1,234,567" in a US
			// locale.
			String format = NumberFormat.getInstance().format(viewCount);
			viewHolder.viewCount.setText(context.getString(R.string.views, format));
		}
	}
	
	@Override
	protected ViewHolder createViewHolder(View view, Item item) {
		return new ViewHolder(view);
	}
	
	@Override
	protected View createView(ViewGroup parent, Item item) {
		Context context = this.context.get();
		return context == null ? null :
				LayoutInflater.from(context).inflate(R.layout.item_vod, parent, false);
	}
	
	/**
	 * Makes two requests: one resolves the user's uploads playlist id, the next fetches its first
	 * page. The ListView is held weakly, so if it is collected the result is dropped. Any failure
	 * is only logged and no adapter is set.
	 */
	public static void queryAllUploads(
			ListView listView, final String youtubeApiKey, final String referer, final String youtubeUsername
			, final boolean showViewCount
	) {
		final WeakReference<ListView> target = new WeakReference<ListView>(listView);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					String uploadsId = YoutubeUtils.getUploadsId(youtubeUsername, youtubeApiKey, referer);
					final JSONObject uploads = YoutubeUtils.getPlayListJson(uploadsId, youtubeApiKey, referer);
					final ListView listView = target.get();
					if (listView != null) {
						final VODAdapter adapter = buildVODAdapter(
								uploadsId, listView.getContext(), uploads, youtubeApiKey, referer, showViewCount);
						// setAdapter must run on the UI thread, so it is queued there.
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.setAdapter(adapter);
							}
						});
					}
				} catch (Exception e) {
					Log.e("VODAdapter", "query", e);
				}
			}
		}).start();
	}
	
	/**
	 * Like queryAllUploads, but starts from a known playlist id and so makes a single request.
	 */
	public static void queryPlayList(
			ListView listView, final String youtubeApiKey, final String referer, final String playListId
			, final boolean showViewCount
	) {
		final WeakReference<ListView> target = new WeakReference<ListView>(listView);
		new Thread(new Runnable() {
			@Override public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					final JSONObject uploads = YoutubeUtils.getPlayListJson(playListId, youtubeApiKey, referer);
					final ListView listView = target.get();
					if (listView != null) {
						final VODAdapter vodAdapter = buildVODAdapter(
								playListId, listView.getContext(), uploads, youtubeApiKey, referer, showViewCount);
						listView.post(new Runnable() {
							@Override public void run() {
								listView.setAdapter(vodAdapter);
							}
						});
					}
				} catch (Exception e) {
					Log.e("VODAdapter", "query", e);
				}
			}
		}).start();
	}
	
	/**
	 * The first page has no thisPage token. optString returns an empty string when nextPageToken
	 * is absent, and queryNextPage treats that as having no more pages.
	 */
	@NonNull
	protected static VODAdapter buildVODAdapter(
			String uploadsId, Context context, JSONObject uploads,
			String youtubeApiKey, String referer, boolean showViewCount
	) {
		ArrayList<VODAdapter.Item> items = parseItems(uploads);
		PageQuery pageQuery = new PageQuery();
		pageQuery.thisPage      = null;
		pageQuery.uploadsId     = uploadsId;
		pageQuery.nextPage      = uploads.optString("nextPageToken");
		pageQuery.youtubeApiKey = youtubeApiKey;
		pageQuery.referer       = referer;
		final VODAdapter vodAdapter = new VODAdapter(context, items, pageQuery, showViewCount);
		if (showViewCount) {
			loadItemViewCountForAdapter(items, vodAdapter);
		}
		return vodAdapter;
	}
	
	/**
	 * Starts one background fetch per item. Each completion calls notifyDataSetChanged, so counts
	 * appear one by one as they arrive.
	 */
	private static void loadItemViewCountForAdapter(ArrayList<VODAdapter.Item> items, final VODAdapter vodAdapter) {
		for (final VODAdapter.Item item : items) {
			loadItemViewCount(item).continueWith(new Continuation<Void, Void>() {
				@Override public Void then(Task<Void> ignored) throws Exception {
					vodAdapter.notifyDataSetChanged();
					return null;
				}
			});
		}
	}
	
	private void queryNextPage() {
		// Captured so onPageQueryComplete can tell whether this fetch is stale.
		final PageQuery pageQuery = this.pageQuery;
		if (!TextUtils.isEmpty(pageQuery.nextPage)) {
			new Thread(new Runnable() {
				@Override public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					try {
						final JSONObject uploads     = getPlayListJson(pageQuery);
						final ArrayList<Item> items = parseItems(uploads);
						// Later pages load counts only when the adapter was built with
						// showViewCount.
						if (isOnDemand) {
							loadItemViewCountForAdapter(items, VODAdapter.this);
						}
						// post the items
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onPageQueryComplete(pageQuery, items, uploads.optString("nextPageToken"));
							}
						});
					} catch (Exception e) {
						Log.e("VODAdapter", "query", e);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Fetches the page named by nextPage from the uploadsId playlist, sending the key and the
	 * referer.
	 */
	protected JSONObject getPlayListJson(PageQuery pageQuery) throws Exception {
		String format =
				YoutubeUtils.getApiBase() + "/playlistItems?part=snippet&playlistId=%s&pageToken=%s&key=%s";
		String url    = String.format(format, pageQuery.uploadsId, pageQuery.nextPage, pageQuery.youtubeApiKey);
		return YoutubeUtils.httpGet(url, pageQuery.referer);
	}
	
	private void onPageQueryComplete(PageQuery pageQuery, ArrayList<Item> items, String newNextPage) {
		// The last row may be drawn several times before a page arrives, each time fetching the
		// same page; only the first result for a snapshot is added.
		if (pageQuery != this.pageQuery)
			return;
		// The token just used becomes thisPage, and the new token becomes nextPage. A fresh object
		// makes any fetch still running with the old snapshot fail the identity check.
		PageQuery newPageQuery = new PageQuery();
		newPageQuery.thisPage      = pageQuery.nextPage;
		newPageQuery.uploadsId     = pageQuery.uploadsId;
		newPageQuery.nextPage      = newNextPage;
		newPageQuery.youtubeApiKey = pageQuery.youtubeApiKey;
		newPageQuery.referer       = pageQuery.referer;
		this.pageQuery = newPageQuery;
		getOriginalItems().addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Builds one Item per entry from its snippet object, keeping the response order.
	 */
	private static ArrayList<Item> parseItems(JSONObject uploads) {
		JSONArray        items     = uploads.optJSONArray("items");
		ArrayList<Item> showItems = new ArrayList<Item>(items.length());
		for (int j = 0; j < items.length(); j++) {
			Item item = new Item(items.optJSONObject(j).optJSONObject("snippet"));
			showItems.add(item);
		}
		return showItems;
	}
	
	/**
	 * Fetches the count on the background executor and stores it on the UI thread. continueWith
	 * runs whether or not the fetch succeeded.
	 */
	private static Task<Void> loadItemViewCount(final VODAdapter.Item item) {
		return Task.call(new Callable<Long>() {
			@Override public Long call() throws Exception {
				return YoutubeUtils.getVideoViewCount(item.videoId, YoutubeConsts.YOUTUBE_API_KEY_DATA, YoutubeConsts.YOUTUBE_REFERER_DATA);
			}
		}, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<Long, Void>() {
			@Override public Void then(Task<Long> task) throws Exception {
				item.viewCount = task.getResult();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Paging state: thisPage is the token of the last page loaded (null for the first), and
	 * nextPage is the token to fetch next.
	 */
	private static class PageQuery {
		String thisPage;
		String uploadsId;
		String nextPage;
		String youtubeApiKey;
		String referer;
	}
}
