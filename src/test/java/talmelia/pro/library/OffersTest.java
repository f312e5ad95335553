/*
 * Drives the offer panel, the offers list, offer details and an accepted offer's screen, mostly by
 * starting each screen with the extras its caller would pass. Results are checked on screen and,
 * for a delivered offer, on the messaging server through conversationWith. That helper uses a test
 * account's id and key to list that user's conversations, picks the one about a listing, and reads
 * it. Where a request can't get through, a test follows the alert back to the main screen.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import standin.Accounts;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;

/**
 * Making an offer or contacting a poster, the offers list, an offer's details and an accepted
 * offer's meeting screen.
 */
@RunWith(AppTestRunner.class)
public class OffersTest {

	/** Opens the offer panel for a listing, with the extras that the screens opening it hand over. */
	static void openOfferPanel(AppDriver app, String posterId, String posterName, String postingId) {
		// The listing URL is built from the poster's id and the posting's id, so it fits the
		// listing being offered on.
		Intent offer = new Intent(app.current(), Offer_cPro.class).putExtra("poster_id", posterId).putExtra("posters_first_name", posterName)
				.putExtra("posting_id", postingId).putExtra("short_title", "Road bike").putExtra("cat_subcat", "sss::sss")
				.putExtra("listing_url", "https://s" + posterId + ".shopboard.example/l/" + postingId + "/").putExtra("img_server_ip", "im1.photos.example");
		app.current().startActivity(offer);
		app.waitFor(Offer_cPro.class);
	}

	@Test
	public void anOfferIsMadeFromAListingAndASecondOneWaitsForTheCooldown() {
		// The app is launched on a listing's link, and the sign-in runs while it loads.
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/l/101/")));
		assertEquals("ok", AppDriver.inBackground(() -> AppUtils.performLogin(RuntimeEnvironment.getApplication(), "bob", "bob123")));
		app.waitForText("[titleText] Oak dining table with four chairs");
		app.click("Make an offer");
		app.waitFor(Offer_cPro.class);
		String text = "Would you take 200 for the table? " + System.nanoTime();
		app.type("@messageInput", text);
		app.type("@priceInput", "200");
		app.click("Send");
		app.waitForText("Your offer has been delivered to Alice.");
		// The offer text has to appear in the server's copy of the conversation between alice and
		// user 1002 about listing 101.
		assertTrue(AppDriver.inBackground(() -> conversationWith("alice", "1002", "101")).contains(text));
		// a second one on the same listing waits for the cooldown
		app.click("Ok");
		app.click("Make an offer");
		// The panel reopens and shows the user's level, which marks it as ready.
		app.waitForText("level 1 novice");
		app.type("@messageInput", "Or 210, if that suits you better?");
		app.click("Send");
		app.waitForText("You have recently contacted Alice about this listing. Please wait for Alice to email you back.");
	}

	@Test
	public void aPosterWhoBlocksTheUserCantBeContacted() {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		Accounts.Account frank = Accounts.byUsername("frank");
		HashMap<String, String> block = new HashMap<String, String>();
		block.put("u", frank.userId);
		block.put("k", frank.key);
		block.put("a", "b");
		block.put("o", "1002");
		// Frank's own id and key are posted with a=b and o=1002, the id these tests give Bob, so
		// Frank blocks Bob before Bob writes to him.
		AppDriver.inBackground(() -> HttpHelper.sendRequest("POST", "https://" + AppUtils.accountServerHost + "/a/b.x", block, false));
		openOfferPanel(app, frank.userId, "Frank", "3006");
		app.type("@messageInput", "Is the guitar still for sale?");
		app.click("Send");
		app.waitForText("Sorry. The poster has blocked you from contacting him/her.");
	}

	@Test
	public void anOfferNeedsAMessageOrAPrice() {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		openOfferPanel(app, "1007", "Grace", "3009");
		app.type("@messageInput", "Hi!");
		app.click("Send");
		// A message as short as "Hi!" counts as no message, so the panel asks for a message or a
		// price.
		app.waitForText("Please enter either a message to the seller or the amount you are willing to pay for this item.");
		// a price alone is enough
		app.type("@messageInput", "");
		app.type("@priceInput", "80");
		app.click("Send");
		app.waitForText("Your offer has been delivered to Grace.");
	}

	@Test
	public void theOffersListFailsThroughItsErrorPath() {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		CoinsTest.open(app, "Offers");
		app.waitFor(talmelia.pro.library.account.Offers.class);
		// the list request can't be encrypted (a hidden key), so the server never answers it
		app.waitForText("The server is not responding. Please try again in 10-15 minutes.");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void offerDetailsShowTheOfferAndCloseWhenTheHistoryFails() {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		// as the offers list opens an offer's details
		app.current().startActivity(new Intent(app.current(), Offer_Details.class).putExtra("posters_first_name", "Bob").putExtra("poster_id", "1002")
				.putExtra("price", "1200").putExtra("offerId", "5001").putExtra("title", "Road bike, 54 cm").putExtra("isBuyer", "0"));
		app.waitFor(Offer_Details.class);
		// The price of 1200 is shown with a thousands separator.
		app.waitForText("[priceText] 1,200 cPro Coins");
		app.waitForText("[levelText] level 1 novice");
		assertTrue(app.screenText().contains("[posterNameText] Bob"));
		app.waitForText("The server is not responding. Please try again in 10-15 minutes.");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void anAcceptedOfferSharesTheDevicesPlaceAndMovesTheMapThere() {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		// The permission, the provider's last known location and AppUtils' cached device
		// coordinates are all set to the same point, whichever one the screen reads.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7749);
		here.setLongitude(-122.4194);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AppUtils.deviceLatitude = here.getLatitude();
		AppUtils.deviceLongitude = here.getLongitude();
		// as the offers list opens an accepted offer ("meet & buy")
		String record = String.join("_=::-", "1", "1002", "Bob", "" + (System.currentTimeMillis() / 1000), "3002", "accepted", "300",
				"https://s1002.shopboard.example/l/3002/", "Desk+lamp", "", "im2.photos.example", "5002");
		app.current().startActivity(new Intent(app.current(), Offer_Action.class).putExtra("offerRecord", record));
		app.waitFor(Offer_Action.class);
		app.waitForText("[priceText] 300 Tradepost Coins");
		assertTrue(app.screenText().contains("[completeStepButton] Complete the Purchase"));
		// The screen broadcasts the device position as "lat,lng", and this polls the broadcasts
		// for up to 20 s for that intent.
		app.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "GeoMapDevicePosition".equals(i.getAction()) && "37.7749,-122.4194".equals(i.getStringExtra("notificationParamStr"))), 20000);
		// the offer's transactions can't be asked for (a hidden key): the screen closes
		app.waitForText("The server is not responding. Please try again in 10-15 minutes.");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	/** The messages between a user and another about a listing, as the messaging server holds them. */
	static String conversationWith(String username, String otherId, String listingId) {
		// Uses the account's stored id and key directly, without signing in; this makes network
		// calls, so it is called through AppDriver.inBackground.
		Accounts.Account me = Accounts.byUsername(username);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("u", me.userId);
		form.put("k", me.key);
		form.put("a", "rc");
		String conversation = "";
		// Each reply line is one conversation, with fields split on "#_=#".
		for (String row : HttpHelper.sendRequest("POST", "https://" + AppUtils.messagingHost + "/msg/msg.x", form, false).split("\n")) {
			String[] f = row.split("#_=#");
			// A row matches when its tenth field is the listing and the other user is in its
			// second or third field; the last match wins, and with none the id stays "".
			if (f.length > 9 && f[9].equals(listingId) && (f[1].equals(otherId) || f[2].equals(otherId))) conversation = f[0];
		}
		form.put("o", otherId);
		// The same form is reused with the other user and the conversation id added; the raw reply
		// is returned for the caller to search.
		form.put("c", conversation);
		form.put("a", "r");
		form.put("s", "0");
		return HttpHelper.sendRequest("POST", "https://" + AppUtils.messagingHost + "/msg/cnv.x", form, false);
	}
}
