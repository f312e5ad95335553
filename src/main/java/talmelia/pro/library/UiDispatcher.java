/*
 * From any thread, schedules the screen's loadMore for the stored index on the UI thread.
 */
package talmelia.pro.library;

class UiDispatcher implements Runnable {
	final MainScreen_Integrated screen;
	final int index;

	UiDispatcher(MainScreen_Integrated m, int i) {
		screen = m;
		index = i;
	}

	@Override
	public void run() {
		screen.runOnUiThread(new UiDispatchRunnable(this));
	}
}
