/*
 * Reads the "subfilePath" and "fileDisplayName" extras and builds the PDF's path under external
 * storage. If the file exists, it hands a content URI for it to a chooser of PDF viewers;
 * otherwise it shows a toast saying the file is missing. Either way it loads an interstitial and
 * finishes inside onCreate, so it never shows a screen of its own.
 */
package com.sollenia.cbsesolutionsclass8maths;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.sollenia.cbsesolutionsclass8maths.ads.AdManager;

import java.io.File;

/**
 * Opens the tapped exercise's downloaded PDF in the device's PDF viewer, then closes.
 */
public class OpenPdf extends AppCompatActivity {

    private String mainFolderName = "/CBSE Solutions/Maths-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "/ch2@/2.3_ver_1.pdf" gives subfolder "/ch2" and file name "/2.3_ver_1.pdf".
        String[] parts = getIntent().getStringExtra("subfilePath").split("@");
        String fileDisplayName = getIntent().getStringExtra("fileDisplayName");
        // Both split parts begin with '/', so plain concatenation gives root + "/CBSE
        // Solutions/Maths-8/ch2/2.3_ver_1.pdf" with no separator added. A path without '@' leaves
        // parts with one entry, and parts[1] then throws.
        File file = new File(Environment.getExternalStorageDirectory() + mainFolderName + parts[0] + parts[1]);
        if (file.exists()) {
            // FileProvider turns the path into a content URI under the authority packageName +
            // ".fileprovider", which must match a provider declared in the manifest. It throws
            // IllegalArgumentException for a file outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Without this grant, the viewer that is chosen could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, fileDisplayName));
        } else {
            Toast.makeText(getApplicationContext(), fileDisplayName + " is not downloaded yet. Please download the files first.", Toast.LENGTH_LONG).show();
        }
        // The interstitial is shown when the list comes back.
        AdManager.loadAd(getApplicationContext());
        finish();
    }
}
