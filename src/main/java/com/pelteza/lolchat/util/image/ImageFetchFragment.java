/*
 * Lets the user pick a gallery image or take a camera photo, then scales it to an avatar-sized
 * JPEG and hands it back through a callback. requestImage shows a two-item dialog and starts the
 * chosen activity through the connected starter, using a request code offset by requestCodeStart.
 * The host must forward its activity results to onActivityResult, which decodes and rewrites the
 * image on a background thread and delivers the ImageResult on the UI thread. The starter, context
 * and callback are transient and are not serialized, so connect must be called before use; the
 * photo path and code offset are kept.
 */
package com.pelteza.lolchat.util.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.google.common.io.Closer;
import com.pelteza.lolchat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetchFragment implements Serializable {

    private static final long serialVersionUID = -6080023877478175363L;

    private static final String TAG = ImageFetchFragment.class.getSimpleName();
    private static final int REQ_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Single-thread executor shared by every instance, so scaling jobs run one at a time in
     * submission order.
     */
    protected static final ExecutorService IMAGE_SCALE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Target width and height passed to the decoder when reading the chosen image.
     */
    public static final int AVATAR_IMAGE_SIZE = 250;
    private transient IActivityStarter activityStarter;
    private transient ICallback callback;
    private transient Context context;
    /**
     * Path of the file handed to the camera; it is serialized so it survives until the result
     * arrives, and it is the fallback source when the result carries no URI.
     */
    private String currentPhotoPath;
    /**
     * Offset added to the local request codes 1 and 2; with 100 the codes sent are 101 and 102.
     */
    private int requestCodeStart;

    @Override
    public String toString() {
        return "ImageFetchFragment{" +
                "currentPhotoPath='" + currentPhotoPath + '\'' +
                ", requestCodeStart=" + requestCodeStart +
                '}';
    }

    /**
     * Must be called, again after deserialization, before requestImage or onActivityResult, since
     * both use the context and requestImage uses the starter.
     */
    public void connect(IActivityStarter activityStarter, Context context, ICallback callback) {
        this.activityStarter = activityStarter;
        this.context = context;
        this.callback = callback;
    }

    public ImageFetchFragment(int requestCodeStart) {
        this.requestCodeStart = requestCodeStart;
    }

    public static class ImageResult {

        public final File file;

        public final int width;

        public final int height;

        public ImageResult(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "ImageResult{" +
                    "file=" + file +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }



    public interface ICallback {
        void onImage(ImageResult imageResult);
    }

    /**
     * Leaves requestCodeStart at 0, so the codes sent are plain 1 and 2.
     */
    public ImageFetchFragment() {

    }

    /**
     * Makes a new empty file named like JPEG_<timestamp>_<random>.jpg; createTempFile adds the
     * random part, so two calls in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File chatAppPictureDir = ensureChatAppPicturesDir();
        return File.createTempFile(imageFileName, ".jpg", chatAppPictureDir);
    }

    /**
     * Subfolder named after the package under the shared Pictures directory; if it cannot be made,
     * createTempFile later throws IOException.
     */
    private File ensureChatAppPicturesDir() {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File chatAppPictureDir = new File(storageDir, context.getPackageName());
        if (!chatAppPictureDir.exists()) {
            chatAppPictureDir.mkdirs();
        }
        return chatAppPictureDir;
    }

    /**
     * Item 0 starts a content picker for any image type; item 1 starts the camera writing into a
     * new file. If no camera app can handle the intent, tapping item 1 does nothing.
     */
    public void requestImage() {
        new AlertDialog.Builder( context ).setItems(new CharSequence[] {
                context.getString(R.string.pick_photo),
                context.getString(R.string.take_photo)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    activityStarter.startActivityForResult(intent,  requestCodeStart + REQ_PICK_IMAGE);
                } else if (which == 1) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            // Stored before launch because the camera result may come back without
                            // a data URI.
                            currentPhotoPath = photoFile.getAbsolutePath();
                        } catch (IOException ex) {
                            // Error occurred while creating the File: the camera is not started
                            // and the user is told.
                            Log.e(TAG, "", ex);
                            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            activityStarter.startActivityForResult(takePictureIntent, requestCodeStart + REQUEST_TAKE_PHOTO);
                        }
                    }
                }
            }
        }).show();

    }


    /**
     * Returns false only when the code, minus the offset, is neither 1 nor 2, so the caller can
     * pass it on. Otherwise it returns true, including for cancelled results and paths that cannot
     * be resolved, which end silently.
     */
    public boolean onActivityResult(int requestCodeOriginal, int resultCode, final Intent data) {
        // For example, offset 100 and original code 102 give 2, the camera case.
        final int requestCode = requestCodeOriginal - requestCodeStart;
        Log.i(TAG, "onActivityResult, requestCodeOriginal=" + requestCodeOriginal + ", requestCode=" + requestCode + ", data=" + data + ", currentPhotoPath=" + currentPhotoPath);
        if (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQ_PICK_IMAGE  ) {
            // other fragment must do processing
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            return true;
        }

        final String imagePath;
        // A picked image arrives as a URI that is resolved to a file path; a result with no URI
        // falls back to the stored photo path.
        if (data != null && data.getData() != null) {
            imagePath = ImageUtils.getPathFromURI(context, data.getData());
        } else {
            imagePath = currentPhotoPath;
        }
        // A null or empty path, such as a URI the media store cannot map, ends handling with
        // nothing delivered.
        if (TextUtils.isEmpty(imagePath)) {
            return true;
        }

        // A null return from a read or write failure still counts as success, so the callback can
        // receive null. A thrown exception fails the task instead, and the callback is skipped.
        Task.call(new Callable<ImageResult>() {
            @Override
            public ImageResult call() throws Exception {
                // Decode the image scaled down to the avatar size
                final Bitmap image;
                try {
                    FileInputStream inputStream = new FileInputStream(imagePath);
                    try {
                        image = new StreamBitmapDecoder(context).decode(inputStream, AVATAR_IMAGE_SIZE, AVATAR_IMAGE_SIZE).get();
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "", e );
                    return null;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                Log.i(TAG, "onActivityResult, image decoded, width=" + width + ", height=" + height);

                // Now write scaled image to file
                final File outFile;
                // An IOException here is not caught, so the task fails and no callback is made.
                outFile = createImageFile();
                Log.i(TAG, "outFile=" + outFile);
                // Closer closes the output stream even if compress throws; a failure while closing
                // is only logged, and the result is still returned.
                Closer closer = Closer.create();
                try {
                    // Writes the scaled bitmap as a quality-90 JPEG into the new file.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, closer.register( new FileOutputStream(outFile) ));
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "", e );
                    return null;
                } finally {
                    try {
                        closer.close();
                    } catch (IOException e) {
                        Log.e(TAG, "", e );
                    }
                }
                // The full-size camera photo is deleted once its scaled copy exists; a picked
                // gallery image is left in place.
                if (requestCode == REQUEST_TAKE_PHOTO) {
                    Log.i(TAG, "deleting taken photo " + currentPhotoPath);
                    new File(currentPhotoPath).delete();
                }
                return new ImageResult( outFile, width, height );
            }
        }, IMAGE_SCALE_EXECUTOR).onSuccess(new Continuation<ImageResult, Void>() {
            @Override
            public Void then(Task<ImageResult> task) throws Exception {
                // Runs on the UI thread and skips delivery when no callback is connected.
                if (callback != null) {
                    callback.onImage(task.getResult());
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // Returned before the background work finishes.
        return true;
    }


}
