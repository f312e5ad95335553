/*
 * Shows AppUtils.selectedLocation as a marker on a Google Map, with a button that opens Directions
 * to it. onCreate requests the map asynchronously and also starts LocateTask, which shows a
 * progress overlay, resolves the place on a worker thread and then hides the overlay. The map and
 * the location can be ready in either order. addMarker covers both orders: it stores the position
 * in pendingLatLng until onMapReady supplies the map, and onMapReady then adds the stored marker.
 * The resolved "lat,lng" text is kept in location for the Directions button.
 */
package talmelia.pro.library.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import talmelia.pro.library.DrawableIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

public class ShowSelectedOnMap extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback{
Button closeButton;
RelativeLayout progressLayout;
private GoogleMap googleMap;
/**
 * Written by addMarker's UI-thread runnable and read in onMapReady, which also runs on the main
 * thread, so both accesses stay on one thread.
 */
private LatLng pendingLatLng = null;
TranslateAnimation slideAnimation = null;
/**
 * Resolved "lat,lng" text; stays "" until parseLocation succeeds, and in that case Directions
 * receives an empty destination.
 */
String location = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.showSelectedOnMap);

        TextView titleTextView = (TextView)findViewById(ViewIds.titleText);
        TextView recordTextView = (TextView)findViewById(ViewIds.recordText);

        progressLayout = (RelativeLayout)findViewById(ViewIds.progressLayout);
        progressLayout.setVisibility(View.GONE);

        Button button = (Button)findViewById(ViewIds.closeButton);
        button.setTypeface(AppUtils.fontAwesomeSolid);
        closeButton = (Button)findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);

        button = (Button)findViewById(ViewIds.directionsButton);
        button.setOnClickListener(this);

        MapsInitializer.initialize(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.map);
        mapFragment.getMapAsync(this);

        // Runs on the thread pool so it is not queued behind other AsyncTasks on the default
        // serial executor.
        new LocateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    @Override
    protected void onResumeFragments(){
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
        }

    public void showProgress(){
        RelativeLayout layout = (RelativeLayout)findViewById(ViewIds.overlayLayout);
        layout.setVisibility(View.VISIBLE);

        RelativeLayout darkenLayout = (RelativeLayout)findViewById(ViewIds.dimLayout);
        RelativeLayout slideLayout = (RelativeLayout)findViewById(ViewIds.slideLayout);
        darkenLayout.setVisibility(View.VISIBLE);
        // Black at alpha 85 of 255, about one third opacity, dims the screen behind the overlay.
        darkenLayout.setBackgroundColor(Color.argb(85, 0, 0, 0));

        if(slideAnimation != null)
            slideAnimation.cancel();
        // Slides from a 20dp offset to that offset plus the screen width; with density 2 that is
        // 40px to 40px + screenWidthPx, and the +0.5 rounds before the int cast.
        slideAnimation = new TranslateAnimation((int)(20 * AppUtils.density + 0.5), (int)(20 * AppUtils.density + 0.5) + AppUtils.screenWidthPx, 0, 0);
        slideAnimation.setDuration(2000);
        slideAnimation.setFillAfter(true);
        slideAnimation.setRepeatCount(Animation.INFINITE);
        slideAnimation.setRepeatMode(Animation.INFINITE);
        slideLayout.startAnimation(slideAnimation);
        }

    public void hideProgress(){
        if(slideAnimation != null)
            slideAnimation.cancel();

        RelativeLayout darkenLayout = (RelativeLayout) findViewById(ViewIds.dimLayout);
        RelativeLayout slideLayout = (RelativeLayout) findViewById(ViewIds.slideLayout);
        slideLayout.clearAnimation();
        // The dim layer turns solid dark red, then fades from fully opaque to clear over 500 ms.
        darkenLayout.setBackgroundColor(Color.argb(255, 170, 0, 0));

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout darkenLayout = (RelativeLayout) findViewById(ViewIds.dimLayout);
                darkenLayout.clearAnimation();
                // Restores a translucent background and hides both layers only after the fade
                // ends, so the overlay does not disappear before the fade has run.
                darkenLayout.setBackgroundColor(Color.parseColor("#29000000"));
                darkenLayout.setVisibility(View.GONE);

                RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.overlayLayout);
                layout.setVisibility(View.GONE);
                }

            @Override
            public void onAnimationRepeat(Animation animation) {
                }
            });
        darkenLayout.startAnimation(animation);
        }

    @Override
    public void onMapReady(GoogleMap googleMap){
        this.googleMap = googleMap;
        // Starts at the device coordinates at zoom 8 as a wide view until the selected place is
        // marked.
        LatLng latLng = new LatLng(AppUtils.deviceLatitude, AppUtils.deviceLongitude);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f));
        // Clearing has to come before the pending marker is added, or the marker would be removed
        // straight away.
        this.googleMap.clear();
        if(pendingLatLng != null)
            addMarker(pendingLatLng.latitude, pendingLatLng.longitude);
        // The my-location layer is turned on only on API 23 or later with fine location granted,
        // and any exception is ignored so the map still shows.
        if(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try{
                this.googleMap.setMyLocationEnabled(true);
                }
            catch(Exception e){
                }
            }

        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                }
            });
        }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so the
     * overlay is shown before the lookup and hidden after it, whether or not a position was found.
     */
    private class LocateTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute(){
            showProgress();
            }

        @Override
        protected Void doInBackground(Void[] params){
            parseLocation();
            return null;
            }

        @Override
        protected void onPostExecute(final Void result){
            hideProgress();
            }
        }

    // "@lat,lng" is taken as coordinates, anything else is geocoded
    public void parseLocation(){
        String s = AppUtils.selectedLocation;
        boolean parsed = false;
        String coordinates = "";

        // "@12.5,-3.1" loses the "@" and is used as is; text with more than two comma parts, such
        // as "@1,2,3", goes to geocoding without its "@".
        if(s.startsWith("@") && s.contains(",")) {
            s = s.replaceAll("^@", "");
            String[] parts = s.split(",");
            if(parts.length == 2) {
                parsed = true;
                coordinates = s;
                }
            }

        if(!parsed) {
            coordinates = AppUtils.geocode(s);
            }

        // The geocoder result is read as "lat,lng" as well; empty text or text without a comma
        // leaves location empty and adds no marker.
        if(coordinates.length() > 0 && coordinates.contains(",")){
            try{
                final double latitude = Double.parseDouble(coordinates.split(",")[0]);
                final double longitude = Double.parseDouble(coordinates.split(",")[1]);
                location = coordinates;
                addMarker(latitude, longitude);
                }
            catch(Exception e){
                }
            }
        }

    /**
     * Posts to the UI thread because parseLocation runs on a worker thread. If onMapReady has not
     * yet set googleMap, the position is held and the marker is added there.
     */
    public void addMarker(final double latitude, final double longitude){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(googleMap == null){
                    pendingLatLng = new LatLng(latitude, longitude);
                    return;
                    }
                // The snippet shows the raw selected text, not the resolved coordinates.
                String text = AppUtils.selectedLocation;
                LatLng latLng = new LatLng(latitude, longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng).title(AppUtils.selectedTitle).snippet(text);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(DrawableIds.mapMarker));
                googleMap.addMarker(markerOptions);
                // Zooms to 12, closer than the starting zoom of 8, to focus on the marked place.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12.0f));
                }
            });
        }

    @Override
    public void onClick(View v) {
        if(v.getId() == ViewIds.closeButton){
            finish();
            }
        else if(v.getId() == ViewIds.directionsButton){
            Intent intent = new Intent(this, Directions.class);
            // Passes the resolved coordinates, or "" if resolution has not finished or failed.
            intent.putExtra("location", location);
            startActivity(intent);
            }
        }

    }
