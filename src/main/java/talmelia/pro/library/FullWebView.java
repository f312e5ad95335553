/*
 * Loads the address from the "url" extra into a JavaScript-enabled WebView, and the back button
 * finishes the activity.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import talmelia.pro.library.commons.AppUtils;

/**
 * The activity that shows the full web view
 */
public class FullWebView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener
{

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }


    @Override
    public void onClick(View view)
    {
        if (view.getId() == ViewIds.backButton)
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fullWebView);

        Intent intent = getIntent();
        ((Button)findViewById(ViewIds.backButton)).setOnClickListener(this);

        String url = intent.getStringExtra("url");

        WebView webView = (WebView)findViewById(ViewIds.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(url);
    }
}
