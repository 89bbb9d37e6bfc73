/*
 * Drives the main activity and OpenPdf under Robolectric, checking the chapter list, the
 * storage-permission request and the toast on denial, opening a PDF through a chooser, the rate
 * dialog on back, the interstitial after returning from a PDF, and downloads from a local
 * FileHost. Each helper reads the intent it checks with getNextStartedActivity, which removes
 * intents one at a time in the order they were started, so helpers must run in the order the
 * activity starts things. Files are placed and read through stored, at the same paths the app
 * uses.
 */
package com.sollenia.cbsesolutionsclass8maths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.sollenia.cbsesolutionsclass8maths.ads.AdManager;
import com.sollenia.cbsesolutionsclass8maths.model.Chapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import filehost.FileHost;

@RunWith(RobolectricTestRunner.class)
public class CBSESolutionsForClass8MathsTest {

    private static final String PERMISSION_TOAST = "Permission to access external storage is required. Please grant the permission to the app.";
    private static final String IN_PROGRESS = "Downloading Files (In Progress...)";

    /**
     * A fresh folder for each test holds the files the host serves, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder hostFolder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for every test, so each test gets its own controller, and pause
     * and resume in interstitialShowsOnceBackFromPdf act on the activity that start built.
     */
    private final ActivityController<CBSESolutionsForClass8Maths> controller = Robolectric.buildActivity(CBSESolutionsForClass8Maths.class);

    private static void grantStoragePermission() {
        // Granting before setup means the activity finds the permission already held, so no
        // request intent is queued ahead of the ones the tests read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private CBSESolutionsForClass8Maths start(boolean storagePermission) {
        if (storagePermission) {
            grantStoragePermission();
        }
        // setup runs create, start, postCreate, resume and visible in that order.
        return controller.setup().get();
    }

    private static File stored(String subfilePath) {
        // Removing '@' turns "/ch2@/2.3_ver_1.pdf" into root + "/CBSE
        // Solutions/Maths-8/ch2/2.3_ver_1.pdf", the same path OpenPdf builds by splitting, while
        // stored("") gives the main folder itself.
        return new File(Environment.getExternalStorageDirectory() + "/CBSE Solutions/Maths-8" + subfilePath.replace("@", ""));
    }

    private static void write(File file, String text) throws Exception {
        // Files.write does not create missing folders, so mkdirs must run first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Taps "Exercise 2.3" under Chapter 2 and returns what the activity started. */
    private Intent tapExercise23(CBSESolutionsForClass8Maths activity) {
        ExpandableListView list = activity.findViewById(R.id.expListView);
        // Expanding group 2 puts its children into the flat list, so child 2, the third row
        // "Exercise 2.3", has a flat position.
        list.expandGroup(2);
        // With groups 0 and 1 collapsed, the headers take flat positions 0 to 2 and group 2's
        // children start at 3, so child 2 is at flat position 5.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2));
        // A child view built by the adapter is passed as the clicked row, because the list may not
        // have laid out rows of its own, and the activity's listener gets flat position 5.
        list.performItemClick(list.getExpandableListAdapter().getChildView(2, 2, false, null, list), flat, 0);
        // Gives null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks that the storage permission was asked for, and answers as the user would. */
    private static void answerPermissionRequest(CBSESolutionsForClass8Maths activity, int answer) {
        // Robolectric records requestPermissions as a started intent, so the request is read from
        // the same queue as other intents.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        // Returning a result with matching names and one grant code per name goes through the
        // activity's permission-result callback, just as a user's answer would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
    }

    private String button(CBSESolutionsForClass8Maths activity) {
        return ((Button) activity.findViewById(R.id.btnDownload)).getText().toString();
    }

    @Test
    public void startListsChaptersAndAsksForStorage() {
        CBSESolutionsForClass8Maths activity = start(false);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        // A grant gives no toast; the permission toast comes only on denial.
        assertNull(ShadowToast.getTextOfLatestToast());
        ExpandableListView list = activity.findViewById(R.id.expListView);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // 17 groups are checked: the exemplar header and Chapters 1 to 16.
        assertEquals(17, adapter.getGroupCount());
        String[] headers = {"Exemplar Answers", "Chapter 1: Rational Numbers", "Chapter 2: Linear Equations in One Variable"};
        for (int g = 0; g < headers.length; g++) {
            assertEquals(headers[g], ((TextView) adapter.getGroupView(g, false, null, list)).getText().toString());
        }
        assertEquals("Chapter 16: Playing with Numbers", ((TextView) adapter.getGroupView(16, false, null, list)).getText().toString());
        // expandGroup returns true only when the group was collapsed before.
        assertTrue(list.expandGroup(2));
        assertEquals(6, adapter.getChildrenCount(2));
        for (int c = 0; c < 6; c++) {
            assertEquals("Exercise 2." + (c + 1), ((TextView) adapter.getChildView(2, c, false, null, list)).getText().toString());
        }
        assertEquals("Download Files", button(activity));
        assertTrue(activity.findViewById(R.id.btnDownload).isEnabled());
    }

    @Test
    public void tappedExerciseOpensItsPdfInTheViewer() throws Exception {
        // OpenPdf only checks that the file exists and never reads it, so any content will do.
        write(stored("/ch2@/2.3_ver_1.pdf"), "%PDF-1.4");
        Intent openPdf = tapExercise23(start(true));
        assertEquals(OpenPdf.class.getName(), openPdf.getComponent().getClassName());
        // The intent from the tap is passed into a new OpenPdf, which does all its work in
        // onCreate, so setup is enough.
        OpenPdf reader = Robolectric.buildActivity(OpenPdf.class, openPdf).setup().get();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Exercise 2.3", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI keeps "ch2/2.3_ver_1.pdf" under the provider path named "solutions", so that
        // path must map to the Maths-8 folder.
        assertEquals("content://com.sollenia.cbsesolutionsclass8maths.fileprovider/solutions/ch2/2.3_ver_1.pdf", view.getDataString());
        // OpenPdf finishes even after starting the chooser.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void tapWithoutPermissionAsksForItAndOpensNothing() {
        CBSESolutionsForClass8Maths activity = start(false);
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        // Clears the denial toast from the answer above; the tap shows the same text, so only a
        // reset proves that the tap raised it.
        ShadowToast.reset();
        // The tap starts a new permission request instead of OpenPdf.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tapExercise23(activity).getAction());
        assertEquals(PERMISSION_TOAST, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pdfNotDownloadedYetIsNotOpened() {
        // No file was written, so OpenPdf only shows the "not downloaded" toast, and it starts
        // nothing.
        OpenPdf reader = Robolectric.buildActivity(OpenPdf.class, tapExercise23(start(true))).setup().get();
        assertEquals("Exercise 2.3 is not downloaded yet. Please download the files first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reader).getNextStartedActivity());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheToast() {
        answerPermissionRequest(start(false), PackageManager.PERMISSION_DENIED);
        assertEquals(PERMISSION_TOAST, ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog pressBack(CBSESolutionsForClass8Maths activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("RATE US", title.getText().toString());
        return dialog;
    }

    @Test
    public void backAsksToRateThenExitsOrOpensTheStore() {
        CBSESolutionsForClass8Maths activity = start(false);
        pressBack(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button handler runs the click listener only when the main looper delivers
        // its message, so the looper must idle before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first one is already finishing.
        CBSESolutionsForClass8Maths other = Robolectric.buildActivity(CBSESolutionsForClass8Maths.class).setup().get();
        pressBack(other).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(other).getNextStartedActivity();
        assertEquals("market://details?id=com.sollenia.cbsesolutionsclass8maths", market.getDataString());
        assertTrue(other.isFinishing());
    }

    @Test
    public void interstitialShowsOnceBackFromPdf() throws Exception {
        CBSESolutionsForClass8Maths activity = start(true);
        // Pausing the main screen before OpenPdf runs, and resuming it afterwards, plays out the
        // return from the viewer, which is when the waiting interstitial is shown.
        controller.pause();
        Robolectric.buildActivity(OpenPdf.class, tapExercise23(activity)).setup();
        InterstitialAd ad = AdManager.getAd();
        assertTrue(ad.isLoaded());
        controller.resume();
        // In the stub, show() clears loaded, so false here proves that resume showed the ad.
        assertFalse(ad.isLoaded());
        // Once shown, the ad is not handed out again until OpenPdf loads a new one.
        assertNull(AdManager.getAd());
    }

    private void awaitDownload(CBSESolutionsForClass8Maths activity) throws InterruptedException {
        // Polls up to 600 times 50 ms, about 30 seconds, while the button reads "In Progress".
        // Each pass idles the main looper so work posted by the download reaches the UI. A timeout
        // ends the loop without failing; the assertions that follow catch it.
        for (int i = 0; i < 600 && button(activity).equals(IN_PROGRESS); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFetchesEveryMissingFileFromTheHost() throws Exception {
        for (String name : new String[]{"class_8_exemplar_ver_1.pdf", "1.1_ver_1.pdf", "1.1_ver_2.pdf"}) {
            write(new File(hostFolder.getRoot(), name), "served " + name);
        }
        // These are the exercise counts for Chapters 2 to 16, indexed by ch - 2, and they sum to
        // 52. Adding the exemplar and Chapter 1's two rows gives the 55 rows counted at the end.
        int[] exercises = {6, 4, 5, 3, 4, 2, 3, 5, 3, 4, 2, 2, 4, 3, 2};
        for (int ch = 2; ch <= 16; ch++) {
            for (int ex = 1; ex <= exercises[ch - 2]; ex++) {
                write(new File(hostFolder.getRoot(), ch + "." + ex + "_ver_1.pdf"), "served " + ch + "." + ex + "_ver_1.pdf");
            }
        }
        // This file is already stored, so a download must leave its "kept" content in place.
        write(stored("/ch2@/2.1_ver_1.pdf"), "kept");
        CBSESolutionsForClass8Maths activity = start(true);
        FileHost host = new FileHost(hostFolder.getRoot());
        try {
            activity.findViewById(R.id.btnDownload).performClick();
            // The button is changed at once on the click, before the looper runs.
            assertEquals(IN_PROGRESS, button(activity));
            assertFalse(activity.findViewById(R.id.btnDownload).isEnabled());
            awaitDownload(activity);
        } finally {
            host.stop();
        }
        assertEquals("All files downloaded", button(activity));
        assertFalse(activity.findViewById(R.id.btnDownload).isEnabled());
        android.widget.ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expListView)).getExpandableListAdapter();
        int files = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++, files++) {
                String path = ((Chapter) adapter.getChild(g, c)).getFilePath();
                // Chapter 1's second row is stored as 1.2_ver_1.pdf but fetched from the host name
                // 1.1_ver_2.pdf. Every other row is fetched under its own stored file name.
                String expected = path.equals("/ch2@/2.1_ver_1.pdf") ? "kept"
                        : path.equals("/ch1@/1.2_ver_1.pdf") ? "served 1.1_ver_2.pdf"
                        : "served " + path.substring(path.lastIndexOf('/') + 1);
                assertEquals(expected, read(stored(path)));
            }
        }
        assertEquals(55, files);
    }

    @Test
    public void fileCutMidwayIsNotKeptAndIsFetchedAgain() throws Exception {
        File exemplar = stored("/exemplar@/class_8_exemplar_ver_1.pdf");
        write(new File(hostFolder.getRoot(), exemplar.getName()), "served " + exemplar.getName());
        CBSESolutionsForClass8Maths activity = start(true);
        FileHost host = new FileHost(hostFolder.getRoot());
        try {
            // The exemplar's first fetch gets half its bytes and then a dropped connection.
            host.cutOnce(exemplar.getName());
            activity.findViewById(R.id.btnDownload).performClick();
            awaitDownload(activity);
            // The partly written file must be deleted, and the button must return to "Download
            // Files" so the download can be started again.
            assertFalse(exemplar.exists());
            assertEquals("Download Files", button(activity));
            activity.findViewById(R.id.btnDownload).performClick();
            awaitDownload(activity);
        } finally {
            host.stop();
        }
        // The second run fetches the full file.
        assertEquals("served " + exemplar.getName(), read(exemplar));
    }

    @Test
    public void downloadNeedsPermissionAndNetwork() {
        CBSESolutionsForClass8Maths activity = start(false);
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        // Clears the toast from the answer above, so the next check proves that the click raised
        // it.
        ShadowToast.reset();
        activity.findViewById(R.id.btnDownload).performClick();
        assertEquals(PERMISSION_TOAST, ShadowToast.getTextOfLatestToast());
        // The click asks for the permission again, and it is denied again.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);

        grantStoragePermission();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click must stop at the network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnDownload).performClick();
        assertEquals("Please enable Network connection to download files.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The main folder not existing shows that this attempt created nothing on storage.
        assertFalse(stored("").exists());
        assertEquals("Download Files", button(activity));
    }
}
