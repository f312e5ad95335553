package talmelia.pro.library;

/**
 * The code's names for the drawables of R.
 */
public final class DrawableIds {
	public static final int addLicenseIcon = R.drawable.add_license_icon;
	public static final int addPhotoIcon = R.drawable.add_photo_icon;
	public static final int doneIcon = R.drawable.done_icon;
	public static final int dropdownArrow = R.drawable.dropdown_arrow;
}
