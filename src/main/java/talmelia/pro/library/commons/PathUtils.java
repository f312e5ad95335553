package talmelia.pro.library.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of the images that the photo pickers hand back.
 */
public class PathUtils {

	/**
	 * The file path behind a picked image's Uri: a file Uri's path, or the file that the media
	 * store records for a content Uri; "" when there is none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) return "";
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath() == null ? "" : uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String path = column < 0 ? null : cursor.getString(column);
				if (path != null) return path;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return "";
	}
}
