package com.pelteza.lolchat.aws;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.util.image.PicassoWrapper;

import java.io.File;

/**
 * Uploads an image for one screen and draws its progress: the mask and progress bar show while
 * the upload runs. The tracker holds the state, so a controller built for a recreated screen
 * picks up the same transfer.
 */
public class TransferController {

	public interface IListener {
		void onUploadComplete(String url, File localFile);
	}

	private final ImageTransferTracker tracker;
	private final ImageView image;
	private final View imageMask;
	private final ProgressBar progressBar;
	private final IListener listener;
	private TransferObserver observer;

	public TransferController(ImageTransferTracker tracker, ImageView image, View imageMask, ProgressBar progressBar, IListener listener) {
		this.tracker = tracker;
		this.image = image;
		this.imageMask = imageMask;
		this.progressBar = progressBar;
		this.listener = listener;
	}

	public void upload(File file, String key) {
		if (observer != null) {
			observer.cleanTransferListener();
		}
		tracker.localFile = file;
		tracker.key = key;
		observer = ChatApp.getInstance().getAwsImageManager().upload(file, key);
		tracker.transferId = observer.getId();
		observe();
		update();
	}

	/**
	 * Draws the tracked transfer; with none, the mask and progress bar are hidden.
	 */
	public void update() {
		if (observer == null && tracker.transferId != -1) {
			observer = ChatApp.getInstance().getAwsImageManager().getTransfer(tracker.transferId);
			if (observer != null) {
				observe();
			}
		}
		if (observer == null) {
			imageMask.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {
			update(observer, imageMask, progressBar);
		}
	}

	private void observe() {
		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (state == TransferState.COMPLETED) {
					String url = ChatApp.getInstance().getAwsImageManager().getUrl(tracker.key);
					// Later loads of the URL show the local file at once.
					PicassoWrapper.with(image.getContext()).remember(url, tracker.localFile);
					listener.onUploadComplete(url, tracker.localFile);
				}
				update(observer, imageMask, progressBar);
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
				update(observer, imageMask, progressBar);
			}

			@Override
			public void onError(int id, Exception ex) {
				update(observer, imageMask, progressBar);
			}
		});
	}

	/**
	 * Mask and progress show while the transfer runs; a failed or cancelled one stays masked
	 * without progress, a completed one shows neither.
	 */
	public static void update(TransferObserver transferObserver, View imageMask, ProgressBar progressBar) {
		TransferState state = transferObserver.getState();
		if (state == TransferState.COMPLETED) {
			imageMask.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
			imageMask.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else {
			imageMask.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			long total = transferObserver.getBytesTotal();
			progressBar.setMax(100);
			progressBar.setProgress(total > 0 ? (int) (transferObserver.getBytesTransferred() * 100 / total) : 0);
		}
	}
}
