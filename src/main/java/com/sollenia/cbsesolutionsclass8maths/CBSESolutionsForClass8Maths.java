/*
 * Shows the chapter-wise solution PDFs in an expandable list, downloads them into a folder on
 * external storage, and opens a chosen file in the OpenPdf activity. prepareListData fills a
 * header list and a map keyed by header text; the adapter reads both, and a child click looks up
 * the Chapter by group and child position and passes its path and display name on. The Download
 * button starts DownloadFilesJob, which writes the files on a background thread and sets
 * asyncTaskStatus; downloadButtonView reads that status together with what is on disk to set the
 * button's text and enabled state. Storage permission is requested at creation and checked again
 * before opening or downloading, and Back shows a rate-or-exit dialog.
 */
package com.sollenia.cbsesolutionsclass8maths;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sollenia.cbsesolutionsclass8maths.ads.AdManager;
import com.sollenia.cbsesolutionsclass8maths.model.Chapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener, so onClick must branch on the view id of whichever view
 * was clicked.
 */
public class CBSESolutionsForClass8Maths extends AppCompatActivity implements View.OnClickListener {

    // Declare Variables
    private ExpandableListAdapter listAdapter;
    /**
     * Keyed by the header text rather than by position, so every header must be unique; a repeated
     * header would make the later put replace the earlier chapter list.
     */
    private HashMap<String, List<Chapter>> listDataChild;
    /**
     * The order of this list defines the group positions, and onChildClick turns a groupPosition
     * into a map key through it.
     */
    private List<String> listDataHeader;
    private ExpandableListView expListView;
    private Button btnDownload;
    private AdView mAdView;
    private AdRequest adRequest;
    /**
     * Passed with every storage request and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Appended directly to the external storage root. The sub-folder and file names split from the
     * path strings both begin with "/", so for example "/ch1@/1.1_ver_1.pdf" becomes root + "/CBSE
     * Solutions/Maths-8" + "/ch1" + "/1.1_ver_1.pdf".
     */
    private String mainFolderName = "/CBSE Solutions/Maths-8";
    /**
     * Holds "" until a download starts, "inProgress" once the background job has parsed its file
     * count, and "completed" after onPostExecute. It is never cleared, so a later download
     * overwrites it again.
     */
    private String asyncTaskStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbse_solutions_for_class_8_maths);
        // The request only shows the system prompt; onCreate carries on at once, and the answer
        // arrives later in onRequestPermissionsResult.
        requestStoragePermissionIfNeeded();
        // Get the ExpandableListView
        expListView = findViewById(R.id.expListView);
        // Must run before the adapter is built below, because the adapter is handed these same
        // header and child collections.
        prepareListData();
        // initialize the button
        btnDownload = findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);
        // setting list adapter
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        // Called only after btnDownload is assigned, since it sets that button's text and state
        // from the files already on disk.
        downloadButtonView();
        // Load the banner ad
        mAdView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the click unconsumed, so the list still expands or
                // collapses the group itself.
                return false;
            }
        });
        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });
        // Listview Group collapsed listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Rechecked at click time because the user may have denied the earlier request.
                // Below API 23 the check is skipped and the file is opened straight away.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !checkPermission()) {
                    Toast.makeText(getApplicationContext(), "Permission to access external storage is required. Please grant the permission to the app.", Toast.LENGTH_LONG).show();
                    requestPermission();
                }
                else{
                    Intent intent = new Intent();
                    // The path passed on keeps the "@" separator, e.g. "/ch2@/2.3_ver_1.pdf", the
                    // same form that allFilesExist and the download arguments split.
                    intent.setClass(getApplicationContext(), OpenPdf.class).putExtra("subfilePath",listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getFilePath());
                    intent.setClass(getApplicationContext(), OpenPdf.class).putExtra("fileDisplayName",listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getFileDisplayName());
                    startActivity(intent);
                }
                // Returning false reports the click as not handled.
                return false;
            }
        });
    }

    /*
    * Preparing the list data
    */
    private void prepareListData() {
        // Builds 17 headers (index 0 for the exemplar, then chapters 1 to 16). The put calls at
        // the end pair headers with child lists by index, so inserting a header means shifting
        // every later index as well.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<Chapter>>();
        // Adding header data
        listDataHeader.add("Exemplar Answers");
        listDataHeader.add("Chapter 1: Rational Numbers");
        listDataHeader.add("Chapter 2: Linear Equations in One Variable");
        listDataHeader.add("Chapter 3: Understanding Quadrilaterals");
        listDataHeader.add("Chapter 4: Practical Geometry");
        listDataHeader.add("Chapter 5: Data Handling");
        listDataHeader.add("Chapter 6: Square and Square Roots");
        listDataHeader.add("Chapter 7: Cube and Cube Roots");
        listDataHeader.add("Chapter 8: Comparing Quantities");
        listDataHeader.add("Chapter 9: Algebraic Expressions and Identities");
        listDataHeader.add("Chapter 10: Visualizing Solid Shapes");
        listDataHeader.add("Chapter 11: Mensuration");
        listDataHeader.add("Chapter 12: Exponents and Powers");
        listDataHeader.add("Chapter 13: Direct and Inverse Proportions");
        listDataHeader.add("Chapter 14: Factorization");
        listDataHeader.add("Chapter 15: Introduction to Graphs");
        listDataHeader.add("Chapter 16: Playing with Numbers");
        // Adding child data
        List<Chapter> exem = new ArrayList<Chapter>();
        // Each Chapter receives a "/folder@/file" path and a display name. Splitting this one at
        // "@" gives "/exemplar" and "/class_8_exemplar_ver_1.pdf", matching the folder and file
        // the download job writes.
        exem.add(new Chapter("/exemplar@/class_8_exemplar_ver_1.pdf","Exemplar Answers"));
        List<Chapter> ch1 = new ArrayList<Chapter>();
        ch1.add(new Chapter("/ch1@/1.1_ver_1.pdf","Exercise 1.1"));
        ch1.add(new Chapter("/ch1@/1.2_ver_1.pdf","Exercise 1.2"));
        List<Chapter> ch2 = new ArrayList<Chapter>();
        ch2.add(new Chapter("/ch2@/2.1_ver_1.pdf","Exercise 2.1"));
        ch2.add(new Chapter("/ch2@/2.2_ver_1.pdf","Exercise 2.2"));
        ch2.add(new Chapter("/ch2@/2.3_ver_1.pdf","Exercise 2.3"));
        ch2.add(new Chapter("/ch2@/2.4_ver_1.pdf","Exercise 2.4"));
        ch2.add(new Chapter("/ch2@/2.5_ver_1.pdf","Exercise 2.5"));
        ch2.add(new Chapter("/ch2@/2.6_ver_1.pdf","Exercise 2.6"));
        List<Chapter> ch3 = new ArrayList<Chapter>();
        ch3.add(new Chapter("/ch3@/3.1_ver_1.pdf","Exercise 3.1"));
        ch3.add(new Chapter("/ch3@/3.2_ver_1.pdf","Exercise 3.2"));
        ch3.add(new Chapter("/ch3@/3.3_ver_1.pdf","Exercise 3.3"));
        ch3.add(new Chapter("/ch3@/3.4_ver_1.pdf","Exercise 3.4"));
        List<Chapter> ch4 = new ArrayList<Chapter>();
        ch4.add(new Chapter("/ch4@/4.1_ver_1.pdf","Exercise 4.1"));
        ch4.add(new Chapter("/ch4@/4.2_ver_1.pdf","Exercise 4.2"));
        ch4.add(new Chapter("/ch4@/4.3_ver_1.pdf","Exercise 4.3"));
        ch4.add(new Chapter("/ch4@/4.4_ver_1.pdf","Exercise 4.4"));
        ch4.add(new Chapter("/ch4@/4.5_ver_1.pdf","Exercise 4.5"));
        List<Chapter> ch5 = new ArrayList<Chapter>();
        ch5.add(new Chapter("/ch5@/5.1_ver_1.pdf","Exercise 5.1"));
        ch5.add(new Chapter("/ch5@/5.2_ver_1.pdf","Exercise 5.2"));
        ch5.add(new Chapter("/ch5@/5.3_ver_1.pdf","Exercise 5.3"));
        List<Chapter> ch6 = new ArrayList<Chapter>();
        ch6.add(new Chapter("/ch6@/6.1_ver_1.pdf","Exercise 6.1"));
        ch6.add(new Chapter("/ch6@/6.2_ver_1.pdf","Exercise 6.2"));
        ch6.add(new Chapter("/ch6@/6.3_ver_1.pdf","Exercise 6.3"));
        ch6.add(new Chapter("/ch6@/6.4_ver_1.pdf","Exercise 6.4"));
        List<Chapter> ch7 = new ArrayList<Chapter>();
        ch7.add(new Chapter("/ch7@/7.1_ver_1.pdf","Exercise 7.1"));
        ch7.add(new Chapter("/ch7@/7.2_ver_1.pdf","Exercise 7.2"));
        List<Chapter> ch8 = new ArrayList<Chapter>();
        ch8.add(new Chapter("/ch8@/8.1_ver_1.pdf","Exercise 8.1"));
        ch8.add(new Chapter("/ch8@/8.2_ver_1.pdf","Exercise 8.2"));
        ch8.add(new Chapter("/ch8@/8.3_ver_1.pdf","Exercise 8.3"));
        List<Chapter> ch9 = new ArrayList<Chapter>();
        ch9.add(new Chapter("/ch9@/9.1_ver_1.pdf","Exercise 9.1"));
        ch9.add(new Chapter("/ch9@/9.2_ver_1.pdf","Exercise 9.2"));
        ch9.add(new Chapter("/ch9@/9.3_ver_1.pdf","Exercise 9.3"));
        ch9.add(new Chapter("/ch9@/9.4_ver_1.pdf","Exercise 9.4"));
        ch9.add(new Chapter("/ch9@/9.5_ver_1.pdf","Exercise 9.5"));
        List<Chapter> ch10 = new ArrayList<Chapter>();
        ch10.add(new Chapter("/ch10@/10.1_ver_1.pdf","Exercise 10.1"));
        ch10.add(new Chapter("/ch10@/10.2_ver_1.pdf","Exercise 10.2"));
        ch10.add(new Chapter("/ch10@/10.3_ver_1.pdf","Exercise 10.3"));
        List<Chapter> ch11 = new ArrayList<Chapter>();
        ch11.add(new Chapter("/ch11@/11.1_ver_1.pdf","Exercise 11.1"));
        ch11.add(new Chapter("/ch11@/11.2_ver_1.pdf","Exercise 11.2"));
        ch11.add(new Chapter("/ch11@/11.3_ver_1.pdf","Exercise 11.3"));
        ch11.add(new Chapter("/ch11@/11.4_ver_1.pdf","Exercise 11.4"));
        List<Chapter> ch12 = new ArrayList<Chapter>();
        ch12.add(new Chapter("/ch12@/12.1_ver_1.pdf","Exercise 12.1"));
        ch12.add(new Chapter("/ch12@/12.2_ver_1.pdf","Exercise 12.2"));
        List<Chapter> ch13 = new ArrayList<Chapter>();
        ch13.add(new Chapter("/ch13@/13.1_ver_1.pdf","Exercise 13.1"));
        ch13.add(new Chapter("/ch13@/13.2_ver_1.pdf","Exercise 13.2"));
        List<Chapter> ch14 = new ArrayList<Chapter>();
        ch14.add(new Chapter("/ch14@/14.1_ver_1.pdf","Exercise 14.1"));
        ch14.add(new Chapter("/ch14@/14.2_ver_1.pdf","Exercise 14.2"));
        ch14.add(new Chapter("/ch14@/14.3_ver_1.pdf","Exercise 14.3"));
        ch14.add(new Chapter("/ch14@/14.4_ver_1.pdf","Exercise 14.4"));
        List<Chapter> ch15 = new ArrayList<Chapter>();
        ch15.add(new Chapter("/ch15@/15.1_ver_1.pdf","Exercise 15.1"));
        ch15.add(new Chapter("/ch15@/15.2_ver_1.pdf","Exercise 15.2"));
        ch15.add(new Chapter("/ch15@/15.3_ver_1.pdf","Exercise 15.3"));
        List<Chapter> ch16 = new ArrayList<Chapter>();
        ch16.add(new Chapter("/ch16@/16.1_ver_1.pdf","Exercise 16.1"));
        ch16.add(new Chapter("/ch16@/16.2_ver_1.pdf","Exercise 16.2"));
        // Every header gets exactly one child list. A header with no entry would make
        // onChildClick's map lookup return null.
        listDataChild.put(listDataHeader.get(0), exem);
        listDataChild.put(listDataHeader.get(1), ch1);
        listDataChild.put(listDataHeader.get(2), ch2);
        listDataChild.put(listDataHeader.get(3), ch3);
        listDataChild.put(listDataHeader.get(4), ch4);
        listDataChild.put(listDataHeader.get(5), ch5);
        listDataChild.put(listDataHeader.get(6), ch6);
        listDataChild.put(listDataHeader.get(7), ch7);
        listDataChild.put(listDataHeader.get(8), ch8);
        listDataChild.put(listDataHeader.get(9), ch9);
        listDataChild.put(listDataHeader.get(10), ch10);
        listDataChild.put(listDataHeader.get(11), ch11);
        listDataChild.put(listDataHeader.get(12), ch12);
        listDataChild.put(listDataHeader.get(13), ch13);
        listDataChild.put(listDataHeader.get(14), ch14);
        listDataChild.put(listDataHeader.get(15), ch15);
        listDataChild.put(listDataHeader.get(16), ch16);
    }

    /**
     * Runtime permission exists only from API 23 onward; on older versions the manifest grant
     * applies at install time, so no request is made.
     */
    public  void requestStoragePermissionIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    private boolean checkPermission(){
        // Returns true only when the result is PERMISSION_GRANTED; any other value, including a
        // denial, yields false.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;
        }
    }

    private void requestPermission(){
        // Asks only for WRITE_EXTERNAL_STORAGE. The call returns at once, and the outcome arrives
        // through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The length test covers an interrupted request, which delivers empty arrays. Only
                // index 0 is read because exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permission", "Permission Granted, Now you can use external storage.");
                }else{
                    Log.d("Permission", "Permission Denied, You cannot use external storage.");
                    // A denial is only reported here. Opening a file or downloading checks the
                    // permission again each time and asks again.
                    Toast.makeText(getApplicationContext(), "Permission to access external storage is required. Please grant the permission to the app.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Checks the 55 paths (1 exemplar plus 54 exercises, matching prepareListData and the download
     * arguments) and returns false at the first missing one. Adding a file elsewhere without
     * adding it here would let the button report "All files downloaded" while that file is absent.
     */
    private boolean allFilesExist(){
        String[] listOfFiles = {"/exemplar@/class_8_exemplar_ver_1.pdf","/ch1@/1.1_ver_1.pdf","/ch1@/1.2_ver_1.pdf","/ch2@/2.1_ver_1.pdf",
                "/ch2@/2.2_ver_1.pdf","/ch2@/2.3_ver_1.pdf","/ch2@/2.4_ver_1.pdf","/ch2@/2.5_ver_1.pdf","/ch2@/2.6_ver_1.pdf","/ch3@/3.1_ver_1.pdf",
                "/ch3@/3.2_ver_1.pdf","/ch3@/3.3_ver_1.pdf","/ch3@/3.4_ver_1.pdf","/ch4@/4.1_ver_1.pdf","/ch4@/4.2_ver_1.pdf","/ch4@/4.3_ver_1.pdf","/ch4@/4.4_ver_1.pdf",
                "/ch4@/4.5_ver_1.pdf","/ch5@/5.1_ver_1.pdf","/ch5@/5.2_ver_1.pdf","/ch5@/5.3_ver_1.pdf","/ch6@/6.1_ver_1.pdf","/ch6@/6.2_ver_1.pdf","/ch6@/6.3_ver_1.pdf",
                "/ch6@/6.4_ver_1.pdf","/ch7@/7.1_ver_1.pdf","/ch7@/7.2_ver_1.pdf","/ch8@/8.1_ver_1.pdf","/ch8@/8.2_ver_1.pdf","/ch8@/8.3_ver_1.pdf","/ch9@/9.1_ver_1.pdf",
                "/ch9@/9.2_ver_1.pdf","/ch9@/9.3_ver_1.pdf","/ch9@/9.4_ver_1.pdf","/ch9@/9.5_ver_1.pdf","/ch10@/10.1_ver_1.pdf","/ch10@/10.2_ver_1.pdf",
                "/ch10@/10.3_ver_1.pdf","/ch11@/11.1_ver_1.pdf","/ch11@/11.2_ver_1.pdf","/ch11@/11.3_ver_1.pdf","/ch11@/11.4_ver_1.pdf","/ch12@/12.1_ver_1.pdf",
                "/ch12@/12.2_ver_1.pdf","/ch13@/13.1_ver_1.pdf","/ch13@/13.2_ver_1.pdf","/ch14@/14.1_ver_1.pdf","/ch14@/14.2_ver_1.pdf","/ch14@/14.3_ver_1.pdf",
                "/ch14@/14.4_ver_1.pdf","/ch15@/15.1_ver_1.pdf","/ch15@/15.2_ver_1.pdf","/ch15@/15.3_ver_1.pdf","/ch16@/16.1_ver_1.pdf","/ch16@/16.2_ver_1.pdf"};
        try {
            for (int i = 0; i < listOfFiles.length; i++) {
                // Each entry has exactly one "@", giving two parts. An entry without one would
                // make parts[1] throw, and the catch below would turn that into false.
                String[] parts = listOfFiles[i].split("@");
                String subFolderName = parts[0];
                String fileName = parts[1];
                String filePath = Environment.getExternalStorageDirectory() + mainFolderName+ subFolderName + fileName;
                File newFile = new File(filePath);
                // Only the final name is tested, so a leftover ".part" file from an interrupted
                // download does not count as present.
                if (!newFile.exists()) {
                    return false;
                }
            }
            return true;
        }
        catch(Exception ex){
            // Any failure is treated as "not everything is present", which keeps the Download
            // button enabled.
            return false;
        }
    }

    /*
    * onClick event listener to start downloading the solution files
    */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDownload:
                // An AsyncTask instance can be executed only once, so each click builds a fresh
                // job.
                DownloadFilesJob downloadFilesJob = new DownloadFilesJob();
                // The first argument is the count of entries that follow, and doInBackground reads
                // params[1] to params[count], so it must equal the number of path strings: 1
                // exemplar plus 54 exercises gives 55. A larger count indexes past the end, which
                // throws into the catch, so no further files are fetched.
                downloadFilesJob.execute(
                        "55",
                        "/exemplar@/class_8_exemplar_ver_1.pdf@https://www.dropbox.com/s/mdjvjo4b9ym6kbs/class_8_exemplar_ver_1.pdf?dl=1",
                        "/ch1@/1.1_ver_1.pdf@https://www.dropbox.com/s/q83p06n9eg6voos/1.1_ver_1.pdf?dl=1",
                        "/ch1@/1.2_ver_1.pdf@https://www.dropbox.com/s/h051qy6ovb9068o/1.1_ver_2.pdf?dl=1",
                        "/ch2@/2.1_ver_1.pdf@https://www.dropbox.com/s/dx7i82hrb133137/2.1_ver_1.pdf?dl=1",
                        "/ch2@/2.2_ver_1.pdf@https://www.dropbox.com/s/vzzbxldcisxagay/2.2_ver_1.pdf?dl=1",
                        "/ch2@/2.3_ver_1.pdf@https://www.dropbox.com/s/0exyb91mj9udidi/2.3_ver_1.pdf?dl=1",
                        "/ch2@/2.4_ver_1.pdf@https://www.dropbox.com/s/mrf4iko0peaewb5/2.4_ver_1.pdf?dl=1",
                        "/ch2@/2.5_ver_1.pdf@https://www.dropbox.com/s/kxnx26eao89jm4w/2.5_ver_1.pdf?dl=1",
                        "/ch2@/2.6_ver_1.pdf@https://www.dropbox.com/s/7g2oxcuw1o4yik5/2.6_ver_1.pdf?dl=1",
                        "/ch3@/3.1_ver_1.pdf@https://www.dropbox.com/s/l0lyvroutt4z6v3/3.1_ver_1.pdf?dl=1",
                        "/ch3@/3.2_ver_1.pdf@https://www.dropbox.com/s/v1smoxf1wvg4jav/3.2_ver_1.pdf?dl=1",
                        "/ch3@/3.3_ver_1.pdf@https://www.dropbox.com/s/q5y2kuas4q5o153/3.3_ver_1.pdf?dl=1",
                        "/ch3@/3.4_ver_1.pdf@https://www.dropbox.com/s/ij3fy8k0ocj8h8r/3.4_ver_1.pdf?dl=1",
                        "/ch4@/4.1_ver_1.pdf@https://www.dropbox.com/s/19a89wcg4u1hq9e/4.1_ver_1.pdf?dl=1",
                        "/ch4@/4.2_ver_1.pdf@https://www.dropbox.com/s/n78472onxzxqrqf/4.2_ver_1.pdf?dl=1",
                        "/ch4@/4.3_ver_1.pdf@https://www.dropbox.com/s/p4bt8l0ak2jnqjd/4.3_ver_1.pdf?dl=1",
                        "/ch4@/4.4_ver_1.pdf@https://www.dropbox.com/s/q1e2aup87l2m93l/4.4_ver_1.pdf?dl=1",
                        "/ch4@/4.5_ver_1.pdf@https://www.dropbox.com/s/d3cz3hvl6cv49ys/4.5_ver_1.pdf?dl=1",
                        "/ch5@/5.1_ver_1.pdf@https://www.dropbox.com/s/zcg9af1ruzfqu7f/5.1_ver_1.pdf?dl=1",
                        "/ch5@/5.2_ver_1.pdf@https://www.dropbox.com/s/uhljmrbfy362gbh/5.2_ver_1.pdf?dl=1",
                        "/ch5@/5.3_ver_1.pdf@https://www.dropbox.com/s/p205luzkimqrtmr/5.3_ver_1.pdf?dl=1",
                        "/ch6@/6.1_ver_1.pdf@https://www.dropbox.com/s/fhnzdkykxx1uyqc/6.1_ver_1.pdf?dl=1",
                        "/ch6@/6.2_ver_1.pdf@https://www.dropbox.com/s/t0aa19i9d35ai1s/6.2_ver_1.pdf?dl=1",
                        "/ch6@/6.3_ver_1.pdf@https://www.dropbox.com/s/l5cnqup5y39tsp6/6.3_ver_1.pdf?dl=1",
                        "/ch6@/6.4_ver_1.pdf@https://www.dropbox.com/s/lccofzwme3nno86/6.4_ver_1.pdf?dl=1",
                        "/ch7@/7.1_ver_1.pdf@https://www.dropbox.com/s/w26tngssr1s76id/7.1_ver_1.pdf?dl=1",
                        "/ch7@/7.2_ver_1.pdf@https://www.dropbox.com/s/l52s8z5ftb6xr1d/7.2_ver_1.pdf?dl=1",
                        "/ch8@/8.1_ver_1.pdf@https://www.dropbox.com/s/lrj6wovhnbqioja/8.1_ver_1.pdf?dl=1",
                        "/ch8@/8.2_ver_1.pdf@https://www.dropbox.com/s/69c8a2suisj7nr2/8.2_ver_1.pdf?dl=1",
                        "/ch8@/8.3_ver_1.pdf@https://www.dropbox.com/s/7ftceep81zrv6cq/8.3_ver_1.pdf?dl=1",
                        "/ch9@/9.1_ver_1.pdf@https://www.dropbox.com/s/sv2dcc0ejib4h6e/9.1_ver_1.pdf?dl=1",
                        "/ch9@/9.2_ver_1.pdf@https://www.dropbox.com/s/1u2edctyoram52w/9.2_ver_1.pdf?dl=1",
                        "/ch9@/9.3_ver_1.pdf@https://www.dropbox.com/s/kpegohd6teqwutp/9.3_ver_1.pdf?dl=1",
                        "/ch9@/9.4_ver_1.pdf@https://www.dropbox.com/s/7d6f01c6xsznh7i/9.4_ver_1.pdf?dl=1",
                        "/ch9@/9.5_ver_1.pdf@https://www.dropbox.com/s/uy4ghqbo14v9kpg/9.5_ver_1.pdf?dl=1",
                        "/ch10@/10.1_ver_1.pdf@https://www.dropbox.com/s/4odh7ehoxo8yybt/10.1_ver_1.pdf?dl=1",
                        "/ch10@/10.2_ver_1.pdf@https://www.dropbox.com/s/pb3ba8mhvd2d4s3/10.2_ver_1.pdf?dl=1",
                        "/ch10@/10.3_ver_1.pdf@https://www.dropbox.com/s/bd3k20jpams1b7c/10.3_ver_1.pdf?dl=1",
                        "/ch11@/11.1_ver_1.pdf@https://www.dropbox.com/s/sx7485p4dsocr6b/11.1_ver_1.pdf?dl=1",
                        "/ch11@/11.2_ver_1.pdf@https://www.dropbox.com/s/f4h8mmj2odsvz1i/11.2_ver_1.pdf?dl=1",
                        "/ch11@/11.3_ver_1.pdf@https://www.dropbox.com/s/b1ciaiprc5zmkd6/11.3_ver_1.pdf?dl=1",
                        "/ch11@/11.4_ver_1.pdf@https://www.dropbox.com/s/rbcjtzeuvspnluh/11.4_ver_1.pdf?dl=1",
                        "/ch12@/12.1_ver_1.pdf@https://www.dropbox.com/s/365qf92lffpszkq/12.1_ver_1.pdf?dl=1",
                        "/ch12@/12.2_ver_1.pdf@https://www.dropbox.com/s/wze4oibpzosgbqo/12.2_ver_1.pdf?dl=1",
                        "/ch13@/13.1_ver_1.pdf@https://www.dropbox.com/s/o1wawaqwkufxgz4/13.1_ver_1.pdf?dl=1",
                        "/ch13@/13.2_ver_1.pdf@https://www.dropbox.com/s/cm91ghtvfdmom6h/13.2_ver_1.pdf?dl=1",
                        "/ch14@/14.1_ver_1.pdf@https://www.dropbox.com/s/n62v3s8lz78vn7c/14.1_ver_1.pdf?dl=1",
                        "/ch14@/14.2_ver_1.pdf@https://www.dropbox.com/s/n361w11ped7h0o6/14.2_ver_1.pdf?dl=1",
                        "/ch14@/14.3_ver_1.pdf@https://www.dropbox.com/s/ashnosdt5gxs79w/14.3_ver_1.pdf?dl=1",
                        "/ch14@/14.4_ver_1.pdf@https://www.dropbox.com/s/b5v3bljn5iz92wy/14.4_ver_1.pdf?dl=1",
                        "/ch15@/15.1_ver_1.pdf@https://www.dropbox.com/s/pwiw3u9yifl8rhz/15.1_ver_1.pdf?dl=1",
                        "/ch15@/15.2_ver_1.pdf@https://www.dropbox.com/s/h8o26kzae3u93zc/15.2_ver_1.pdf?dl=1",
                        "/ch15@/15.3_ver_1.pdf@https://www.dropbox.com/s/s3axvafn2fjm9b6/15.3_ver_1.pdf?dl=1",
                        "/ch16@/16.1_ver_1.pdf@https://www.dropbox.com/s/11kttlx4qwtocs1/16.1_ver_1.pdf?dl=1",
                        "/ch16@/16.2_ver_1.pdf@https://www.dropbox.com/s/4pcu2eg3qr9b7ng/16.2_ver_1.pdf?dl=1"
                );
                break;
        }
    }

    /**
     * Inner, non-static task that uses the activity's button, folder path and permission and
     * network checks, and writes asyncTaskStatus. Its first parameter is a count, and each later
     * one is "subfolder@file@url". It returns null on failure and a non-null string otherwise.
     */
    private class DownloadFilesJob extends AsyncTask<String, Void, String> {
        /**
         * Both flags are set in onPreExecute on the UI thread before doInBackground starts, which
         * then only reads them.
         */
        boolean isNetworkAvailable;
        boolean permissionGranted;

        @Override
        protected void onPreExecute(){
            permissionGranted = checkPermission();
            isNetworkAvailable = checkNetworkConnection();
            // The button is disabled only when both checks pass. Otherwise it is left as it was
            // and doInBackground skips all work.
            if(permissionGranted && isNetworkAvailable) {
                btnDownload.setText("Downloading Files (In Progress...)");
                btnDownload.setEnabled(false);
            }else{
                if(!isNetworkAvailable) {
                    Toast.makeText(getApplicationContext(), "Please enable Network connection to download files.", Toast.LENGTH_LONG).show();
                }
                if(!permissionGranted){
                    // The job does not wait for the answer to this request, so the user has to tap
                    // Download again once permission is granted.
                    requestPermission();
                    Toast.makeText(getApplicationContext(), "Permission to access external storage is required. Please grant the permission to the app.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // When a check failed, nothing is downloaded and the non-null return below still
                // runs, so onPostExecute shows no failure toast.
                if(permissionGranted && isNetworkAvailable) {
                    int totalFilesToDownload = Integer.parseInt(params[0]);
                    // Written on the background thread. onResume and onPostExecute read it on the
                    // UI thread to decide the button state while the job runs and after it ends.
                    asyncTaskStatus = "inProgress";
                    for (int i = 1; i <= totalFilesToDownload; i++) {
                        // Splits into sub-folder, file name and URL. The URL itself must contain
                        // no "@", or it would be cut at that point and parts[2] would keep only
                        // the first piece.
                        String[] parts = params[i].split("@");
                        String subFolderName = parts[0];
                        String fileName = parts[1];
                        URL url = new URL(parts[2]);
                        // mkdirs creates the main folder and the sub-folder together when either
                        // is missing.
                        File f = new File(Environment.getExternalStorageDirectory() + mainFolderName + subFolderName);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        String filePath = Environment.getExternalStorageDirectory() + mainFolderName + subFolderName + fileName;
                        File newFile = new File(filePath);
                        // Existing files are skipped, so a repeat run after a partial failure
                        // fetches only the files still missing.
                        if (!newFile.exists()) {
                            Log.d("FileDownloadOperation", "Downloading File: " + fileName);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            InputStream input = new BufferedInputStream(connection.getInputStream());
                            // The file takes its name only once it is whole, so a download that
                            // breaks off is not skipped as present on the next run.
                            File partFile = new File(filePath + ".part");
                            OutputStream output = new FileOutputStream(partFile);
                            // input.read fills at most 1024 bytes per call and returns the number
                            // actually read, so writing with count avoids copying stale bytes from
                            // an earlier, fuller read.
                            byte data[] = new byte[1024];
                            int count;
                            try {
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                                output.flush();
                            } finally {
                                output.close();
                                input.close();
                            }
                            partFile.renameTo(newFile);
                            Log.d("FileDownloadOperation", "Downloaded File: " + fileName);
                        } else {
                            Log.d("FileDownloadOperation", "File Exist In The Directory: " + fileName);
                        }
                    }
                }
            }catch(Exception ex){
                // One failure ends the whole run. Files finished before it stay on disk, and the
                // rest are fetched on the next run.
                Log.e("FileDownloadOperation", "Download failed", ex);
                return null;
            }
            // Only whether the result is null matters to onPostExecute; the text itself is never
            // shown.
            return("some message");
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread and is set on success and failure alike. downloadButtonView
            // then rereads the disk: if any file is still missing, the button goes back to
            // "Download Files" and is enabled.
            asyncTaskStatus = "completed";
            if(message == null) {
                Toast.makeText(getApplicationContext(), "Some files could not be downloaded. Please try again.", Toast.LENGTH_LONG).show();
            }
            downloadButtonView();
        }
    }

    private boolean checkNetworkConnection() {
        // getActiveNetworkInfo returns null when no network is active, which the null test treats
        // as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Shows the interstitial whenever AdManager.getAd returns one, then refreshes the button,
     * because files or the job's status may have changed while the activity was paused.
     */
    @Override
    public void onResume() {
        // Get the interstitial ad object
        // from the class AdManager
        // and display ad on the screen
        InterstitialAd mInterstitialAd = AdManager.getAd();
        if(mInterstitialAd != null) {
            mInterstitialAd.show();
        }
        downloadButtonView();
        super.onResume();
    }

    /**
     * Picks one of three states. With "inProgress" and all 55 files present it shows "All files
     * downloaded", with one missing it shows the in-progress text, and in both cases the button
     * stays disabled. With "" or "completed" the button is disabled only if every file exists;
     * otherwise it reads "Download Files" and is enabled.
     */
    private  void downloadButtonView(){
        if(asyncTaskStatus.equals("inProgress")){
            if(allFilesExist()){
                btnDownload.setText("All files downloaded");
            }else{
                btnDownload.setText("Downloading Files (In Progress...)");
            }
            btnDownload.setEnabled(false);
        }else if(allFilesExist()) {
            btnDownload.setText("All files downloaded");
            btnDownload.setEnabled(false);
        }else{
            btnDownload.setText("Download Files");
            btnDownload.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed(){
        exitApp();
    }

    private void exitApp(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("RATE US");
        alert.setMessage("Provide feedback and Rate the App! Help us to improve the App.");
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton("Rate US", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The market scheme opens the installed store app on this package's page. If no
                // app handles it, ActivityNotFoundException is caught and the same page is opened
                // over http in whatever handles web links.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" +(getPackageName()))));
                }
                dialog.dismiss();
                // Runs after either store intent has started, so rating also closes this activity.
                finish();
            }
        });


        alert.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sends the whole task to the background, then finish ends this activity.
                moveTaskToBack(true);
                dialog.dismiss();
                finish();
            }
        });

        alert.create();
        alert.show();
    }
}
