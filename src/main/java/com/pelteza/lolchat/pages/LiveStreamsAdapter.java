/*
 * Fetches a list of video entries from the Backlot API on a background thread and shows them in a
 * ListView. Each JSON entry becomes an Item. The first entry is kept at the top, followed by the
 * entries that have not yet started, in start-time order. The adapter is then posted to the list's
 * own thread. Each row shows the preview, the name and the start time, plus a button that opens
 * the player for a started stream or sets or cancels an alarm reminder. The reminder state is
 * never stored in the adapter: it is looked up each time through a PendingIntent keyed by the
 * item's embed code. The item list can be saved to a Bundle and rebuilt from it.
 */
package com.pelteza.lolchat.pages;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.pelteza.lolchat.OoyalaVideoPlayerActivity;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.ReminderReceiver;
import com.pelteza.lolchat.pages.streams.IPersistable;
import com.pelteza.lolchat.util.BetterBaseAdapter;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;
import com.ooyala.android.OoyalaAPIClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveStreamsAdapter extends BetterBaseAdapter<LiveStreamsAdapter.Item, LiveStreamsAdapter.ViewHolder> implements IPersistable
{
	/**
	 * Bundle key that save() writes the item list under and the Bundle constructor reads it back
	 * from.
	 */
	public static final String STATE_ITEMS = "STATE_ITEMS";

	/**
	 * Held weakly so neither the adapter nor its repeating runnable keeps a destroyed screen's
	 * context alive; every use checks it for null.
	 */
	private final WeakReference<Context> context;
	/**
	 * Main-looper handler whose queued runnables are all dropped in unregisterDataSetObserver.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public Bundle save()
	{
		Bundle outState = new Bundle();

		// putParcelableArrayList takes an ArrayList, hence the cast of the item list.
		outState.putParcelableArrayList(STATE_ITEMS, (ArrayList<Item>)getOriginalItems());

		return outState;
	}


	/**
	 * Picks which fetched items reach the adapter; query applies it once, on the list's thread,
	 * just before building the adapter.
	 */
	public interface Filter
	{
		List<Item> filterItems(List<Item> items);
	}

	public static final Filter FILTER_ALL = new Filter()
	{
		@Override
		public List<Item> filterItems(List<Item> items)
		{
			return items;
		}
	};

	/**
	 * Keeps items whose asset type marks a remote asset or live stream, in their input order.
	 */
	public static final Filter FILTER_LIVE = new Filter()
	{
		@Override
		public List<Item> filterItems(List<Item> items)
		{
			ArrayList<Item> filtered = new ArrayList<>(items.size());

			for(Item item : items)
				if(item.isLive())
					filtered.add(item);

			return filtered;
		}
	};

	/**
	 * Keeps items that carry a non-empty YouTube id.
	 */
	public static final Filter FILTER_VOD = new Filter()
	{
		@Override
		public List<Item> filterItems(List<Item> items)
		{
			ArrayList<Item> filtered = new ArrayList<>(items.size());

			for(Item item : items)
				if(item.isVOD())
					filtered.add(item);

			return filtered;
		}
	};


	public LiveStreamsAdapter(Context context, List<Item> originalItems)
	{
		super(originalItems);
		this.context = new WeakReference<>(context);

		// Rebinds every row once a second so the relative time and the live or reminder state
		// follow the clock. The runnable reposts itself on the main looper until the list lets go
		// of this adapter (unregisterDataSetObserver).
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetChanged();
				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}
	
	public LiveStreamsAdapter(Context context, Bundle listState)
	{
		this(context, listState.<Item>getParcelableArrayList(STATE_ITEMS));
	}

	/**
	 * The list lets go of its adapter when it takes another one or leaves the window (its screen
	 * is destroyed); the once-a-second rebinding stops then.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		super.unregisterDataSetObserver(observer);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Handles the row button. A started stream opens the player. Otherwise it toggles the
	 * reminder: an existing PendingIntent is cancelled both in AlarmManager and itself, so the
	 * FLAG_NO_CREATE lookup in getReminder returns null afterwards; with none present, a reminder
	 * is scheduled and a dialog confirms it.
	 */
	private void onActionClick(final Item item)
	{
		Context context = this.context.get();

		if(context == null)
			return;

		if(item.isLiveNow())
		{
			Intent intent = OoyalaVideoPlayerActivity.buildIntent(context, item.getEmbedCode());
			context.startActivity(intent);
			return;
		}

		PendingIntent reminder = item.getReminder(context);

		if(reminder != null)
		{
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(reminder);
			reminder.cancel();

			Toast.makeText(context, R.string.reminder_cancelled, Toast.LENGTH_SHORT).show();
		}
		else
		{
			item.setReminder(context);

			new AlertDialog.Builder(context)
					.setTitle(R.string.reminder_set_title)
					.setMessage(R.string.well_remind_you)
					.setPositiveButton(R.string.okay, null)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						// The reminder is set by now, so acting on the item again cancels it.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onActionClick(item);
						}
					})
					.show();
		}

		// Rebinds the rows so the button shows the new reminder state at once, without waiting for
		// the once-a-second tick.
		notifyDataSetChanged();
	}

	/**
	 * The embed code is the row identity, consistent with Item.equals and hashCode.
	 */
	@Override
	protected String getId(Item data)
	{
		return data.embedCode;
	}

	/**
	 * Every item matches any query, so text filtering never hides a row.
	 */
	@Override
	protected boolean matches(Item data, CharSequence query)
	{
		return true;
	}

	@Override
	protected void fillView(final ViewHolder viewHolder, Item item)
	{
		// With the context gone, the row is only blanked and the button keeps whatever state it
		// had.
		Context context = this.context.get();

		if(context == null)
		{
			viewHolder.name.setText(null);
			viewHolder.preview.setImageDrawable(null);
		}
		else
		{
			viewHolder.name.setText(item.name);

			// Cleared first so a recycled row does not keep the previous item's image while the
			// new one loads.
			viewHolder.preview.setImageDrawable(null);
			Glide.with(context)
				.load(item.previewImageUrl)
				.into(new GlideDrawableImageViewTarget(viewHolder.preview) {
					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
						super.onResourceReady(resource, animation);
						viewHolder.loading.setVisibility(View.GONE);
					}
				});

			// The spinner hides once Glide delivers. It is shown here only when Glide has not
			// already set a drawable by the time of this check.
			viewHolder.loading.setVisibility(viewHolder.preview.getDrawable() == null ? View.VISIBLE : View.GONE);

			long startTime = item.startTime.getTime().getTime();

			CharSequence timeString;

			// A past start reads "now". A future one gets a relative string at second resolution;
			// beyond a day away it falls back to a date.
			if(startTime < System.currentTimeMillis())
				timeString = context.getString(R.string.now);
			else
				timeString = DateUtils.getRelativeDateTimeString(context, startTime,
					DateUtils.SECOND_IN_MILLIS,
					DateUtils.DAY_IN_MILLIS, 0);

			viewHolder.date.setText(timeString);

			// VOD items hide the button, but its state is still set below.
			viewHolder.action.setVisibility(item.isVOD() ? View.GONE : View.VISIBLE);

			// Priority: started stream first, then an existing reminder, then the offer to set
			// one. Each branch records the item on the holder for the click listener.
			if(item.isLiveNow())
				viewHolder.actionWatchLive(item);
			else if(item.getReminder(context) != null)
				viewHolder.actionReminderSet(item);
			else
				viewHolder.actionSetReminder(item);
		}
	}

	/**
	 * Two types, matching the two layouts createView inflates, so a live-layout row is never
	 * reused for an upcoming item or the reverse.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		Item item = getItem(position);
		// The type flips from 1 to 0 once the start time passes, so the next once-a-second rebind
		// inflates the live layout.
		return item.isLiveNow() ? 0 : 1;
	}

	@Override
	protected ViewHolder createViewHolder(View view, Item item)
	{
		return new ViewHolder(view);
	}

	@Override
	protected View createView(ViewGroup parent, Item item)
	{
		Context context = this.context.get();
		return context == null ? null : LayoutInflater.from(context).inflate(item.isLiveNow() ? R.layout.item_ooyala_video_live : R.layout.item_ooyala_video, parent, false);
	}

	public class ViewHolder
	{
		final ImageView preview;
		final View loading;
		final TextView name;
		final TextView date;
		final View action;
		final ImageView actionIcon;
		final TextView actionText;

		/**
		 * Item last bound to this row. It is set by the three action methods and read by the click
		 * listener; while it is null, clicks do nothing.
		 */
		Item item;

		ViewHolder(View view)
		{
			preview = (ImageView)view.findViewById(R.id.item_ooyala_video_preview);
			loading = view.findViewById(R.id.item_ooyala_video_loading);
			name = (TextView)view.findViewById(R.id.item_ooyala_video_name);
			date = (TextView)view.findViewById(R.id.item_ooyala_video_date);

			action = view.findViewById(R.id.item_ooyala_video_action);
			actionIcon = (ImageView)view.findViewById(R.id.item_ooyala_video_action_icon);
			actionText = (TextView)view.findViewById(R.id.item_ooyala_video_action_text);

			action.setOnClickListener(new AnalyticsOnClickListener("live_stream_action") {
				@Override
				public void onClickInternal(View v)
				{
					if(item != null)
						onActionClick(item);
				}
			});
		}

		void actionWatchLive(Item item)
		{
			action.setBackgroundResource(R.drawable.stream_button_live);
			actionText.setText("WATCH LIVE");
			actionIcon.setImageDrawable(null);

			this.item = item;
		}

		void actionSetReminder(Item item)
		{
			action.setBackgroundResource(R.drawable.stream_button_setreminder);
			actionText.setText(R.string.set_reminder);
			actionIcon.setImageResource(R.drawable.stream_ic_reminder);

			this.item = item;
		}

		void actionReminderSet(Item item)
		{
			action.setBackgroundResource(R.drawable.stream_button_reminder_set);
			actionText.setText(R.string.reminder_set);
			actionIcon.setImageResource(R.drawable.stream_ic_reminder_set);

			this.item = item;
		}
	}

	/**
	 * One video entry, built from a Backlot JSON object or from a Parcel; equality and hashing use
	 * only its embed code.
	 */
	public static class Item implements Parcelable
	{
		private static final String TAG = "LiveStream";

		public static final Creator<Item> CREATOR = new Creator<Item>() {
			@Override
			public Item createFromParcel(Parcel in) {
				return new Item(in);
			}

			@Override
			public Item[] newArray(int size) {
				return new Item[size];
			}
		};

		/**
		 * One formatter per thread, because SimpleDateFormat is not thread-safe and Items are
		 * built on the query thread. It parses UTC timestamps that end in a literal Z.
		 */
		private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue()
			{
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				date.setTimeZone(TimeZone.getTimeZone("UTC"));
				return date;
			}
		};

		private final String embedCode;
		private final String name;
		private final String previewImageUrl;
		private final String youtubeId;
		private final String assetType;
		private final Calendar startTime;

		Item(JSONObject json)
		{
			embedCode = json.optString("embed_code").intern();
			name = json.optString("name");
			previewImageUrl = json.optString("preview_image_url");

			// Starts at the current time, so when both parses below fail the item counts as
			// already started.
			startTime = GregorianCalendar.getInstance();

			try
			{
				// A missing time_restrictions object throws a NullPointerException here, which is
				// caught and logged, leaving startTime as it was.
				startTime.setTime(getDateFormatter().parse(json.optJSONObject("time_restrictions").optString("start_date")));
			}
			catch(Exception e)
			{
				Log.e(TAG, "", e);
			}

			// A metadata start_time that parses overrides the start date above; its pattern
			// expects a numeric zone offset. An absent key gives an empty string, whose parse
			// fails and is logged.
			try
			{
				JSONObject metadata = json.optJSONObject("metadata");

				if (metadata != null)
				{
					String startTimeString = metadata.optString("start_time");
					if(startTimeString != null)
					{
						Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(startTimeString);
						startTime.setTime(date);
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "", e);
			}

			youtubeId = json.optString("youtube_id");
			assetType = json.optString("asset_type");
		}

		/**
		 * Fields must be read in the same order writeToParcel writes them.
		 */
		Item(Parcel in)
		{
			embedCode = in.readString();
			name = in.readString();
			previewImageUrl = in.readString();
			startTime = (Calendar)in.readSerializable();
			youtubeId = in.readString();
			assetType = in.readString();
		}

		public String getEmbedCode()
		{
			return embedCode;
		}

		public String getName()
		{
			return name;
		}

		public String getPreviewImageUrl()
		{
			return previewImageUrl;
		}

		public String getYoutubeId()
		{
			return youtubeId;
		}

		boolean isLive()
		{
			return "remote_asset".equals(assetType) || "live_stream".equals(assetType);
		}

		/**
		 * True once the current time is past startTime; for an item whose start time never parsed,
		 * it is true from construction on.
		 */
		public boolean isLiveNow()
		{
			return GregorianCalendar.getInstance().after(startTime);
		}

		boolean isVOD()
		{
			return !TextUtils.isEmpty(youtubeId);
		}

		/**
		 * With FLAG_NO_CREATE this returns the existing PendingIntent or null. Intents match on
		 * component and data URI, not extras, so the embed-code URI keeps each item's reminder
		 * distinct even though request code 0 is shared.
		 */
		PendingIntent getReminder(Context context)
		{
			Intent intent = new Intent(context, ReminderReceiver.class);
			intent.setData(Uri.parse("ooyalavideo://" + embedCode));

			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		}

		/**
		 * Schedules a broadcast to ReminderReceiver at startTime, carrying this item parceled
		 * under "item". FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
		 */
		void setReminder(Context context)
		{
			Intent intent = new Intent(context, ReminderReceiver.class);
			intent.setData(Uri.parse("ooyalavideo://" + embedCode));
			intent.putExtra("item", this);

			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			// From KitKat on, set() may be deferred and batched by the system, so setExact is used
			// there to fire at the start time.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				am.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pending);
			else
				am.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pending);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * The Calendar goes in as a Serializable; the Parcel constructor reads it back in the same
		 * order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(embedCode);
			dest.writeString(name);
			dest.writeString(previewImageUrl);
			dest.writeSerializable(startTime);
			dest.writeString(youtubeId);
			dest.writeString(assetType);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Item item = (Item) o;

			return item.embedCode.equals(embedCode);
		}

		@Override
		public int hashCode() {
			return embedCode.hashCode();
		}

		private static SimpleDateFormat getDateFormatter()
		{
			return dateFormatter.get();
		}
	}


	public static void query(final ListView listView, OoyalaAPIClient api, String uri)
	{
		query(listView, api, uri, FILTER_ALL);
	}

	/**
	 * Asks for metadata so the metadata start_time override in Item can apply.
	 */
	public static void query(final ListView listView, OoyalaAPIClient api, String uri, final Filter filter)
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("include", "metadata");

		query(listView, api, uri, params, filter);
	}

	/**
	 * Returns without touching the list when the response is null or its items array is missing or
	 * empty. The list is held weakly, so a list discarded during the fetch is skipped.
	 */
	public static void query(final ListView listView, final OoyalaAPIClient api, final String uri, final HashMap<String, String> params, final Filter filter)
	{
		final WeakReference<ListView> target = new WeakReference<>(listView);

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				JSONObject json = api.objectFromBacklotAPI(uri, params);

				if(json == null)
					return;

				JSONArray items = json.optJSONArray("items");

				if(items == null)
					return;

				final ArrayList<Item> showItems = new ArrayList<>(items.length());

				for(int i = 0; i < items.length(); i++)
					showItems.add(new Item(items.optJSONObject(i)));

				if(showItems.isEmpty())
					return;

				// The first item stays at the top of the list
				Item liveItem = showItems.remove(0);

				// Ascending start time, using Guava's natural ordering on Calendar.
				Collections.sort(showItems, Ordering.natural().onResultOf(new Function<Item, Calendar>()
				{
					@Override
					public Calendar apply(Item input)
					{
						return input.startTime;
					}
				}));

				// Drop the items that have already started
				while(showItems.size() > 0)
				{
					Item first = showItems.get(0);
					if(!first.isLiveNow()) break;
					showItems.remove(0);
				}

				showItems.add(0, liveItem);

				final ListView listView = target.get();

				if(listView == null)
					return;

				// The adapter is built and set on the list's UI thread, where the filter also
				// runs.
				listView.post(new Runnable() {
					@Override
					public void run()
					{
						listView.setAdapter(new LiveStreamsAdapter(listView.getContext(), filter.filterItems(showItems)));
					}
				});
			}
		}).start();
	}
}
