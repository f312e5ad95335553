package talmelia.pro.library;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command: launches the app as Android does and prints what each screen shows,
 * after each of the steps given in -Dsteps ("click:Text", "click:@id", "type:@id=text", "back",
 * "wait:Text", "ime:@id" (the keyboard's action key, e.g. send), "swipe:Text=-0.9" (a finger drawn
 * from it by that part of the screen's width, to the left when negative), "scroll:@id" (a list to
 * its end), "allow" (the permissions asked for), "pick:/path/photo.jpg" (the gallery's answer),
 * separated by ";"). "#tag" finds a view by its tag.
 */
@RunWith(AppTestRunner.class)
public class AppRun {

	@Test
	public void run() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		show(app, "start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			if (step.startsWith("click:")) app.click(step.substring(6));
			else if (step.startsWith("type:")) {
				String[] kv = step.substring(5).split("=", 2);
				app.type(kv[0], kv[1]);
			} else if (step.startsWith("swipe:")) {
				String[] kv = step.substring(6).split("=", 2);
				app.swipe(kv[0], Float.parseFloat(kv[1]));
			} else if (step.startsWith("ime:")) app.pressImeAction(step.substring(4));
			else if (step.startsWith("scroll:")) app.scrollToEnd(step.substring(7));
			else if (step.equals("back")) app.back();
			else if (step.equals("allow")) app.allowPermissions();
			else if (step.startsWith("pick:")) app.pickPhoto(Uri.fromFile(new File(step.substring(5))));
			else if (step.startsWith("wait:")) app.waitForText(step.substring(5));
			else throw new IllegalArgumentException("unknown step " + step);
			app.idle(500);
			show(app, step);
		}
	}

	private static int shownOutside = 0;

	private static void show(AppDriver app, String step) {
		System.out.println("== " + step + ": " + app.current().getClass().getSimpleName());
		System.out.print(app.screenText());
		for (; shownOutside < app.outside.size(); shownOutside++) System.out.println("(for another app: " + app.outside.get(shownOutside) + " " + app.outside.get(shownOutside).getExtras() + ")");
	}
}
