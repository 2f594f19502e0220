/*
 * Profile editing screen whose layout each subclass supplies, backed by a serializable Data model
 * that is seeded from the current TCUser. Text fields and the model stay in step through
 * modelToView and a text watcher that calls viewToModel. Tapping the image starts an
 * ImageFetchFragment request; the picked file arrives in onImage and is uploaded through a
 * TransferController that shares the model's transfer tracker. The availability button checks that
 * the alias is free, saves the names to the user, then saves the user to Firebase, and finally
 * notifies a parent IListener.
 */
package com.pelteza.lolchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.pelteza.lolchat.aws.ImageTransferTracker;
import com.pelteza.lolchat.aws.TransferController;
import com.pelteza.lolchat.model.TCException;
import com.pelteza.lolchat.model.TCUser;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.BaseModelFragment;
import com.pelteza.lolchat.util.Utils;
import com.pelteza.lolchat.util.analytics.AnalyticsOnClickListener;
import com.pelteza.lolchat.util.image.IActivityStarter;
import com.pelteza.lolchat.util.image.ImageFetchFragment;
import com.pelteza.lolchat.util.image.PicassoWrapper;
import com.parse.ParseUser;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public abstract class BaseEditProfileFragment extends BaseModelFragment<BaseEditProfileFragment.Data> implements TransferController.IListener, ImageFetchFragment.ICallback, IActivityStarter{

	private final static String TAG = BaseEditProfileFragment.class.getSimpleName();

	public static final String STATE_IMAGE_FETCHER = "STATE_IMAGE_FETCHER";
	
	EditText firstName;
	EditText lastName;
	EditText alias;
	ImageView image;
	View imageMask;
	ProgressBar progressBar;
	
	
	Button checkAvailability;
	
	private TransferController transferController;
	/**
	 * Kept in saved state under STATE_IMAGE_FETCHER so that an image request survives recreation
	 * of the fragment.
	 */
	private ImageFetchFragment imageFetchFragment;
	
	public interface IListener{
		void onProfileSaved();
	}
	
	protected abstract int getLayoutResId();
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable final Bundle savedInstanceState) {
		// Every view id looked up below must exist in the subclass layout, because each result is
		// cast and used without a null check.
		View root = inflater.inflate(getLayoutResId(), container, false);
		
		Log.i(TAG, "onCreateView, savedInstanceState="+savedInstanceState);
		
		checkAvailability = (Button) root.findViewById(R.id.checkAvailability);
		firstName = (EditText) root.findViewById(R.id.firstName);
		lastName = (EditText) root.findViewById(R.id.lastName);
		alias = (EditText) root.findViewById(R.id.alias);
		image = (ImageView) root.findViewById(R.id.image);
		imageMask = root.findViewById(R.id.imageMask);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		
		// Built before modelToView runs, since modelToView calls transferController.update().
		transferController = new TransferController(getModel().transferTracker, image, imageMask, progressBar, this);
		
		modelToView();

		TextWatcher syncModelTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//nothing todo
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//nothing todo
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				viewToModel();
			}
		};
		
		// Watchers are attached only after modelToView has filled the fields. Attached earlier,
		// setting firstName would run viewToModel while lastName and alias were still empty, and
		// their model values would be overwritten with blanks.
		firstName.addTextChangedListener(syncModelTextWatcher);
		lastName.addTextChangedListener(syncModelTextWatcher);
		alias.addTextChangedListener(syncModelTextWatcher);
		
		
		// With saved state present, the fetcher stored by onSaveInstanceState is reused; otherwise
		// the first function yields null and a new fetcher is built.
		imageFetchFragment = Utils.getFirst(new Function<Void, ImageFetchFragment>() {
			@Override
			public ImageFetchFragment apply(Void input) {
				return savedInstanceState == null ? null : (ImageFetchFragment) savedInstanceState.getSerializable(STATE_IMAGE_FETCHER);
			}
		},
		new Function<Void, ImageFetchFragment>() {

			@Override
			public ImageFetchFragment apply(Void input) {
				return new ImageFetchFragment(100);
			}
		});
		
		
		// This fragment takes part in three roles here: as the host, as the ICallback that
		// receives onImage, and as the IActivityStarter.
		imageFetchFragment.connect(this, getActivity(), this);
		
		final Activity activity = getActivity();
		checkAvailability.setOnClickListener(new AnalyticsOnClickListener("profile_check_availability") {
			@Override
			public void onClickInternal(View v) {
				final Data model = getModel();
				
				// The alias is checked before the first name; the last name may be empty.
				if(TextUtils.isEmpty(model.alias)){
					Toast.makeText(activity, R.string.username_cannot_empty, Toast.LENGTH_SHORT).show();
				}
				else if(TextUtils.isEmpty(model.firstname)){
					Toast.makeText(activity, R.string.firstname_cannot_empty, Toast.LENGTH_SHORT).show();
				}
				else{
					// An indeterminate dialog that cannot be cancelled, so it stays up until the
					// final continuation dismisses it.
					final ProgressDialog dlg = ProgressDialog.show(activity, null, activity.getString(R.string.checking), true, false);
					
					// Each onSuccessTask step runs only if the step before it succeeded. An error
					// skips straight to the continueWith below.
					TCUser.getQuery().whereEqualTo("alias", model.alias).findInBackground().onSuccessTask(new Continuation<List<ParseUser>, Task<Void>>() {

						@Override
						public Task<Void> then(Task<List<ParseUser>> task)
								throws Exception {
							List<ParseUser> result = task.getResult();
							// The alias is free if no user has it, or if the first match is the
							// current user keeping their own alias.
							if(result.isEmpty() || TextUtils.equals(result.get(0).getObjectId(), TCUser.get().getObjectId())){
								return Task.forResult(null);
							}
							else{
								return Task.forError(new TCException(TCException.ErrorType.UsernameConflict));
							}
						}
					}).onSuccessTask(new Continuation<Void, Task<Void>>() {
						@Override
						public Task<Void> then(Task<Void> task)
								throws Exception {
							TCUser tcUser = TCUser.get();
							tcUser.set_firstName(model.firstname);
							tcUser.set_lastName(model.lastname);
							tcUser.set_alias(model.alias);
							// A successful save also marks onboarding as completed.
							tcUser.set_onboardingStatus(TCUser.TCOnboardingStatusCompleted);
							
							return tcUser.saveInBackground();
						}
					}).onSuccessTask(new Continuation<Void, Task<Void>>() {

						@Override
						public Task<Void> then(Task<Void> task) throws Exception {
							// Runs after the Parse save, so Firebase receives the fields just
							// written.
							return FirebaseChatService.INSTANCE.saveUserToFirebase(TCUser.get().toFirebaseUser()).cast();
						}
					}).continueWith(new Continuation<Void, Void>() {
						
						@Override
						public Void then(Task<Void> task) throws Exception {
							// Dismissed before any branch, so the dialog closes on success,
							// failure and cancellation alike.
							dlg.dismiss();
							
							if(!task.isCancelled()){
								if(task.isFaulted()){
									String message;
									Exception exception = task.getError();
									// A TCException shows the conflict text; any other error shows
									// its own message.
									if(exception instanceof TCException){
										message = activity.getString(R.string.username_conflict_message);
									}
									else{
										message = exception.getMessage();
									}
									
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
								else{
									// A success is reported to the parent that implements
									// IListener; without one, only a warning is logged.
									IListener listener = Utils.getFragmentParentAs(BaseEditProfileFragment.this, IListener.class);
									if(listener == null){
										Log.w(TAG, "cannot find a valid listener");
									}
									else{
										listener.onProfileSaved();
									}
								}
							}
							
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
				}
			}
		});
		
		image.setOnClickListener(new AnalyticsOnClickListener("profile_image_click") {
			
			@Override
			public void onClickInternal(View v) {
				imageFetchFragment.requestImage();
			}
		});
		
		return root;
	}
	 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the fetcher so that the restore branch in onCreateView can pick it up again.
		outState.putSerializable(STATE_IMAGE_FETCHER, imageFetchFragment);
		Log.i(TAG, "onSaveInstanceState, outState="+outState);
	}
	
	private void modelToView(){
		final Data data = getModel();
		
		firstName.setText(data.firstname);
		lastName.setText(data.lastname);
		alias.setText(data.alias);
		
		transferController.update();
		
		// A file picked in this session wins over the profile image stored on the server.
		if(data.transferTracker.localFile != null){
			Glide.with(this)
			.load(data.transferTracker.localFile)
			.placeholder(R.drawable.ic_chat_newgrouppic)
			.dontAnimate()
			.into(image);
		}
		else{
			//no local file, so show the profile image already uploaded to the server, if any
			FragmentActivity activity = getActivity();
			Resources resources = activity.getResources();
			PicassoWrapper.with(activity).setImage(TCUser.get().getProfileURL(), resources.getDrawable(R.drawable.ic_chat_newgrouppic), image);
		}
	}
	
	private void viewToModel(){
		final Data data = getModel();
		// All three fields are copied on every edit, whichever field changed.
		data.firstname = firstName.getText().toString();
		data.lastname = lastName.getText().toString();
		data.alias = alias.getText().toString();
	}

	@Override
	protected Data makeDefaultModel() {
		// Used when no model exists yet, so the fields start from the user's saved values and the
		// tracker starts with no transfer.
		Data data = new Data();
		TCUser tcUser = TCUser.get();
		
		data.firstname = tcUser.get_firstName();
		data.lastname = tcUser.get_lastName();
		data.alias = tcUser.get_alias();
		data.transferTracker = new ImageTransferTracker();
		
		return data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the fetcher receives the results of the activities it started.
		imageFetchFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Serializable so that it can be kept across recreation together with its transfer tracker.
	 */
	public static class Data implements Serializable{

		private static final long serialVersionUID = 1573944252984740104L;
		String firstname;
		String lastname;
		String alias;
		ImageTransferTracker transferTracker;
		
	}

	@Override
	public void onUploadComplete(String url, File localFile) {
	}

	@Override
	public void onImage(ImageFetchFragment.ImageResult result) {
		Log.i(TAG , "onImage, result="+result);
		
		final File resizedFile = result.file;
		
		// The picked file is shown at once, before the upload finishes.
		Glide.with(this).load(resizedFile).into(image);
		
		String key = TCUser.get().getProfileImageKey();
		// The mask and progress bar are shown before the upload starts, so progress reported by
		// the controller is visible.
		imageMask.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		transferController.upload(resizedFile, key);
	}
}
