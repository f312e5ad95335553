/*
 * Shows a web page in a full WebView with zoom controls and JavaScript on, and the back button
 * closes the screen. The address comes from the "url" extra and falls back to
 * AppUtils.defaultPage.url.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.R.id;
import talmelia.pro.library.R.layout;
import talmelia.pro.library.commons.AppUtils;

public class OriginalPosting extends FragmentActivity
        implements View.OnClickListener {

    WebView webView;
    Button backButton;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == id.backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.originalPosting);
        backButton = (Button) findViewById(id.backButton);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default applies when the extras lack a "url" entry; a missing extras bundle is
            // handled in the else branch.
            url = extras.getString("url", AppUtils.defaultPage.url);
        } else {
            url = AppUtils.defaultPage.url;
        }
        webView.loadUrl(url);
    } //end onCreate
}
