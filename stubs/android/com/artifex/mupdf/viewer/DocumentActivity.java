/*
 * Stand-in for the MuPDF viewer library's DocumentActivity, which no package registry serves.
 * It renders no PDF: it shows the name of the file it was given.
 */
package com.artifex.mupdf.viewer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class DocumentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String name = uri == null ? null : uri.getLastPathSegment();
        setTitle(name);
        TextView tv = new TextView(this);
        tv.setText(name);
        setContentView(tv);
    }
}
