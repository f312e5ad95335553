/*
 * An Application subclass that loads shared typefaces and records screen metrics into static
 * AppUtils fields when the process starts. The stored width is always the shorter screen side and
 * the height the longer, whatever the current orientation, and both are stored in pixels and in
 * dp.
 */
package talmelia.pro.library;

import android.app.Application;
import android.graphics.Typeface;

import talmelia.pro.library.commons.AppUtils;

public class cPro extends Application {


    private void initFonts() {
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
        // Each Typeface is created only if its AppUtils field is still null, so a value already
        // present is kept.
        if (AppUtils.fontAwesomeBrands == null)
            AppUtils.fontAwesomeBrands = Typeface.createFromAsset(getAssets(), "fonts/fa-brands-400.ttf");
        if (AppUtils.fontAwesomeRegular == null)
            AppUtils.fontAwesomeRegular = Typeface.createFromAsset(getAssets(), "fonts/fa-regular-400.ttf");
        if (AppUtils.fontAwesomeSolid == null)
            AppUtils.fontAwesomeSolid = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");

        if (AppUtils.fontAwesome5Solid == null)
            AppUtils.fontAwesome5Solid = Typeface.createFromAsset(getAssets(), "fonts/fa-5-solid-900.otf");
        if (AppUtils.fontAwesome5Regular == null)
            AppUtils.fontAwesome5Regular = Typeface.createFromAsset(getAssets(), "fonts/fa-5-regular-400.otf");
        if (AppUtils.fontAwesome5Brands == null)
            AppUtils.fontAwesome5Brands = Typeface.createFromAsset(getAssets(), "fonts/fa-5-brands-400.otf");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so the AppUtils fonts and sizes are set by the time
        // views read them.
        initFonts();
        AppUtils.screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        AppUtils.screenHeightPx = getResources().getDisplayMetrics().heightPixels;
        // The sides are swapped when in landscape, so screenWidthPx always holds the shorter side.
        // Example: 2400x1080 is stored as 1080 wide and 2400 high.
        if (AppUtils.screenWidthPx > AppUtils.screenHeightPx) {
            int t = AppUtils.screenWidthPx;
            AppUtils.screenWidthPx = AppUtils.screenHeightPx;
            AppUtils.screenHeightPx = t;
        }
        AppUtils.density = getResources().getDisplayMetrics().density;
        // Dividing by density converts pixels to dp, and the int cast truncates. Example: 1080 px
        // at density 2.75 gives 392.7, stored as 392.
        AppUtils.screenWidthDp = (int) (AppUtils.screenWidthPx / AppUtils.density);
        AppUtils.screenHeightDp = (int) (AppUtils.screenHeightPx / AppUtils.density);
    }
}
