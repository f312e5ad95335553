/*
 * Numeric constants; notifierId is passed to notify alongside each per-search tag.
 */
package talmelia.pro.library;

public final class NotificationIds{
	public static final int notifierId = 2131820573;
    public static final int notifierChannelNameId = 2131820671;
}
