/*
 * Application object that every screen reaches through getInstance for shared managers, the
 * analytics client and cached fonts. onCreate sets up crash reporting, Twitter and Digits through
 * Fabric, then Parse with a local datastore, Facebook login, Firebase authentication and Adjust.
 * It then builds the app's managers, so each getter returns null until onCreate has run. Typefaces
 * are cached per asset path behind soft references, so they are shared while memory allows and
 * reloaded after they are cleared.
 */
package com.pelteza.lolchat;

import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.firebase.client.Firebase;
import com.pelteza.lolchat.aws.AwsImageManager;
import com.pelteza.lolchat.model.AppModel;
import com.pelteza.lolchat.model.PendingMessageManager;
import com.pelteza.lolchat.model.StockEmojiManager;
import com.pelteza.lolchat.model.StockSoundManager;
import com.pelteza.lolchat.model.TCFriendRequest;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.mood.StockEmojiDrawableManager;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseInstallation;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ChatApp extends MultiDexApplication
{

	/**
	 * Set at the start of onCreate and never cleared.
	 */
	private static ChatApp s_instance;
	private AppModel model;
	private StockSoundManager stockSoundManager;
	private AwsImageManager awsImageManager;
	private PendingMessageManager pendingMessageManager;
	private StockEmojiManager stockEmojiManager;
	private StockEmojiDrawableManager stockEmojiDrawableManager;
	private OoyalaCredentials ooyalaCredentials;
	
	/**
	 * Maps an asset path to a soft reference, so the garbage collector may drop fonts that nothing
	 * else holds.
	 */
	private final HashMap<String,SoftReference<Typeface>> fontCache = new HashMap<>(); 
	
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    

	public static ChatApp getInstance()
	{
		return s_instance;
	}
	
	@Override
	public void onCreate()
	{
		// Assigned before anything else runs, so code reached from the setup calls below can
		// already use getInstance.
		s_instance = this;
		 
        super.onCreate();

        TwitterAuthConfig authConfig =  new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new TwitterCore(authConfig), new Digits(), new Crashlytics());
        

		// Parse subclasses must be registered before Parse.initialize.
		ParseObject.registerSubclass(TCUser.class);
		ParseObject.registerSubclass(TCFriendRequest.class);
		
        // Enable Local Datastore; the server address is the parse_server_url setting.
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId("YOUR_PARSE_APPLICATION_ID").clientKey("YOUR_PARSE_CLIENT_KEY").server(getString(R.string.parse_server_url)).enableLocalDataStore().build());
		
		// subscribe Android device to receive push notifications
		ParseInstallation.getCurrentInstallation().saveInBackground();
		
		ParseFacebookUtils.initialize(this);
		
		// The Android context is given to Firebase before authenticate is called.
		Firebase.setAndroidContext(this);
		FirebaseChatService.INSTANCE.authenticate();
		
		
		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		
		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		Adjust.onCreate(config);
		
		// Built after every SDK setup call above has been made.
		model = new AppModel(this);
		stockSoundManager = new StockSoundManager(this);
		stockEmojiDrawableManager = new StockEmojiDrawableManager(this);
		stockEmojiManager = new StockEmojiManager(this);
		awsImageManager = new AwsImageManager(this);
		pendingMessageManager = new PendingMessageManager();
		ooyalaCredentials = new OoyalaCredentials(this);
		
	}
	
	public AppModel getModel() {
		return model;
	}
	
	public StockSoundManager getStockSoundManager() {
		return stockSoundManager;
	}
	
	public AwsImageManager getAwsImageManager() {
		return awsImageManager;
	}
	
	public PendingMessageManager getPendingMessageManager() {
		return pendingMessageManager;
	}
	
	public StockEmojiManager getStockEmojiManager() {
		return stockEmojiManager;
	}
	
	public StockEmojiDrawableManager getStockEmojiDrawableManager() {
		return stockEmojiDrawableManager;
	}
	
	public MixpanelAPI getMixPanel(){
		return MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
	}
	

	public OoyalaCredentials getOoyalaCredentials() {
		return ooyalaCredentials;
	}
	
	/**
	 * The lookup runs under the cache lock, so two threads asking for one path together create the
	 * font only once. For example, the first call for "fonts/a.ttf" misses, loads the asset and
	 * caches it; later calls return that same Typeface until the reference is cleared, and then
	 * the next call loads it again.
	 */
	public Typeface getTypeface(String path){
		synchronized (fontCache) {
			SoftReference<Typeface> typefaceRef = fontCache.get(path);
			Typeface typeface;
			
			if(typefaceRef == null || typefaceRef.get() == null){
				typeface = Typeface.createFromAsset(getAssets(), path);
				fontCache.put(path, new SoftReference<Typeface>(typeface));
			}
			else{
				typeface = typefaceRef.get();
			}
			
			return typeface;
		}
	}
}
