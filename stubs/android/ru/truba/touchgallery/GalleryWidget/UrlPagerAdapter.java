/*
 * Stand-in for TouchGallery's UrlPagerAdapter (a library that isn't served): one page per photo
 * URL, each an image view that loads its photo over the network in the background.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class UrlPagerAdapter extends PagerAdapter {
	private final Context context;
	private final List<String> resources;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UrlPagerAdapter(Context context, List<String> resources) {
		this.context = context;
		this.resources = resources;
	}

	@Override
	public int getCount() {
		return resources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page is a plain ImageView without pinch zoom, unlike TouchGallery, whose pages are
		// zoomable touch image views; a photo that fails to load leaves its page blank.
		final ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		final String url = resources.get(position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
				}
				final Bitmap loaded = bitmap;
				if (loaded != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(loaded);
						}
					});
				}
			}
		}).start();
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		((GalleryViewPager) container).mCurrentView = (ImageView) object;
	}
}
