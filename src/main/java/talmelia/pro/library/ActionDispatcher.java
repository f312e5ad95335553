package talmelia.pro.library;

/**
 * Can run on any thread. It posts the main screen's action (ActionRunnable: 1 opens the store
 * listing, 2 the FAQ, 3 shares the app) onto the screen's UI thread.
 */
class ActionDispatcher implements Runnable {
	final MainScreen_Integrated screen;
	final int action;

	ActionDispatcher(MainScreen_Integrated m, int a) {
		screen = m;
		action = a;
	}

	@Override
	public void run() {
		screen.runOnUiThread(new ActionRunnable(this));
	}
}
