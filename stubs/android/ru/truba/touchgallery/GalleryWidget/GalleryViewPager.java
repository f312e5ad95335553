/*
 * Stand-in for TouchGallery's GalleryViewPager (a library that isn't served): a ViewPager of
 * photos whose mCurrentView is the image view of the page shown, as its adapter sets it.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
	/** The image view of the page shown. */
	public ImageView mCurrentView;

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
