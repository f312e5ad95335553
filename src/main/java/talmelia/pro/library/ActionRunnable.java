/*
 * Runs the action chosen on an ActionDispatcher: 2 opens the FAQ screen, 3 shares with friends, 1
 * opens the store listing, and any other value does nothing.
 */
package talmelia.pro.library;

import android.content.Intent;

class ActionRunnable implements Runnable {
	final ActionDispatcher dispatcher;

	ActionRunnable(ActionDispatcher d) {
		dispatcher = d;
	}

	@Override
	public void run() {
		if (dispatcher.action == 2) {
			Intent intent = new Intent(dispatcher.screen, Faq.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			dispatcher.screen.startActivity(intent);
		} else if (dispatcher.action == 3) {
			dispatcher.screen.shareWithFriends();
		} else if (dispatcher.action == 1) {
			dispatcher.screen.openStoreListing();
		}
	}		
}
