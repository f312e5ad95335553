/*
 * Shows directions in a WebView, from the device's last known position to the destination passed
 * in the "location" extra. onCreate sets up the page and runs loadLastLocation before building the
 * request URL, because that method fills origin. When permission is missing or no fix is cached,
 * origin stays "" and the page opens with only a destination. Without extras no page is loaded.
 * The close button finishes the activity.
 */
package talmelia.pro.library.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.ActivityWebViewClient;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

import java.util.List;

public class Directions extends FragmentActivity implements View.OnClickListener{
WebView webView;
Button closeButton;
String origin = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.directions);

        ((TextView)findViewById(ViewIds.headerText)).setText("");

        closeButton = (Button)findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);

        webView = (WebView)findViewById(ViewIds.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new ActivityWebViewClient(this));

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Has to come before the URL is built, because it is the only place origin is set.
            loadLastLocation();
            String destination = extras.getString("location");
            // A null "location" extra is concatenated as the text "null".
            String url = "http://maps.google.com/maps?saddr="+origin+"&daddr="+destination;
            webView.loadUrl(url);
            }

        }

    private void loadLastLocation(){
        // The lookup runs only when both AppUtils.checkPermission calls return true; otherwise
        // origin stays "".
        if(AppUtils.checkPermission(this, 3) && AppUtils.checkPermission(this, 4)) {
            String bestProvider;
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            // With false, the list also includes disabled providers, so the chosen provider may be
            // off and return no location.
            providers = locationManager.getProviders(false);
            // Picks GPS when it is listed, then the first listed provider, and falls back to the
            // network provider when the list is empty.
            if(providers.contains(LocationManager.GPS_PROVIDER))
                bestProvider = LocationManager.GPS_PROVIDER;
            else if(providers.size() > 0)
                bestProvider = providers.get(0);
            else
                bestProvider = LocationManager.NETWORK_PROVIDER;
            // Returns only a cached fix, or null, so no new location request is started here.
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if(location != null)
                origin = ""+location.getLatitude()+","+location.getLongitude();
            }
        }

    @Override
    protected void onResumeFragments(){
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
        }

    @Override
    public void onClick(View v) {
        if(v.getId() == ViewIds.closeButton){
            finish();
            }
        }

    }
