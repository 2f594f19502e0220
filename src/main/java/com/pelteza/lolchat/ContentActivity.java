/*
 * Shows one TCContent item, passed in through buildIntent, in a JavaScript-enabled WebView while
 * the window progress bar follows page loading. Its title becomes the activity title, which
 * BaseActivity then styles. A menu action toggles the item's pinned state through the REST API.
 * The reply updates contentLiked on the UI thread and rebuilds the menu, so the Pin/Unpin label
 * follows the server result.
 */
package com.pelteza.lolchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.pelteza.lolchat.model.TCContent;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.RestClient;
import com.pelteza.lolchat.util.TaskCallback;
import com.pelteza.lolchat.util.async.TaskUtils;

public class ContentActivity extends BaseActivity
{
	private static final String TAG = ContentActivity.class.getSimpleName();
	public final static String EXTRA_CONTENT = "EXTRA_CONTENT";
	private TCContent content;
	private WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android rejects them.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.activity_content);

		setSupportProgressBarIndeterminateVisibility(true);
		setSupportProgressBarVisibility(true);

		Intent intent = getIntent();
		// Must hold a TCContent, because mediaUrl, title and id are read from it without a check.
		content = (TCContent) intent.getSerializableExtra(EXTRA_CONTENT);
		
		final Activity _this = this;
		webView = (WebView) findViewById(R.id.webView);
		
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView progress runs 0–100 and window progress runs 0–10000. For example, 45
				// becomes 4500, which is 45%.
				_this.setProgress(progress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Load errors appear only as a short toast; the page stays on whatever the WebView
				// shows.
				Toast.makeText(_this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		
		webView.loadUrl(content.mediaUrl);
		
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
        
		// Set in onCreate, so BaseActivity's onPostCreate wraps this title in its styled span.
		setTitle(content.title);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Both progress indicators are turned on again each time the activity returns to the
		// foreground.
		setSupportProgressBarIndeterminateVisibility(true);
		setSupportProgressBarVisibility(true);
	}

	/**
	 * Puts the content under EXTRA_CONTENT, the key onCreate reads back.
	 */
	public static Intent buildIntent(Context context, TCContent content)
	{
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra(EXTRA_CONTENT, content);
		return intent;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_content, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_pin);
		// The label is built from contentLiked each time the menu is prepared, so
		// supportInvalidateOptionsMenu is enough to update it.
		item.setTitle(content.contentLiked  ? "Unpin" : "Pin");
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_pin)
		{
			// Pinned content is unpinned, and unpinned content is pinned. The result is shown on
			// the UI thread through the task continuation; a failed request shows no toast and
			// leaves the label as it was.
			if (content.contentLiked)
			{
				final TaskCallback<Object> callback = new TaskCallback<>();
				RestClient.INSTANCE.getApiService().removeLike(TCUser.get().getObjectId(), content.id,callback);
				
				TaskUtils.continueInThread(callback.getTask(),  
						Task.UI_THREAD_EXECUTOR, 
						new Continuation<Object, Void>() {
							@Override
							public Void then(
									Task<Object> task) throws Exception {
								Log.i(TAG, "result="+task.getResult());
								if (!task.isFaulted())
									Toast.makeText(ChatApp.getInstance(), "Pin removed", Toast.LENGTH_SHORT).show();
								// On success isFaulted is false, so contentLiked becomes false and
								// the rebuilt menu shows "Pin"; on failure it stays true.
								content.contentLiked = task.isFaulted();
								supportInvalidateOptionsMenu();
								
								return null;
							}
				});
				
			}
			else
			{
				final TaskCallback<String[]> callback = new TaskCallback<>();
				RestClient.INSTANCE.getApiService().setLike(TCUser.get().getObjectId(), content.id, callback);
				
				TaskUtils.continueInThread(callback.getTask(),  
						Task.UI_THREAD_EXECUTOR, 
						new Continuation<String[], Void>() {
							@Override
							public Void then(
									Task<String[]> task) throws Exception {
								Log.i(TAG, "result="+task.getResult());
								if (!task.isFaulted())
									Toast.makeText(ChatApp.getInstance(), "Pined", Toast.LENGTH_SHORT).show();
								// On success contentLiked becomes true and the menu shows "Unpin";
								// on failure it stays false.
								content.contentLiked = !task.isFaulted();
								supportInvalidateOptionsMenu();
								
								return null;
							}
				});

			}
		}
		else if (id == android.R.id.home)
		{
			// Up navigation just closes this activity and returns to whichever screen opened it.
			finish();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}


		// Pin and home are reported as handled here; any other item is left to the superclass.
		return true;
	}
}
