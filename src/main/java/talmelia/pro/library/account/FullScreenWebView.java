/*
 * Displays the page named by the launching intent's "url" extra in a WebView with JavaScript
 * enabled, and closes when the back button is tapped.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

public class FullScreenWebView extends FragmentActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.back_button) { 
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.full_screen_web_view);		
		Intent intent	= this.getIntent();

		Button backButton				= (Button)this.findViewById(
                ViewIds.back_button);
		backButton.setOnClickListener(	this);
		
		String url     = intent.getStringExtra("url");
		WebView webView = (WebView)this.findViewById(
                ViewIds.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes followed links load inside this view rather than being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
	
    @Override
    protected void onResumeFragments() { 
    	super.onResumeFragments();
    	AppUtils.onActivityResumed(this);
    }

}
