/*
 * Shows the keyboard for the listener's field; SearchFocusListener posts it after focus arrives.
 */
package talmelia.pro.library;

class FocusScrollRunnable implements Runnable {
	final SearchFocusListener listener;

	FocusScrollRunnable(SearchFocusListener l) {
		listener = l;
	}
	
	@Override
	public void run() {
		listener.screen.showKeyboard(listener.editText);
	}

}
