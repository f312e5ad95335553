package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.startup.InitializationProvider;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: starts the activities that the app starts,
 * finishes and returns from them, and reads or touches what the screen shows.
 */
public class AppDriver {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	private final Deque<Intent> requests = new ArrayDeque<>();
	/** What the app asked of other apps (mail, dialer, sharing, the store), which Android would open. */
	public final List<Intent> outside = new ArrayList<>();
	/** Every screen of the app that was started, in order. */
	public final List<Activity> started = new ArrayList<>();
	private final java.util.Map<WebView, String> reportedPages = new java.util.WeakHashMap<>();
	private Toast seenToast;
	private long seenToastAt;
	/** The drivers of the running test; AppTestRunner closes their screens after it. */
	private static final List<AppDriver> open = new ArrayList<>();

	/** Starts the manifest's launcher activity, optionally with a deep link's data. */
	public static AppDriver launch(Intent extra) {
		clearFileProviderFolders();
		Application app = RuntimeEnvironment.getApplication();
		// Android creates the manifest's content providers as the app's process starts: WorkManager's
		// initializer (androidx.startup) among them.
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extra != null) intent = extra.setComponent(intent.getComponent());
		AppDriver driver = new AppDriver();
		open.add(driver);
		driver.start(intent, -1);
		return driver;
	}

	/**
	 * Stops and destroys every screen still open, as Android does when the app goes, so that no
	 * screen's background work runs on into the next test.
	 */
	public static void closeAll() {
		for (AppDriver driver : open) {
			boolean resumed = true;
			while (!driver.stack.isEmpty()) {
				ActivityController<? extends Activity> done = driver.stack.pop();
				try {
					if (resumed) done.pause();
					done.stop().destroy();
				} catch (RuntimeException e) {
					// a screen that can't close cleanly is left as it is
				}
				resumed = false;
			}
		}
		open.clear();
	}

	/** FileProvider keeps the app's folders from the first test in a static cache; each test has its own. */
	private static void clearFileProviderFolders() {
		try {
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs work off the main thread, where the app's requests run. */
	public static <T> T inBackground(java.util.concurrent.Callable<T> work) {
		try {
			return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app and signs in, in the background as the app signs in again. */
	public static AppDriver launchSignedIn(String username, String password) {
		AppDriver app = launch(null);
		app.waitFor(MainScreen_Integrated.class);
		String result = inBackground(() -> talmelia.pro.library.commons.AppUtils.performLogin(RuntimeEnvironment.getApplication(), username, password));
		if (!result.equals("ok")) throw new AssertionError("sign-in: " + result);
		return app;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		// The system's permission dialog is no screen of the app: it stays unanswered (tests grant
		// permissions beforehand where they need them).
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return;
		try {
			ComponentName component = intent.getComponent();
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!stack.isEmpty()) stack.pop().destroy();
				requestCodes.clear();
				requests.clear();
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(cls, intent)) return;
			if (!stack.isEmpty()) stack.peek().pause();
			stack.push(Robolectric.buildActivity(cls, intent).setup());
			started.add(stack.peek().get());
			requestCodes.push(requestCode);
			requests.push(intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no activity " + intent, e);
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP, where an activity of the class is open: the ones above it close; with
	 * FLAG_ACTIVITY_SINGLE_TOP it gets the intent (true), else it closes too and a new one starts.
	 */
	private boolean clearTop(Class<? extends Activity> cls, Intent intent) {
		boolean open = false;
		// as Android does, an activity that is finishing is not reused
		for (ActivityController<? extends Activity> c : stack) open |= c.get().getClass() == cls && !c.get().isFinishing();
		if (!open) return false;
		boolean resumed = true;
		while (stack.peek().get().getClass() != cls || stack.peek().get().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			requestCodes.pop();
			requests.pop();
			if (resumed) done.pause();
			done.stop().destroy();
			resumed = false;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
			if (resumed) stack.peek().pause();
			stack.pop().stop().destroy();
			requestCodes.pop();
			requests.pop();
			return false;
		}
		if (resumed) stack.peek().pause();
		stack.peek().newIntent(intent).resume();
		return true;
	}

	/** Runs what the app has queued, starting and finishing activities, until quiet. */
	public void settle() {
		for (int round = 0; round < 200; round++) {
			ShadowLooper.idleMainLooper();
			boolean changed = false;
			Activity top = current();
			if (top != null) changed = reportPageLoads(top.getWindow().getDecorView());
			if (top != null) {
				ShadowActivity shadow = shadowOf(top);
				ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
				if (forResult != null) {
					// Robolectric logs every start in both lists: drop its twin, or it starts twice.
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					if (resolve(forResult.intent).getComponent() == null) outside.add(forResult.intent);
					else start(forResult.intent, forResult.requestCode);
					changed = true;
				} else if (top.isFinishing()) {
					finishTop(shadow);
					changed = true;
				}
			}
			// Starts from an activity come through its list above (next round, after a finish).
			Intent started = changed ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				if (resolve(started).getComponent() == null) outside.add(started);
				else start(started, -1);
				changed = true;
			}
			if (!changed) return;
		}
	}

	/**
	 * Robolectric's WebView loads nothing: each page that a WebView is asked to load is reported
	 * loaded to its client, once.
	 */
	private boolean reportPageLoads(View view) {
		boolean reported = false;
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
			if (url != null && client != null && !url.equals(reportedPages.get(web))) {
				reportedPages.put(web, url);
				client.onPageStarted(web, url, null);
				client.onPageFinished(web, url);
				reported = true;
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) reported |= reportPageLoads(((ViewGroup) view).getChildAt(i));
		}
		return reported;
	}

	private Intent resolve(Intent intent) {
		if (intent.getComponent() == null) {
			Application app = RuntimeEnvironment.getApplication();
			android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info != null) intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		return intent;
	}

	private void finishTop(ShadowActivity shadow) {
		ActivityController<? extends Activity> done = stack.pop();
		int requestCode = requestCodes.pop();
		Intent request = requests.pop();
		done.pause().stop().destroy();
		if (!stack.isEmpty()) {
			if (requestCode >= 0) {
				shadowOf(stack.peek().get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
			}
			stack.peek().resume();
		}
	}

	/** Lets time pass on the app's clock while background work runs, until done holds. */
	public void waitUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen shows:\n" + screenText());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Lets ms of the app's clock pass (in steps of 100 ms), running what falls due. */
	public void idle(long ms) {
		for (long passed = 0; passed < ms; passed += 100) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		settle();
	}

	public void waitFor(Class<? extends Activity> screen) {
		waitUntil(() -> screen.isInstance(current()), 20000);
	}

	public void waitForText(String text) {
		waitUntil(() -> screenText().contains(text), 20000);
	}

	public void back() {
		current().onBackPressed();
		settle();
	}

	/** The root views of what is shown: the current activity and any dialog on it. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Activity top = current();
		if (top != null) roots.add(top.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
		roots.addAll(popupWindows());
		return roots;
	}

	/** The popup windows (drop-down menus) that are shown. */
	private static List<View> popupWindows() {
		List<View> popups = new ArrayList<>();
		try {
			Object windows = android.view.WindowManagerGlobal.getInstance();
			java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
			views.setAccessible(true);
			for (Object v : (List<?>) views.get(windows)) {
				if (v.getClass().getName().endsWith("PopupDecorView") && ((View) v).isShown()) popups.add((View) v);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return popups;
	}

	/** The texts of the visible views, one per line, with the view's id name where it has one. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		for (View root : roots()) collect(root, sb);
		// A toast, for the 3.5 s of the app's clock that a long one shows.
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != seenToast) {
			seenToast = toast;
			seenToastAt = SystemClock.uptimeMillis();
		}
		if (toast != null && SystemClock.uptimeMillis() - seenToastAt < 3500) {
			sb.append("(toast) ").append(ShadowToast.getTextOfLatestToast().replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	private void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText();
			if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) text = "(" + tv.getHint() + ")";
			if (text.length() > 0) sb.append(idName(view)).append(text.toString().replace('\n', ' ')).append('\n');
			// A check box without a word shows its state, and its id ("@id" or "@number" touches it).
			else if (view instanceof CompoundButton) sb.append(idName(view).isEmpty() ? "[" + view.getId() + "] " : idName(view)).append(((CompoundButton) view).isChecked() ? "(on)" : "(off)").append('\n');
		}
		if (view instanceof WebView) sb.append(idName(view)).append("(web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(")\n");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID) return "";
		try {
			return "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
		} catch (Exception e) {
			return "";
		}
	}

	/** Finds a visible view by "@idName", by the text it shows or, for an empty text box, by "(hint)". */
	public View find(String what) {
		for (View root : roots()) {
			View v = find(root, what);
			if (v != null) return v;
		}
		throw new AssertionError("nothing shows " + what + "; screen shows:\n" + screenText());
	}

	private View find(View view, String what) {
		if (!view.isShown()) return null;
		if (what.startsWith("@") ? idName(view).equals("[" + what.substring(1) + "] ") || what.equals("@" + view.getId())
				: what.startsWith("#") ? what.substring(1).equals(view.getTag())
				: view instanceof TextView && ((TextView) view).getText().toString().equals(what)) return view;
		// An empty text box shows its hint, "(hint)" in screenText.
		if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null
				&& what.equals("(" + ((EditText) view).getHint() + ")")) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), what);
				if (found != null) return found;
			}
		}
		return null;
	}

	public void click(String what) {
		View v = find(what);
		while (!v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				// A row of a list (or of a drop-down menu): the list takes the click.
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
			v = (View) v.getParent();
		}
		v.performClick();
		settle();
	}

	/**
	 * Drags a finger from a visible view across the screen, as a swipe: by dxFraction of the
	 * screen's width (negative to the left), in small steps, then lets go and lets the app's
	 * animations run.
	 */
	public void swipe(String what, float dxFraction) {
		View v = find(what);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = current().getWindow().getDecorView();
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f, dx = dxFraction * root.getWidth();
		long start = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 10 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 100, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		settle();
	}

	/** Presses the keyboard's action key (send, go, done...) in a text field. */
	public void pressImeAction(String what) {
		TextView field = (TextView) find(what);
		field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/** Answers the app's last request outside itself for a result, as the gallery or the camera would. */
	public void answerOutside(int resultCode, Intent data) {
		shadowOf(current()).receiveResult(outside.remove(outside.size() - 1), resultCode, data);
		settle();
	}

	/** Answers the app's photo request with this photo, as the gallery would, once the app has sent it. */
	public void pickPhoto(Uri photo) {
		waitUntil(() -> !outside.isEmpty() && Intent.ACTION_CHOOSER.equals(outside.get(outside.size() - 1).getAction()), 20000);
		answerOutside(Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** Allows the permissions that the screen asked for last, as the user would in the system dialog. */
	public void allowPermissions() {
		ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
		int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		settle();
	}

	/**
	 * Scrolls a list ("@id") down to its end as a user would, on while more rows come in (until none
	 * has come for a second and a half).
	 */
	public void scrollToEnd(String what) {
		View v = find(what);
		int count = -1;
		long quietUntil = 0;
		while (System.currentTimeMillis() < quietUntil || count < 0) {
			int now = 0;
			if (v instanceof androidx.recyclerview.widget.RecyclerView) {
				androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v;
				now = list.getAdapter().getItemCount();
				list.scrollToPosition(now - 1);
			} else if (v instanceof android.widget.AbsListView) {
				android.widget.AbsListView list = (android.widget.AbsListView) v;
				now = list.getCount();
				list.setSelection(now - 1);
			}
			if (now != count) {
				count = now;
				quietUntil = System.currentTimeMillis() + 1500;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void type(String what, String text) {
		((EditText) find(what)).setText(text);
		settle();
	}
}
