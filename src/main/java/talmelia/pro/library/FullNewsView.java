/*
 * Loads the address from the "url" extra into a JavaScript-enabled WebView and covers it with a
 * progress view, and the close button finishes the activity. The progress view is hidden by
 * onPageFinished or by a 4 second fallback, whichever runs first.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import talmelia.pro.library.commons.AppUtils;

/**
 * The activity that shows the full news view
 */
public class FullNewsView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener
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
        if (view.getId() == ViewIds.closeButton)
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fullNewsView);

        Intent intent = getIntent();
        findViewById(ViewIds.closeButton).setOnClickListener(this);
        ((Button)findViewById(ViewIds.closeButton)).setTypeface(AppUtils.regularTypeface);

        String url = intent.getStringExtra("url");

        WebView webView = (WebView)findViewById(ViewIds.newsWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A custom client keeps links in this WebView and reports when a page finishes.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                findViewById(ViewIds.progressView).setVisibility(View.GONE);
            }
        });

        webView.loadUrl(url);

        // hide the progress view after a delay in any case
        Handler handler = new Handler(Looper.getMainLooper());
        // Covers pages that never report finishing. Both paths only set GONE, so whichever runs
        // second changes nothing.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(ViewIds.progressView).setVisibility(View.GONE);
            }
        }, 4000);
    }
}
