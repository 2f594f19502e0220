package com.pelteza.lolchat.aws;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.pelteza.lolchat.R;

import java.io.File;

/**
 * Uploads images to the S3 bucket named by the settings and gives their public URLs.
 */
public class AwsImageManager {

	/**
	 * Kept as a field: TransferService only holds a weak reference to the client.
	 */
	private final AmazonS3Client s3;
	private final TransferUtility transferUtility;
	private final String bucket;

	public AwsImageManager(Context context) {
		s3 = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.s3_access_key), context.getString(R.string.s3_secret_key)));
		// setRegion resets the endpoint, so it must come first.
		s3.setRegion(Region.getRegion(Regions.US_EAST_1));
		s3.setEndpoint(context.getString(R.string.s3_endpoint));
		s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		bucket = context.getString(R.string.s3_bucket);
		transferUtility = new TransferUtility(s3, context.getApplicationContext());
	}

	public TransferObserver upload(File file, String key) {
		return transferUtility.upload(bucket, key, file);
	}

	/**
	 * Null when no transfer has this id.
	 */
	public TransferObserver getTransfer(int transferId) {
		return transferUtility.getTransferById(transferId);
	}

	public String getUrl(String key) {
		return s3.getUrl(bucket, key).toString();
	}
}
