/*
 * Shows the help pages in a WebView with zoom controls and JavaScript enabled, and the back button
 * finishes the activity. Page loading is handled by an ActivityWebViewClient that is built with
 * this activity.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import talmelia.pro.library.commons.AppUtils;

/**
 * The in-app activity to display the help/faq website
 */
public class Faq extends androidx.fragment.app.FragmentActivity implements
        android.view.View.OnClickListener
{
    Button closeButton;
    WebView webView;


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
        setContentView(LayoutIds.faq);

        TextView titleTextView = (TextView)findViewById(ViewIds.titleText);
        titleTextView.setText("FAQ");
        closeButton = (Button)findViewById(ViewIds.backButton);
        closeButton.setOnClickListener(this);

        String url = "http://help-site.example/support";
        webView = (WebView)findViewById(ViewIds.faqWebView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        // The client receives this activity, so how pages and links are handled depends on
        // ActivityWebViewClient, not on the default WebView behaviour.
        ActivityWebViewClient webViewClient = new ActivityWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }
}
