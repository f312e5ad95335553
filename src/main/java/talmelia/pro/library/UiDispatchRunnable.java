/*
 * Calls loadMore on the dispatcher's screen with its index; UiDispatcher runs it through
 * runOnUiThread.
 */
package talmelia.pro.library;

class UiDispatchRunnable implements Runnable {
	final UiDispatcher dispatcher;

	UiDispatchRunnable(UiDispatcher u) {
		dispatcher = u;
	}

	@Override
	public void run() {
		dispatcher.screen.loadMore(dispatcher.index);
	}

}
