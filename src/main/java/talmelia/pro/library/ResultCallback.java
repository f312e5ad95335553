/*
 * Callback with start, success, error and finish hooks, all taking no arguments.
 */
package talmelia.pro.library;

public interface ResultCallback{
	public void onStart();
	public void onSuccess();
	public void onError();
	public void onFinish();
}
