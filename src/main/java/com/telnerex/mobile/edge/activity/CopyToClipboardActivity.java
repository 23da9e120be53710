/*
 * Copies the text passed as EXTRA_TEXT to the clipboard through the older android.text
 * ClipboardManager, confirms with a toast, and finishes at once without setting a layout, so it
 * acts as a one-shot action.
 */
package com.telnerex.mobile.edge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.telnerex.mobile.edge.R;

public class CopyToClipboardActivity extends Activity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        clipboard.setText(text);
        Toast.makeText(this, getString(R.string.link_copied_successfully), Toast.LENGTH_SHORT).show();
        finish();
    }
}
