/*
 * Shows a swipeable pager of images whose URLs come in the launching intent, and saves the image
 * on screen into a gallery directory. onCreate splits the "url_list" extra into photoUrls, picks
 * the start page and wires the adapter and the two buttons. Pressing save makes onClick derive
 * fileName from the current URL, then saveBitmap writes the view's bitmap under that name and
 * announceSaved requests a media scan and shows a toast. fileName is shared state: onClick must
 * set it before the other two read it.
 */
package talmelia.pro.library;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import talmelia.pro.library.commons.AppUtils;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class PhotoGallery extends FragmentActivity
			implements View.OnClickListener {

	private UrlPagerAdapter galleryAdapter = null;
	private GalleryViewPager viewPager = null;
	private File photoDirectory = null;
	/**
	 * Holds the name of the last save; both saveBitmap and announceSaved read it after onClick
	 * sets it.
	 */
	String fileName = "";
	private Toast toast = null;

	String[] photoUrls;

	public PhotoGallery() {
		super();
		// Starting with an empty array lets the length checks in onCreate and onClick work when
		// the intent carries no list.
		photoUrls = new String[0];
	}

	private File saveBitmap(ImageView imView) {
		if (imView == null) {
			return null;
		}
		// pull drawable from ImageView
		BitmapDrawable drawable = (BitmapDrawable) imView.getDrawable();
		if (drawable == null) {
			return null;
		}
		// extract Bitmap from drawable
		Bitmap bm = drawable.getBitmap();
		if (bm == null) {
			return null;
		}
		// save bitmap into the photo directory
		File imageFile = new File(photoDirectory, fileName);

		OutputStream fo = null;
		try {
			fo = new FileOutputStream(imageFile);
			// The format follows the extension: "cat.JPG" gives JPEG, "a.gif" gives JPEG, and
			// "a.webp", ".Jpg" or no extension give PNG, while the file keeps its original name.
			CompressFormat format = CompressFormat.PNG;
			if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
					fileName.endsWith(".JPG") || fileName.endsWith(".JPEG")) {
				format = CompressFormat.JPEG;
			}
			if (fileName.endsWith(".gif") || fileName.endsWith(".GIF")) {
				// GIF images are written as JPEG
				format = CompressFormat.JPEG;
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The image is compressed at quality 100 into memory first, and the whole byte array
			// is then written in one call.
			bm.compress(format, 100, out);
			fo.write(out.toByteArray());
		} catch (Exception e) {
			// Deleting the partial file on any failure makes the exists check below return null.
			imageFile.delete();
		}
		finally {
			try {
				fo.close();
			} catch (Exception e) {}
		}

		// Success is judged only by whether the file is present after the write.
		if (imageFile.exists()) {
			return imageFile;
		}
		return null;
	}

	private void announceSaved(File imageFile) {
	    // Tell the media scanner about the new file so that it is immediately available to the user.
		if (photoDirectory != null) {

    		// The completion callback does nothing, so the scan is not waited on.
    		MediaScannerConnection.scanFile(this, new String[] { imageFile.toString() }, null,
    		new MediaScannerConnection.OnScanCompletedListener() {
    		@Override
    		public void onScanCompleted(String path, Uri uri) {
    		}
    		});

			String msgTxt = "Saved to your Photo Gallery as:\n" + fileName;
			toast = Toast.makeText(getBaseContext(), msgTxt, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.photoCloseButton) {
			finish();
		}
		else if (v.getId() == ViewIds.photoSaveButton) {
			if (viewPager != null) {
				// determine which image is selected
				ImageView imView = viewPager.mCurrentView;
				if (imView == null) {
					return;
				}
				int imInx = viewPager.getCurrentItem();
				// The pager position is checked against photoUrls because the adapter was built
				// from the same array.
				if (imInx >= 0 && imInx < photoUrls.length) {
					String pUrl = photoUrls[imInx];
					String[] segs = pUrl.split("/");
					if (segs.length > 0) {
						fileName = segs[segs.length-1];
					}
					if (fileName.length() == 0) {
						// An empty last segment gets a random name such as c_photo123456789.png,
						// with the number between 0 and 999,999,999.
						fileName = "c_photo" + ((int) (1000000000 * Math.random())) + ".png";
					}
					File imageFile = saveBitmap(imView);
					if (imageFile != null) {
					    announceSaved(imageFile);
					}
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.photoGallery);

		photoDirectory = AppUtils.getGalleryDir(this);
		int inxPhoto = 0;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String listUrlStr = bundle.getString("url_list");
			if (listUrlStr.length() > 0) {
				// The URLs arrive as one string joined with "-:-".
				photoUrls = listUrlStr.split("-:-");
			}
			inxPhoto = bundle.getInt("starting_photo");
			// A negative or out-of-range index, or an empty list, falls back to the first page.
			if (inxPhoto < 0  || listUrlStr.length() == 0 || inxPhoto >= photoUrls.length) {
				// missing photo param, just show first available
				inxPhoto = 0;
			}
		}

		if (photoUrls.length == 0) {
			// finish() does not return, so the rest of onCreate still runs, with an empty adapter.
			finish();
		}

		Button b0 = (Button) findViewById(ViewIds.photoCloseButton);
		b0.setOnClickListener(this);

		Button b1 = (Button) findViewById(ViewIds.photoSaveButton);
		b1.setOnClickListener(this);

		ArrayList<String> urlList = new ArrayList<>();
		Collections.addAll(urlList, photoUrls);
		galleryAdapter = new UrlPagerAdapter(this, urlList);
		viewPager = (GalleryViewPager) findViewById(ViewIds.photoPager);
		// Keeps up to three pages on each side of the current one loaded.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(galleryAdapter);

		// Page 0 is the pager's default, so only a nonzero start needs setting.
		if (inxPhoto > 0) {
			viewPager.setCurrentItem(inxPhoto);
		}
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
