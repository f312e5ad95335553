package talmelia.pro.library;

/**
 * Final, so it cannot be subclassed. It holds a single constant.
 */
public final class LayoutIds2{
	public static final int mainLayout = 2131558400;
}
