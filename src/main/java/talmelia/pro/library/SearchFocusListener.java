/*
 * Reacts to focus changes on the main screen's search field, and both cases hide the panel.
 * Gaining focus sets gridEnabled, enlarges the text and hides the side and action views. It shows
 * the clear button only for non-empty text and posts a FocusScrollRunnable to bring up the
 * keyboard. Losing focus restores the layout and submits the search if gridEnabled is set.
 */
package talmelia.pro.library;

import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

class SearchFocusListener implements View.OnFocusChangeListener {
	final MainScreen_Integrated screen;
	final EditText editText;
	
	SearchFocusListener(MainScreen_Integrated m, EditText e) {
		screen = m;
		editText = e;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hide panel
		screen.setPanelState(MainScreen_Integrated.PanelState.HIDE);

		// show/hide clear button depending on focus
		if (hasFocus == true) {
			screen.gridEnabled = true;

			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			screen.findViewById(ViewIds.searchSideView).setVisibility(View.GONE);
			screen.findViewById(ViewIds.searchActionView).setVisibility(View.GONE);
			screen.findViewById(ViewIds.clearButton).setVisibility((editText.getText().toString().equals("")) ? View.GONE : View.VISIBLE);
		} else {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			screen.findViewById(ViewIds.searchSideView).setVisibility(View.VISIBLE);
			screen.findViewById(ViewIds.searchActionView).setVisibility(View.VISIBLE);
			screen.findViewById(ViewIds.clearButton).setVisibility(View.GONE);

			// issue search
			if (screen.gridEnabled == true) {
				screen.submitSearch();
			}
		}
		
		if ((hasFocus == true) && (editText.isEnabled() && editText.isFocusable())) {
			// Posted so that the keyboard request runs after the focus change has finished.
			editText.post(new FocusScrollRunnable(this));
		}
	}

}
