/*
 * A base activity binds to a service class chosen by its subclass and talks to it through a pair
 * of Messengers. Incoming messages go first to listeners subscribed per message code, then to
 * download listeners kept per URL or to the subclass handleMessage hook. Lifecycle order matters:
 * onCreate binds, onServiceConnected registers this client, onPause and onResume notify local
 * listeners and the service, and onDestroy unregisters and unbinds. It also runs camera capture
 * and gallery picks through onActivityResult, passing pictures with a non-normal EXIF orientation
 * to BaseResizingTask on a single-thread executor before one OnPictureAvailableListener receives
 * the file.
 */
package org.pelvomex.ticketscanner.activities;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.pelvomex.ticketscanner.Keys;
import org.pelvomex.ticketscanner.model.OnFileDownloadedListener;
import org.pelvomex.ticketscanner.other.BaseResizingTask;
import org.pelvomex.ticketscanner.other.Utils;

public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // typefaceMap exists only after onCreate, so getTypefaceMap returns null if called
        // earlier.
        typefaceMap = new HashMap<String, Typeface>();

        // doBindService calls getServiceClass, so the subclass must be able to return its service
        // class as soon as super.onCreate runs.
        doBindService();

    }

    /**
     * Listeners are kept per message code in the order they subscribed, and this class never
     * removes them. Subscribing the same listener twice means it is called twice for each message.
     */
    public void subscribeForMessages(int what, OnMessageListener listener) {
        if (!messageListenersMap.containsKey(what)) {
            messageListenersMap.put(what, new ArrayList<OnMessageListener>());
        }
        messageListenersMap.get(what).add(listener);
    }


    /**
     * A HashSet, so adding the same listener twice has no effect and the order of notification is
     * not fixed.
     */
    public void addPauseResumeListener(OnPauseResumeListener onPauseListener) {
        pauseResumeListeners.add(onPauseListener);
    }

    public void removePauseResumeListener(OnPauseResumeListener onPauseListener) {
        pauseResumeListeners.remove(onPauseListener);
    }

    @Override
    protected void onPause() {
        // Listeners are told before super.onPause runs, just as onResume tells them before
        // super.onResume.
        for (OnPauseResumeListener listener : pauseResumeListeners) {
            listener.onPause();
        }
        super.onPause();
        // ClientPaused is sent even when not connected; sendMessageToService then drops it.
        sendMessageToService(Keys.ClientPaused, null);

    }

    @Override
    protected void onResume() {
        for (OnPauseResumeListener listener : pauseResumeListeners) {
            listener.onResume();
        }

        super.onResume();
        // The bind from onCreate completes asynchronously, so on the first resume the service may
        // not be connected yet and ClientResumed is not sent.
        if (isConnected()) {
            sendMessageToService(Keys.ClientResumed, null);
        }
    }

    /**
     * Connection is judged only by the service messenger, which onServiceConnected sets and
     * onServiceDisconnected clears. mIsBound only records that bindService was called.
     */
    protected boolean isConnected() {
        return mServiceMessenger != null;
    }


    protected abstract Class<?> getServiceClass();


    public HashMap<String, Typeface> getTypefaceMap() {
        return typefaceMap;
    }

    protected abstract void onModelReady();

    protected abstract ProgressBar getProgressBar();

    protected abstract View getProgressView();

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Anything thrown while unregistering or unbinding is swallowed so that onDestroy
            // always completes.
            doUnbindService();
        } catch (Throwable t) {
        }
    }

    private void doBindService() {
        // Establish a connection with the service.

        bindService(new Intent(this, getServiceClass()), mConnection,
                Context.BIND_AUTO_CREATE);
        // mIsBound is set whatever bindService returns, so doUnbindService will later call
        // unbindService.
        mIsBound = true;
    }

    private void doUnbindService() {
        // Checking mIsBound and clearing it afterwards keeps a second call from unbinding twice.
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mServiceMessenger != null) {
                try {
                    // UnregisterClient goes out before unbindService and carries our messenger,
                    // mirroring RegisterClient sent on connect.
                    Message msg = Message.obtain(null,
                            Keys.UnregisterClient);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private Messenger mServiceMessenger = null;
    boolean mIsBound;

    /**
     * mMessenger creates this handler while the activity's fields are initialised, so it is tied
     * to the Looper of the thread that builds the activity.
     */
    private class IncomingMessageHandler extends Handler { // Handler of incoming messages from the service.
        @Override
        public void handleMessage(Message msg) {
            // Subscribed listeners see every code first, including DownloadFile, ModelReady and
            // DownloadProgress, before the built-in handling below.
            if (messageListenersMap.containsKey(msg.what)) {
                for (OnMessageListener messageListener : messageListenersMap.get(msg.what)) {
                    messageListener.onMessage(msg.what, msg.obj);
                }
            }

            // ModelReady is not exclusive: after onModelReady it still falls through to the chain
            // below and reaches handleMessage.
            if (msg.what == Keys.ModelReady) {
                onModelReady();
            }

            // For DownloadFile, obj is the URL, and success is judged only by whether its local
            // copy exists. Listeners stay registered afterwards, so another DownloadFile for the
            // same URL notifies them again.
            if (msg.what == Keys.DownloadFile) {
                // Here obj is the URL string alone, and the same string is the key into
                // fileDownloadListeners.
                String url = (String) msg.obj;
                String localPath = Utils.convertRemoteUriToLocal(BaseActivity.this, url);
                File f = new File(localPath);
                boolean result = f.exists();
                if (fileDownloadListeners.containsKey(msg.obj)) {
                    for (OnFileDownloadedListener listener : fileDownloadListeners.get(msg.obj)) {
                        if (result) {
                            listener.onFileDownloaded(url);
                        } else {
                            listener.onDownloadFailed(url);
                        }
                    }
                }
            }
            else if (msg.what == Keys.DownloadProgress) {
                // For DownloadProgress, obj is an Object[] of {url, Float progress}.
                String url = (String) ((Object[]) msg.obj)[0];
                Float progress = (Float) ((Object[]) msg.obj)[1];
                if (fileDownloadListeners.containsKey(url)) {
                    for (OnFileDownloadedListener listener : fileDownloadListeners.get(url)) {
                        listener.onDownloadProgress(url, progress);
                    }
                }
            }
            else {
                // Only codes other than DownloadFile and DownloadProgress reach the subclass hook.
                BaseActivity.this.handleMessage(msg.what, msg.obj);
            }
        }

    }


    /**
     * Every outgoing message carries this messenger as replyTo, so the service's replies arrive in
     * IncomingMessageHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler()); // Target we publish for the service to send messages to IncomingMessageHandler.

    /**
     * The connection is the activity itself, so the onServiceConnected and onServiceDisconnected
     * overrides below receive the bind callbacks.
     */
    private ServiceConnection mConnection = this;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.
        mServiceMessenger = new Messenger(service);
        try {
            // RegisterClient carries our messenger as replyTo so the service has somewhere to send
            // replies.
            Message msg = Message.obtain(null,
                    Keys.RegisterClient);
            msg.replyTo = mMessenger;
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            // In this case the service has crashed before we could even do anything with it
        }

    }

    /**
     * After this isConnected is false, and sendMessageToService drops messages until the service
     * connects again.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        mServiceMessenger = null;
    }

    /**
     * data travels as the message's obj. When no service messenger is set the message is built and
     * then dropped without any error.
     */
    public void sendMessageToService(int messageCode, Object data) {
        try {
            Message msg = Message.obtain(null, messageCode, data);
            msg.replyTo = mMessenger;
            if (mServiceMessenger != null) {
                mServiceMessenger.send(msg);
            }

        } catch (RemoteException e) {
            // In this case the service has crashed before we could even do
            // anything with it
        }
    }


    View progressView;
    private ProgressBar progressBar;


    public interface OnLoggedInFacebookListener {
        public void onLoggedInFaceBook(String accessToken);

        void onLoginFacebookFailed();
    }

    /**
     * A static list shared by all instances, filled once with "email" when the class loads.
     */
    protected static final ArrayList<String> facebookPermissions = new ArrayList<String>();

    static {
        facebookPermissions.add("email");
    }

    protected static final ArrayList<String> facebookPermissionsPublish = new ArrayList<String>();

    /**
     * Request codes here and below must all differ, since onActivityResult tells results apart
     * only by them. Those passed to startActivityForResult must fit in 16 bits.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 47884335;
    public static final int REQUEST_LOGIN = 47884336;
    static final int MY_ACTIVITYS_AUTH_REQUEST_CODE = 3425463;

    OnLoggedInFacebookListener loggedInFacebookListener;


    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_OLD_REG_ID = "old_registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID_SENT = "reg_id_sent";

    private HashMap<String, Typeface> typefaceMap;
    private String regid;
    private String accountName;

    private File outpuMediafile;

    /**
     * One core thread, at most one thread and an unbounded queue, so resizing tasks run one at a
     * time in the order they were submitted. The executor is static, so all instances share it.
     */
    private static ThreadPoolExecutor resizingExecutor = new ThreadPoolExecutor(1,
            1, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());


    /**
     * processFile uses these limits to cap the shorter side at 800 and the longer side at 1280.
     */
    private static final int MAX_IMAGE_GREATER_DIMESTION = 1280;
    private static final int MAX_IMAGE_LOWER_DIMESTION = 800;
    /**
     * Holds the single pending picture request, and a new takePicture replaces it.
     */
    OnPictureAvailableListener listener;
    /**
     * showLoading stores a fresh token here and hideLoading clears it.
     */
    Object runnableId;

    interface OnPictureAvailableListener {
        void onPictureUnavailable();

        void onPictureAvailable(File result);

        void onPictureProcessing();
    }

    /**
     * Only URIs with this 51-character prefix are handled, and the URL-decoded remainder is
     * returned. For example, a trailing "a%2Fb.jpg" becomes "a/b.jpg". Every other URI gives null.
     */
    protected String getImageUrlFromUri(Uri uri) {
        if (uri.toString().startsWith("content://com.google.android.apps.photos.content/0/")) {
            try {
                return URLDecoder.decode(uri.toString().substring(51), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    protected String getRealPathFromURI(Uri contentUri) {
        if (contentUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
            return null;
        }
        if (contentUri.toString().startsWith("file://")) {
            return contentUri.toString().substring(7);
        }
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        try {
            // Only the first row is read, and the finally block closes the cursor on every path.
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // Returns null when the provider offers no DATA column.
            if (idx == -1) {
                return null;
            }
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }


    /**
     * The camera is told to write into a new timestamped file. Its result arrives in
     * onActivityResult under TAKE_PICTURE_REQUEST, which passes outpuMediafile to processFile.
     */
    protected void takePicture(OnPictureAvailableListener listener) {
        this.listener = listener;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        outpuMediafile = getOutputMediaFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outpuMediafile));

        startActivityForResult(intent, TAKE_PICTURE_REQUEST);
    }


    /**
     * Create a file Uri for saving an image
     */
    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "myWishBoard");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory is missing and cannot be created.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Files are named IMG_yyyyMMdd_HHmmss.jpg, so two calls within the same second give the
        // same file.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    /**
     * Returns true when both are null or both are equal, and false when exactly one is null. For
     * example, match(null, null) is true and match("a", null) is false.
     */
    static protected boolean match(String original, String actual) {
        return !(original == null && actual != null) && !(original != null && actual == null) && !(original != null && actual != null && !original.equals(actual));
    }

    /**
     * Same rule as the String overload; equals compares the Long values, not their identity.
     */
    static protected boolean match(Long original, Long actual) {
        return !(original == null && actual != null) && !(original != null && actual == null) && !(original != null && actual != null && !original.equals(actual));
    }

    protected View.OnClickListener notImplementedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(BaseActivity.this, "Not implemented", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener getNotImplementedListener() {
        return notImplementedListener;
    }


    /**
     * After inflating the layout, asks the subclass for its progress views again so showLoading
     * and hideLoading act on views of the new layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        progressView = getProgressView();
        progressBar = getProgressBar();
    }

    /**
     * For subclasses that build their content without setContentView(int), this sets the progress
     * views instead.
     */
    public void setContentFinished() {
        progressView = getProgressView();
        progressBar = getProgressBar();
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The auth and account-picker codes are handled here without calling super. Every other
        // code goes to super first and is then checked against the two picture codes.
        if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    public Object doInBackground(Object... args) {
                        return null;
                    }

                }.execute();
            }


        }
        else if (requestCode == REQUEST_ACCOUNT_PICKER) {
            if (resultCode == RESULT_OK) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                new AsyncTask<Object, Object, Object>() {
                    @Override
                    public Object doInBackground(Object... args) {
                        return null;
                    }

                }.execute();
            }
        }
        else {

            // super sees only codes that the two branches above did not handle.
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == SELECT_PICTURE_REQUEST) {
                if (resultCode == RESULT_OK) {

                    // A picked picture is ignored when no listener is waiting.
                    if (listener != null) {
                        try {
                            // Copy the picked picture into a private cache file
                            File tempFile = new File(getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID().toString().replace("-", ""));
                            tempFile.createNewFile();
                            InputStream is = getContentResolver().openInputStream(data.getData());
                            FileOutputStream os = new FileOutputStream(tempFile);
                            byte[] buffer = new byte[1024 * 4];
                            int read;
                            try {
                                // Copies in 4 KB chunks until read returns 0 or -1. The finally
                                // block closes both streams even when a write fails.
                                while ((read = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, read);
                                }
                            } finally {
                                is.close();
                                os.close();
                            }
                            processFile(tempFile);

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy reports onPictureAvailable(null) rather than
                            // onPictureUnavailable, and then drops the listener.
                            listener.onPictureAvailable(null);
                            listener = null;
                        }
                    }


                }
                else {
                    // A cancelled pick tells the listener and clears it so later results do not
                    // reach it.
                    if (listener != null) {
                        listener.onPictureUnavailable();
                        listener = null;
                    }
                }
            }
            else if (requestCode == TAKE_PICTURE_REQUEST) {
                if (resultCode == RESULT_OK) {
                    if (listener != null) {
                        // processFile reports to the listener, and the field is cleared so the
                        // next capture gets a new file.
                        processFile(outpuMediafile);
                        outpuMediafile = null;
                    }
                }
                else {
                    if (listener != null) {
                        listener.onPictureUnavailable();
                        listener = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation, which falls back to normal on IOException, and the image bounds
     * without decoding any pixels. Normal or undefined orientations pass the file through
     * untouched. Otherwise it computes target dimensions and runs BaseResizingTask, which deletes
     * the source file when it finishes.
     */
    private void processFile(final File file) {


        int orientation;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e) {
            e.printStackTrace();
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }


        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int greaterDimention = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
        int lowerDimention = options.outHeight < options.outWidth ? options.outHeight : options.outWidth;

        // Pictures without a rotation or flip are handed over as they are
        if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
            listener.onPictureAvailable(file);
        }
        else {
            // For a 3000x4000 picture the shorter side 3000 is over 800, so coef is about 0.2667
            // and the compound assignments truncate the result to 800x1066. The step below does
            // nothing here because 1066 is within 1280.
            if (lowerDimention > MAX_IMAGE_LOWER_DIMESTION) {
                float coef = MAX_IMAGE_LOWER_DIMESTION;
                coef /= lowerDimention;
                options.outHeight *= coef;
                options.outWidth *= coef;
            }

            int outSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
            // This step matters for narrow images: 800x2000 is left alone above, then coef 0.64
            // gives 512x1280.
            if (outSize > MAX_IMAGE_GREATER_DIMESTION) {
                float coef = MAX_IMAGE_GREATER_DIMESTION;
                coef /= outSize;
                options.outHeight *= coef;
                options.outWidth *= coef;
            }


            // The listener is told that work has started before the asynchronous task runs.
            listener.onPictureProcessing();
            // The target name is the cache directory plus the original name plus "_.jpg".
            final String newFile = getCacheDir().getAbsolutePath() + File.separator + file.getName() + "_" + ".jpg";
            // The task's arguments are the source path, the target path, the width and then the
            // height. Its result is read as a Boolean.
            new BaseResizingTask() {
                @Override
                protected void onPostExecute(Object result) {
                    // The source file is deleted whether or not the resize succeeded. That source
                    // is either the camera's file in the public pictures directory or the cache
                    // copy of a gallery pick.
                    file.delete();
                    if ((Boolean) result) {
                        BaseActivity.this.listener.onPictureAvailable(new File(newFile));
                    } else {
                        BaseActivity.this.listener.onPictureUnavailable();
                    }
                }
            }.executeOnExecutor(resizingExecutor, file.getAbsolutePath(), newFile, options.outWidth,  options.outHeight);
        }
    }

    /**
     * Receives every message code except DownloadFile and DownloadProgress, ModelReady included.
     */
    protected abstract void handleMessage(int what, Object o);

    private HashSet<OnPauseResumeListener> pauseResumeListeners = new HashSet<OnPauseResumeListener>();
    private HashMap<Integer, ArrayList<OnMessageListener>> messageListenersMap = new HashMap<Integer, ArrayList<OnMessageListener>>();
    /**
     * Camera and gallery request codes. onActivityResult tells results apart only by code, so
     * these must differ from the other request codes.
     */
    private final int TAKE_PICTURE_REQUEST = 1726;
    private final int SELECT_PICTURE_REQUEST = 1725;


    Runnable runnable;
    protected View emptyListView;

    /**
     * Listeners are kept per key without duplicates and never removed. DownloadFile is sent on
     * every call, even while a download for the same key is pending.
     */
    public void downloadFile(String url, Boolean resize, OnFileDownloadedListener listener) {
        if (fileDownloadListeners.containsKey(url)) {
            ArrayList<OnFileDownloadedListener> listenerList = fileDownloadListeners.get(url);
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
        else {
            ArrayList<OnFileDownloadedListener> listenerList = new ArrayList<OnFileDownloadedListener>();
            listenerList.add(listener);
            fileDownloadListeners.put(url, listenerList);
        }
        // The request's obj is {url, resize}. Replies under DownloadFile carry the URL alone and
        // are matched against this map's keys.
        sendMessageToService(Keys.DownloadFile, new Object[]{url, resize});

    }

    /**
     * Keyed by URL and read by IncomingMessageHandler. Lists here only ever grow.
     */
    HashMap<String, ArrayList<OnFileDownloadedListener>> fileDownloadListeners = new HashMap<String, ArrayList<OnFileDownloadedListener>>();

    /**
     * Compares the class name of the top activity in the most recent task with this class's name,
     * so another instance of the same class on top also counts. If no task is returned the result
     * is false.
     */
    protected boolean isCurrentActivityTop() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            String activityName = taskInfo.get(0).topActivity.getClassName();
            return activityName.equals(this.getClass().getName());
        }
        else {
            return false;
        }

    }

    /**
     * progressView must already be set through setContentView or setContentFinished.
     */
    protected boolean isLoading() {
        return this.progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows both views and replaces runnableId with a new token, which hideLoading clears.
     */
    protected void showLoading() {


        this.progressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        final Object id = runnableId = new Object();
        progressView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 7000);
    }

    /**
     * INVISIBLE hides the views but keeps their space in the layout.
     */
    protected void hideLoading() {
        runnableId = null;
        this.progressView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

}
