/*
 * Drives the file download and picture handling of a running StatisticsActivity against the server
 * that AppDriver starts. The listeners built here write what they see into events as short
 * strings, or collect files in a list, and each test asserts on these. The download test checks
 * that two listeners on one URL both hear of the result, that the file lands where
 * Utils.convertRemoteUriToLocal says, and that a bad code reports failure. The picture test covers
 * a camera capture, a cancelled capture and a picked picture that needs rotating.
 */
package org.pelvomex.ticketscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvomex.ticketscanner.AppDriver;
import org.pelvomex.ticketscanner.model.OnFileDownloadedListener;
import org.pelvomex.ticketscanner.other.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public final AppDriver driver = new AppDriver(100);
    private StatisticsActivity activity;
    /**
     * Shared by every listener in a test, in the order the callbacks ran.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = driver.start(StatisticsActivity.class);
    }

    /**
     * The device's media provider, which turns the camera's file:// target into a content Uri for
     * apps that target an SDK before 30; here the target stays a file.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call with the arg path as a file Uri under EXTRA_STREAM. The other
         * operations return null, 0 or true and do nothing.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private OnFileDownloadedListener downloadListener(final String name) {
        return new OnFileDownloadedListener() {
            @Override
            public void onFileDownloaded(String url) {
                // Entries read "<name> downloaded", "<name> <progress>" and "<name> failed";
                // progress prints as a Float, so full progress shows as "100.0".
                events.add(name + " downloaded");
            }

            @Override
            public void onDownloadProgress(String url, Float progress) {
                events.add(name + " " + progress);
            }

            @Override
            public void onDownloadFailed(String url) {
                events.add(name + " failed");
            }
        };
    }

    @Test
    public void serviceFileDownloadReachesEveryListener() throws Exception {
        // Code 1111 is the login code AppDriver also uses, so this request is expected to succeed.
        String url = driver.url + "/api/v1/token/?code=1111";
        activity.downloadFile(url, false, downloadListener("first"));
        // The second request for the same URL is made right after the first, and both listeners
        // must still hear that it finished.
        activity.downloadFile(url, false, downloadListener("second"));
        AppDriver.waitFor("download", () -> events.contains("first downloaded") && events.contains("second downloaded"));
        assertTrue(events.contains("first 100.0"));
        File file = new File(Utils.convertRemoteUriToLocal(activity, url));
        // The saved file must contain a known piece of the server's reply.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("Главный вход"));

        // Code 0 is expected to fail, and that failure must reach the listener.
        activity.downloadFile(driver.url + "/api/v1/token/?code=0", false, downloadListener("third"));
        AppDriver.waitFor("failure", () -> events.contains("third failed"));
    }

    /**
     * Writes a blank JPEG at quality 90, then sets the EXIF orientation, passed as text because
     * setAttribute takes strings.
     */
    private static void writePicture(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
    }

    /**
     * Files go to results; the unavailable and processing callbacks go into events.
     */
    private BaseActivity.OnPictureAvailableListener pictureListener(final List<File> results) {
        return new BaseActivity.OnPictureAvailableListener() {
            @Override
            public void onPictureUnavailable() {
                events.add("unavailable");
            }

            @Override
            public void onPictureAvailable(File result) {
                results.add(result);
            }

            @Override
            public void onPictureProcessing() {
                events.add("processing");
            }
        };
    }

    @Test
    public void takenPicturesAreHandedOverOrRotatedIntoTheCache() throws Exception {
        // Registered under MediaStore.AUTHORITY so the capture flow's provider call gets a file
        // Uri back.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        List<File> results = new ArrayList<>();
        activity.takePicture(pictureListener(results));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Plays the camera app's part: writes a 40x20 upright picture to the path the capture
        // intent asked for.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(shot, 40, 20, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // An upright picture comes back as the very file the camera wrote, not as a copy.
        assertEquals(shot, results.get(0));

        activity.takePicture(pictureListener(results));
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // Only "unavailable" is recorded, which also shows that the first capture raised no
        // "processing".
        assertEquals("[unavailable]", events.toString());

        // a picked picture turned on its side is rotated into the cache
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writePicture(picked, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // Set directly, since no picker activity is started for this result.
        activity.listener = pictureListener(results);
        Uri pickedUri = Uri.parse("content://gallery/pictures/1");
        // Records close so the test can check that the picked stream is closed after use.
        shadowOf(activity.getContentResolver()).registerInputStream(pickedUri, new FileInputStream(picked) {
            @Override
            public void close() throws IOException {
                events.add("closed");
                super.close();
            }
        });
        activity.onActivityResult(1725, Activity.RESULT_OK, new Intent().setData(pickedUri));
        // The result arrives later, so the test waits for the second file.
        AppDriver.waitFor("resized", () -> results.size() == 2);
        assertTrue(events.contains("closed"));
        assertTrue(events.contains("processing"));
        File rotated = results.get(1);
        // The rotated copy lives in the cache directory, and its name ends in "_.jpg".
        assertTrue(rotated.getParentFile().equals(activity.getCacheDir()) && rotated.getName().endsWith("_.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(rotated.getAbsolutePath(), options);
        // A 90-degree turn swaps the sides: 40x20 becomes 20 wide and 40 high.
        assertEquals(20, options.outWidth);
        assertEquals(40, options.outHeight);
        // the private copy of the picked picture is gone once resized
        assertFalse(new File(activity.getCacheDir(), rotated.getName().replace("_.jpg", "")).exists());
    }
}
