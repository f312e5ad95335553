package talmelia.pro.library;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The last step of an accepted offer, which Offer_Action opens for the buyer with the offer's
 * record ("offerRecord"): the buyer takes a picture of the received item and pays the seller. The
 * first commit has no more of it than its name, so it shows just its heading.
 */
public class Offer_Completion extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.offerCompletion);
	}
}
