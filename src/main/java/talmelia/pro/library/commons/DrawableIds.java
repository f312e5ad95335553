package talmelia.pro.library.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file behind a picked image's Uri (commons.PathUtils.getPathFromUri is this too).
 */
public class DrawableIds {

	/**
	 * The file path of a file: Uri, or the data column of a content: Uri; "" when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return "";
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath() == null ? "" : uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				return path == null ? "" : path;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return "";
	}
}
