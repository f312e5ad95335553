/*
 * Holds a fixed attribute index and styleable array as plain constants.
 */
package talmelia.pro.library;

public final class AttributeIds {
	public static final int attrIndex = 0;
	public static final int[] styleableAttrs = new int[]{2130968805};
}
