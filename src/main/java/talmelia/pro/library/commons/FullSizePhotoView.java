/*
 * Full-screen activity that shows one image file, named by the "imageFileName" extra, in a
 * zoomable view with close and save buttons. onCreate finishes at once when no path is given.
 * Otherwise it loads the bitmap through AppUtils.loadScaledBitmap with 4096 limits and hides the
 * progress layout only after loading succeeds. Saving copies the file into the gallery directory
 * under a random name and asks the media scanner to index the copy.
 */
package talmelia.pro.library.commons;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import talmelia.pro.library.TouchImageView;

import java.io.File;

public class FullSizePhotoView extends androidx.fragment.app.FragmentActivity implements DialogResultListener, View.OnClickListener {
	private TouchImageView photoView;
	private String imagePath;
	
	private void saveToGallery() {
		File dir = AppUtils.getGalleryDir(this);
		
		// Math.random() in [0,1) times 900000000 plus 100000000 gives a nine-digit number from
		// 100000000 to 999999999, so every name has the same length.
		int newName = (int)(Math.random()*900000000)+100000000;
		File dest = new File(dir, "photo."+newName+".jpg");
		File source = new File(imagePath);
		// A failed copy is swallowed, and the dest.exists() check below then decides whether any
		// success message appears.
		try {
			AppUtils.copyFile(source.getPath(), dest.getPath());
		}
		catch (Exception ex) {	}
		
		if (dest.exists()) {
			String [] files = new String[1]; 
			files[0] = dest.toString();
			// Scanning makes the new file show up in gallery apps, and the completion callback
			// does nothing.
			MediaScannerConnection.scanFile(this, files, null, 
	        		new MediaScannerConnection.OnScanCompletedListener() {
	        	@Override
				public void onScanCompleted(String path, Uri uri) { }
	        });
			Toast.makeText(this, "Photo saved to Gallery as:\nphoto."+newName+".jpg", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDialogResult(String tag, boolean canceled, CharSequence enteredText) {
		if (!canceled && tag.startsWith("alert:")) {
			try {
				Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) { }
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == talmelia.pro.library.ViewIds.closeButton) {
			finish();
		}
		if (v.getId() == talmelia.pro.library.ViewIds.saveButton) {
			saveToGallery();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is set, so it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		setContentView(talmelia.pro.library.LayoutIds.fullSizePhotoView);
  		this.findViewById(talmelia.pro.library.ViewIds.closeButton).setOnClickListener(this);
  		this.findViewById(talmelia.pro.library.ViewIds.saveButton).setOnClickListener(this);

		photoView = (TouchImageView)findViewById(talmelia.pro.library.ViewIds.photoView);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("imageFileName") != null) {
				imagePath = bundle.getString("imageFileName");
			}
		}
		// Without a usable path there is nothing to show, so the activity closes.
		if (imagePath == null || imagePath.length()==0) {
			finish();
			return;
		}
		Bitmap b = AppUtils.loadScaledBitmap(imagePath, 4096, 4096);
		// If the bitmap cannot be loaded, the activity stays open with the progress layout left as
		// it was.
		if (b==null) { return; }

		photoView.setImageBitmap(b);
		photoView.setMaxZoom(4);
		photoView.setVisibility(View.VISIBLE);
		RelativeLayout progressLayout = (RelativeLayout)this.findViewById(talmelia.pro.library.ViewIds.progressLayout);
		// Hides the progress view only when the layout actually contains one.
		if (progressLayout!=null) {
			progressLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
	} 
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Reports this activity to the shared AppUtils hook once its fragments have resumed, as
		// WebResult does.
		AppUtils.onActivityResumed(this);
	}
}
