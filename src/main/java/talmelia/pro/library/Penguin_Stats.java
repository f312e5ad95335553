/*
 * Activity that shows reward-book progress. It reads a progress string, a level specification and
 * the current level from the launching intent's extras, then builds its views in code inside a
 * container supplied by the layout, under the title. At the last level it shows a congratulations
 * panel with a trophy and the royalty badge. Below that level it shows a current-to-next badge row
 * and then one row per required step, each with either a progress bar or a trophy. Rows are
 * stacked by chaining RelativeLayout BELOW rules on generated view ids, so each row depends on the
 * previous row's id. Some step rows are tappable and hand off to the main screen through a static
 * action code in AppUtils.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;

// shows reward book progress info
public class Penguin_Stats extends FragmentActivity implements View.OnClickListener,
		DialogResultListener {
	/* data indicating the current progress of reward book items */
	private String progressData = "";
	/* data indicating which steps need to be completed for each level */
	private String levelSpec = "";
	/* the current level */
	private int currentLevel = 0;
	/* the maximum # of levels */
	private int maxLevel = 6;
	/* table that spells out appropriate actions for reward rows */
	private String actionTable =
			// key::action::detail
			"0::run a search::\n" +
					"1::select a different category::\n" +
					"2::open an individual listing::\n" +
					"3::add/update the profile photo::Account > My Profile\n" +
					"4::contact a poster::\n" +
					"5::ask a question about a listing::\n" +
					"6::add a posting to your favorites::\n" +
					"7::post a new listing::\n" +
					"8::edit one of your listings::\n" +
					"9::flag an inappropriate listing::\n" +
					"10::install the cPro app::\n" +
					"11::save a search::\n" +
					"12::share a listing with a friend by email/text::\n" +
					"13::share a listing on Twitter or Facebook::\n" +
					"14::check out a sponsored ad::\n" +
					"15::share the cPro app by text/email::Front page > Share the app\n" +
					"16::share the cPro app by text/email::Front page > Share the app\n" +
					"17::share the cPro app on Twitter or Facebook::Front page > Share the app\n" +
					"18::print a listing::\n" +
					"19::rate the cPro app!::tap here\n" +
					"20::rate a cPro poster::\n";

	/**
	 * Title from the layout; its id is the anchor for the first view added below it in both
	 * display modes.
	 */
	private TextView titleView;
	/**
	 * RelativeLayout from the layout that receives every generated row; it is assigned in onCreate
	 * before either show method runs.
	 */
	private RelativeLayout container;


	/**
	 * shows max level congratulations
	 */
	private void showCongratulations() {
		// Replaces the title text, then stacks a message, a 48dp trophy, a 64dp royalty badge and
		// its label from top to bottom, each placed BELOW the previous view's generated id.
		titleView.setText("Congratulations!");
		container.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp;
		TextView tv;

		tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, AppUtils.dpToPx(40), 0, 0);
		lp.addRule(RelativeLayout.BELOW, titleView.getId());
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setText("You made it!");
		container.addView(tv);

		int cs = AppUtils.dpToPx(64);
		int iconSize = AppUtils.dpToPx(48);
		ImageView icon = new ImageView(this);
		// add trophy
		icon.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, tv.getId());
		lp.setMargins(0, AppUtils.dpToPx(40 - 20), 0, 0);
		icon.setLayoutParams(lp);
		icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.trophy, null));
		container.addView(icon);
		// Keeps the trophy so its id can still be used after icon is reused for the royalty image,
		// which is placed below it.
		ImageView trophy = icon;

		// add royalty
		icon = new ImageView(this);
		icon.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(cs, cs);
		lp.addRule(RelativeLayout.BELOW, trophy.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, AppUtils.dpToPx(60 - 40), 0, 0);
		icon.setLayoutParams(lp);
		icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.royalty, null));
		container.addView(icon);

		// add tv
		tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, icon.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 0, AppUtils.dpToPx(40 - 20));
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setText("royalty");
		container.addView(tv);
	}

	// adds a 'x to y' row with the specified view to the left
	private RelativeLayout createTransitionRow(int outgoingViewId) {
		RelativeLayout rl;
		RelativeLayout.LayoutParams lp;
		TextView tv;

		rl = new RelativeLayout(this);
		rl.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The strip sits to the right of the given view, top-aligned with it, and is then pushed
		// 20dp down from that top.
		lp.addRule(RelativeLayout.RIGHT_OF, outgoingViewId);
		lp.addRule(RelativeLayout.ALIGN_TOP, outgoingViewId);
		lp.setMargins(0, AppUtils.dpToPx(40 - 20), 0, 0);
		rl.setGravity(Gravity.CENTER_VERTICAL);
		rl.setLayoutParams(lp);

		// dashes never take more than a sixth of the screen width
		int dashLength = AppUtils.dpToPx(60);
		// Example: if 60dp is 120px on a 600px-wide screen, the limit is 600 / 6 = 100px, so each
		// dash is 100px; on a 900px screen the dash stays at 120px.
		if (dashLength > AppUtils.screenWidthPx / 6) {
			dashLength = AppUtils.screenWidthPx / 6;
		}

		// add left dash
		RelativeLayout dash1 = new RelativeLayout(this);
		dash1.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				dashLength,
				AppUtils.dpToPx(8 - 4));
		// Both dashes share this background, are 4dp tall with an 8dp top offset, and are drawn
		// with a software layer.
		int backId = DrawableIds.dash;
		dash1.setBackgroundResource(backId);
		lp.setMargins(0, AppUtils.dpToPx(16 - 8), 0, 0);
		dash1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		dash1.setLayoutParams(lp);
		rl.addView(dash1);

		// add text
		tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The label sits between the two dashes: it is RIGHT_OF the first dash, and the second
		// dash is placed RIGHT_OF the label.
		lp.addRule(RelativeLayout.RIGHT_OF, dash1.getId());
		lp.setMargins(AppUtils.dpToPx(8), 0, AppUtils.dpToPx(16 - 8), 0);
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setText("to");
		rl.addView(tv);

		// add right dash
		dash1 = new RelativeLayout(this);
		dash1.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				dashLength,
				AppUtils.dpToPx(8 - 4));
		lp.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		dash1.setBackgroundResource(backId);
		lp.setMargins(0, AppUtils.dpToPx(16 - 8), 0, 0);
		dash1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		dash1.setLayoutParams(lp);
		rl.addView(dash1);

		return rl;
	}

	/**
	 * Builds one centred row of current badge, "to" strip and next badge, each placed RIGHT_OF the
	 * piece before it, so the pieces must be created in this order. This runs only below the last
	 * level, so currentLevel + 1 is at most 5 and is still a valid badge.
	 */
	private RelativeLayout createBadgeRow(int topReference) {
		RelativeLayout rl;
		RelativeLayout.LayoutParams lp;


		// create a row with the elements...
		rl = new RelativeLayout(this);
		rl.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, topReference);
		lp.setMargins(0, AppUtils.dpToPx(40 - 10), 0, 0);
		rl.setGravity(Gravity.CENTER);
		rl.setLayoutParams(lp);

		RelativeLayout sub;
		// -1 adds no horizontal anchor, which makes this badge the leftmost piece.
		sub = createBadgeView(currentLevel, -1);
		rl.addView(sub);

		sub = createTransitionRow(sub.getId());
		rl.addView(sub);

		sub = createBadgeView(currentLevel + 1, sub.getId());
		rl.addView(sub);

		return rl;
	}

	// returns a badge container for the specified level
	private RelativeLayout createBadgeView(int level, int referenceId) {
		// Valid levels run from 0 to maxLevel - 1, that is 0 to 5; any other value falls back to
		// the novice badge (0).
		if (level < 0 || level >= maxLevel) {
			level = 0;
		}

		RelativeLayout rl;
		ImageView icon;
		RelativeLayout.LayoutParams lp;
		TextView tv;
		String levelName = "";


		// add the main layout
		rl = new RelativeLayout(this);
		rl.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The badge is anchored horizontally only when a reference id is given; -1 leaves it at
		// the start of the row.
		if (referenceId > -1) {
			lp.addRule(RelativeLayout.RIGHT_OF, referenceId);
		}
		rl.setGravity(Gravity.CENTER);
		rl.setLayoutParams(lp);
		int pad = AppUtils.dpToPx(5);
		rl.setPadding(pad, pad, pad, pad);


		// -- view --
		icon = new ImageView(this);
		icon.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(36),
				AppUtils.dpToPx(36));
		icon.setLayoutParams(lp);
		Resources r = getResources();
		// Icon and label start as novice and are overwritten by the switch below for levels 1 to
		// 5.
		int id = DrawableIds.novice;
		icon.setImageDrawable(ResourcesCompat.getDrawable(r, id, null));
		rl.addView(icon);

		tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, icon.getId());
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setText("novice");
		rl.addView(tv);

		switch (level) {
			case 0:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
				levelName = "novice";
				break;
			case 1:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.master, null));
				levelName = "master";
				break;
			case 2:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.expert, null));
				levelName = "expert";
				break;
			case 3:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.wizard, null));
				levelName = "wizard";
				break;
			case 4:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.knight, null));
				levelName = "knight";
				break;
			case 5:
				icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.royalty, null));
				levelName = "royalty";
				break;
			default:
				icon.setImageBitmap(null);
		}
		tv.setText(levelName);

		return rl;
	}


	// adds progress info for rewards to the view
	private void showRemainingSteps() {
		// add hierarchy of level, current, next (e.g. novice, x, master)
		RelativeLayout rl;
		RelativeLayout.LayoutParams lp;

		// The badge row hangs under the title and the "remaining steps:" label under the badge
		// row; the step rows then chain below that label.
		rl = createBadgeRow(titleView.getId());
		container.addView(rl);

		// add information regarding the remaining steps; first, (remaining steps) tv
		TextView tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, rl.getId());
		lp.setMargins(AppUtils.dpToPx(40), AppUtils.dpToPx(40 - 10), 0, 0);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.LEFT);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setText("remaining steps:");
		container.addView(tv);

		// next, extract rewards specifications and previous progress
		String lv = "lvl" + (currentLevel + 1);
		String rewardElements[] = new String[0];
		String row[];
		String rewards[] = levelSpec.split(";");
		for (String reward : rewards) {
			row = reward.split("__");
			if (row.length == 2 && lv.equals(row[0])) {
				rewardElements = row[1].split(",");
			}
		}
		// extract progress to map
		Map<String, String> progMap = new HashMap<String, String>();
		// progressData is a list of counts separated by ":_", where the position is the action
		// key. For example "4:_:_2" maps "0" to "4" and "2" to "2". Empty positions are left out
		// of the map and count as no progress.
		String rows[] = progressData.split(":_");
		for (int i = 0; i < rows.length; i++) {
			if (!"".equals(rows[i])) {
				progMap.put("" + i, rows[i]);
			}
		}

		int req;
		int refView;
		refView = tv.getId();
		// Each element is count-keys; for example "3-0" means three of action 0. Elements that do
		// not split into exactly two non-empty parts on '-' are skipped. Each created row becomes
		// the BELOW anchor for the next one, so rows stack in spec order.
		for (int i = 0; i < rewardElements.length; i++) {
			String[] recipRow = rewardElements[i].split("-");
			if (recipRow.length != 2 ||
					"".equals(recipRow[0]) ||
					"".equals(recipRow[1])) {
				continue;
			}
			req = AppUtils.parseIntInRange(recipRow[0], 0, 0, Integer.MAX_VALUE);
			rl = createStepRow(req, recipRow[1], progMap, refView);
			container.addView(rl);
			refView = rl.getId();
		}
	}


	/**
	 * Only keys 15, 16 and 19 navigate; any other key does nothing. The action code (1 for rating,
	 * 2 for sharing) is stored in static AppUtils.mainScreenAction before the activity starts.
	 * CLEAR_TOP together with SINGLE_TOP reuses an existing MainScreen_Integrated instance in the
	 * task and removes activities above it, rather than starting a new copy.
	 */
	private void launchMainScreen(String landingObject) {
		if ("15".equals(landingObject) ||
				"16".equals(landingObject) ||
				"19".equals(landingObject)) {
			Intent i = new Intent(this, MainScreen_Integrated.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if ("19".equals(landingObject)) {
				AppUtils.mainScreenAction = 1;
			} else if ("15".equals(landingObject) || "16".equals(landingObject)) {
				AppUtils.mainScreenAction = 2;
			}
			startActivity(i);
		}
	}

	// adds a step row
	private RelativeLayout createStepRow(int requiredCount, String recips, Map<String, String> progMap, int refView) {
		// extract progress info
		String[] tokens = recips.split("\\|");
		// recips is a list of action keys separated by '|'. The counts of all its keys are summed,
		// and the first non-empty key picks the action text. Example: "15|16" with progress
		// {"15":"1","16":"2"} gives key "15" and elementsDone 3.
		String key = "", tmpStr;
		int elementsDone = 0, val;

		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() <= 0) {
				continue;
			}
			tmpStr = tokens[i];
			if ("".equals(key)) {
				key = tmpStr;
			}
			if (progMap.containsKey(tmpStr)) {
				// Counts are read through AppUtils.parseIntInRange; keys missing from progMap add
				// nothing.
				val = AppUtils.parseIntInRange(progMap.get(tmpStr), 0, 0, Integer.MAX_VALUE);
				elementsDone += val;
			}
		}

		// add the container
		RelativeLayout rl = new RelativeLayout(this);
		rl.setId(AppUtils.generateViewId());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, refView);
		lp.setMargins(0, AppUtils.dpToPx(10), 0, 0);
		rl.setGravity(Gravity.CENTER);
		int pad = AppUtils.dpToPx(30);
		rl.setPadding(pad, 0, pad, 0);
		rl.setLayoutParams(lp);

		String action = "";
		String actionDetail = "";
		// Looks key up in actionTable. String.split drops trailing empty fields, so "0::run a
		// search::" yields two parts and leaves actionDetail empty, while row 3 also yields its
		// menu path as the detail.
		String actions[] = actionTable.split("\n");
		String actRow[];
		for (String a : actions) {
			actRow = a.split("::");
			if (actRow.length > 0 && key.equals(actRow[0])) {
				if (actRow.length >= 2) {
					action = actRow[1];
				}
				if (actRow.length >= 3) {
					actionDetail = actRow[2];
				}
			}
		}
		// The empty container is still returned and added by the caller, so it keeps the BELOW
		// chain intact for the rows after it.
		if ("".equals(action)) { // skip action rows that are not found
			return rl;
		}
		// Completed multi-count steps show their count; for example, required 3 and done 3 for key
		// 7 gives "post a new listing (x3)". Steps that need only one show no suffix.
		if (elementsDone >= requiredCount && requiredCount > 1) {
			action += " (x" + requiredCount + ")";
		}

		// Once the rate step has any progress, its "tap here" hint is dropped, and the row is not
		// made tappable below.
		if ("19".equals(key) && elementsDone > 0) {
			actionDetail = "";
		}
		// The detail is shown on a second, smaller grey line; the whole string is rendered as HTML
		// through AppUtils.fromHtml.
		if (!"".equals(actionDetail)) {
			action += "<br><small><font color=\"#aaaaaa\">(" + actionDetail + ")</font></small>";
		}

		// add the instructional text
		LinearLayout liney = new LinearLayout(this);
		rl.setId(AppUtils.generateViewId());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The row is horizontal: the text takes weight 1 and the bar or trophy container also
		// takes weight 1, so each gets half of the row width.
		liney.setOrientation(LinearLayout.HORIZONTAL);
		liney.setGravity(Gravity.CENTER_VERTICAL);
		liney.setLayoutParams(llp);
		rl.addView(liney);

		TextView tv = new TextView(this);
		tv.setId(AppUtils.generateViewId());
		llp = new LinearLayout.LayoutParams(
				0,
				LayoutParams.WRAP_CONTENT,
				1);
		llp.setMargins(0, 0, AppUtils.dpToPx(10), 0);
		tv.setLayoutParams(llp);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setText("");
		tv.setGravity(Gravity.RIGHT);
		tv.setText(AppUtils.fromHtml(action));
		liney.addView(tv);

		// the rate-the-app row is tappable until it's done
		if ("19".equals(key) && elementsDone == 0) {
			// The accent colour marks the row as tappable; the key is copied into a final local
			// for the anonymous listener.
			tv.setTextColor(AppUtils.accentColor(this));
			final String setMe = key;
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchMainScreen(setMe);
				}
			});
		}

		// check clicks on share app elements...
		if ("15".equals(key) || "16".equals(key)) {
			// Share-app rows stay tappable whether or not they are done, unlike the rate row.
			tv.setTextColor(AppUtils.accentColor(this));
			final String setMe = key;
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchMainScreen(setMe);
				}
			});
		}

		// either one or two views; either progress bar or check mark
		if (elementsDone < requiredCount) {

			// add the progress bar
			int height = AppUtils.dpToPx(20 - 6), textSize = 10;
			// The bar is a horizontal LinearLayout split by weights: the fill gets progress and
			// the remainder gets 1 - progress.
			LinearLayout bar = new LinearLayout(this);
			bar.setId(AppUtils.generateViewId());
			llp = new LinearLayout.LayoutParams(
					0,
					height,
					1);

			bar.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.progressBackground, null));
			bar.setLayoutParams(llp);
			liney.addView(bar);


			// In this branch elementsDone is below requiredCount; the clamps keep both weights
			// within 0 to 1. Example: 3 of 10 gives a fill of 0.3 and a remainder of 0.7.
			float progress = 1f * elementsDone / requiredCount;
			if (progress <= 0) {
				progress = 0;
			}
			if (progress >= 1) {
				progress = 1;
			}

			// add the fill
			LinearLayout pfill = new LinearLayout(this);
			pfill.setId(AppUtils.generateViewId());
			llp = new LinearLayout.LayoutParams(
					0,
					height,
					progress);
			pfill.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.progressFill, null));
			pfill.setLayoutParams(llp);
			pfill.setGravity(Gravity.CENTER_VERTICAL);
			bar.addView(pfill);

			// add the rest
			LinearLayout pt = new LinearLayout(this);
			pfill.setId(AppUtils.generateViewId());
			llp = new LinearLayout.LayoutParams(
					0,
					height,
					1 - progress);
			pt.setLayoutParams(llp);
			pt.setGravity(Gravity.CENTER_VERTICAL);
			bar.addView(pt);


			// add the box with progress fractional info
			tv = new TextView(this);
			tv.setId(AppUtils.generateViewId());
			lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			tv.setPadding(AppUtils.dpToPx(10), 0, AppUtils.dpToPx(10), AppUtils.dpToPx(3));
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			// The fraction label goes into the larger part: at 0.6 it is white inside the fill, at
			// 0.3 it is grey inside the remainder.
			tv.setText("" + elementsDone + " / " + requiredCount);
			// text color depends on percentage...if bar is
			// at least/more than 50% filled, font color = white
			if (progress >= 0.5f) {
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setGravity(Gravity.LEFT);
				pfill.addView(tv);
			} else {
				tv.setTextColor(Color.parseColor("#555555"));
				tv.setGravity(Gravity.RIGHT);
				pt.addView(tv);
			}
		} else {
			// add the check mark,
			int checkSize = AppUtils.dpToPx(32);

			// add a container rl and stretch it
			RelativeLayout subRL = new RelativeLayout(this);
			// A completed step gets a 32dp trophy in a weight-1 container in place of the bar.
			subRL.setId(AppUtils.generateViewId());
			llp = new LinearLayout.LayoutParams(
					0,
					checkSize,
					1);
			subRL.setLayoutParams(llp);
			liney.addView(subRL);

			// add the accolade (trophy)
			ImageView check = new ImageView(this);
			check.setId(AppUtils.generateViewId());
			lp = new RelativeLayout.LayoutParams(checkSize, checkSize);
			check.setLayoutParams(lp);
			Drawable d = ResourcesCompat.getDrawable(getResources(), DrawableIds.trophy, null);
			check.setImageDrawable(d);
			subRL.addView(check);
		}

		return rl;
	}

	// OnClickListener implementation
	@Override
	public void onClick(View v) {

		// Only the close button is given this listener, in onCreate.
		if (v.getId() == ViewIds.closeButton) {
			finish();
		}

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Passes this activity to AppUtils on every resume, after the superclass call.
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.penguinStats);

		// pull parameters
		Bundle extras = getIntent().getExtras();
		// Extras: r is the progress string, l the level spec and s the current level; a missing
		// key keeps the field default (empty string, or level 0).
		if (extras != null) {
			if (extras.containsKey("r")) {
				progressData = extras.getString("r");
			}
			if (extras.containsKey("l")) {
				levelSpec = extras.getString("l");
			}
			if (extras.containsKey("s")) {
				currentLevel = extras.getInt("s");
			}
		}
		// An empty or missing spec, or a negative level, closes the activity. "".equals(null) is
		// false, so the null test that follows still runs without throwing.
		if ("".equals(levelSpec) || levelSpec == null || currentLevel < 0) {
			finish();
		}
		// Levels past the last are clamped to 5, which leads to the congratulations panel.
		if (currentLevel >= maxLevel) {
			currentLevel = maxLevel - 1;
		}

		Button button;
		button = (Button) findViewById(ViewIds.closeButton);
		button.setOnClickListener(this);

		container = (RelativeLayout) findViewById(ViewIds.container);
		titleView = (TextView) findViewById(ViewIds.title);

		// Level 5 (maxLevel - 1) is the final level.
		if (currentLevel == 5) {
			showCongratulations();
		} else {
			showRemainingSteps();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDialogResult(String tag, boolean canceled, CharSequence input) {
		if (!canceled && tag.startsWith("alert:")) {
			int dialogId = -1;
			try {
				tag = tag.split(":")[1];
				dialogId = Integer.parseInt(tag);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the activity on key release and consumes the event; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}


}
