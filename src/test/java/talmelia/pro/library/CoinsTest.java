/*
 * Drives the signed-in app through its coin and credit screens and checks what they show, with
 * each test starting from a fresh launch. The wallet and coin-pack tests reach their screens
 * through the menu, a local broadcast or a direct activity start. The cP credits test compares the
 * screen with a balance read straight from the coin server through creditBalance.
 * BillingHelper.paid is a static that decides whether a purchase is answered as paid. It must be
 * false outside the one test that sets it, because the refused-pack test depends on the unpaid
 * answer.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.billing.inapp.util.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

import standin.Accounts;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.AppUtils;

/**
 * The wallet, buying coins and cP credits, paying a top-post with coins, and Pro Plus.
 */
@RunWith(AppTestRunner.class)
public class CoinsTest {

	/**
	 * Both clicks go by visible text, so menuItem must match the menu entry's label exactly.
	 */
	static void open(AppDriver app, String menuItem) {
		app.click("Menu");
		app.click(menuItem);
	}

	@Test
	public void walletShowsTheBalanceAndTheWaysToEarnAndBuysCoins() {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		open(app, "Wallet");
		app.waitFor(Wallet.class);
		// the balance request can't be encrypted (a hidden key), so no balance comes back
		app.waitForText("[currentBalanceText] Current balance: \u00a00 cPro Coins");
		assertTrue(app.screenText().contains("contact a poster (each hour)"));
		assertTrue(app.screenText().contains("level 6 (royalty)"));
		app.click("Buy coins");
		app.waitFor(CoinsPurchaseView.class);
		app.waitForText("[coinPack5Button] 60,000 coins");
	}

	@Test
	public void aCoinPackIsRefusedWhileBillingAnswersUnpaid() {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		open(app, "Wallet");
		app.waitForText("Current balance:");
		app.click("Buy coins");
		app.waitForText("100 coins");
		// With BillingHelper.paid false the purchase comes back unpaid, so the app shows its error
		// dialog, and Ok returns to the wallet underneath.
		app.click("100 coins");
		app.waitForText("Error 106. In-app purchase failed.");
		app.click("Ok");
		app.waitFor(Wallet.class);
	}

	@Test
	public void aTopPostWithTooFewCoinsOffersCoinPacksAndTheWallet() {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		// as My Postings opens it for a paid top-post
		Intent topPost = new Intent(app.current(), CoinsPurchaseView.class).putExtra("startingPage", "paid_topposting_message")
				.putExtra("price", 200).putExtra("i_posting", 0).putExtra("posting_id", "3001").putExtra("posting_center_id", "1");
		// Started for a result from the current screen, so the coin screen has a caller to return
		// to. The price extra of 200 is what the assertion below expects to see as 200 cPro Coins.
		app.current().startActivityForResult(topPost, 9030);
		app.waitFor(CoinsPurchaseView.class);
		app.waitForText("[topPostButton] COIN PACKS");
		assertTrue(app.screenText().contains("[topPostPriceText] 200 cPro Coins"));
		app.click("Wallet");
		app.waitFor(Wallet.class);
	}

	@Test
	public void anotherScreenOpensTheWalletOnItsCoinPacks() {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		// as the profile photo screen's "Open Wallet" asks the main screen
		LocalBroadcastManager.getInstance(app.current()).sendBroadcast(new Intent("OpenWalletView").putExtra("startWithCoinPacks", "1"));
		app.waitFor(CoinsPurchaseView.class);
		app.waitForText("[coinPack1Button] 100 coins");
		app.click("Close");
		app.waitFor(Wallet.class);
	}

	@Test
	public void cpCreditsShowTheBalanceAndAPaidPackageIsCredited() {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		// Read before the screen opens so the expected texts can be built from it: if the server
		// holds 120, the balance line reads "balance: 120 cP" and, after the 40 cP pack, the
		// thank-you reads 160 cP.
		long before = AppDriver.inBackground(() -> creditBalance("bob"));
		open(app, "cP credits");
		app.waitFor(CpCreditsPurchaseView.class);
		app.waitForText("[package_cost_text] 5  cP credits");
		app.click("Check my balance");
		app.waitForText("[balance_text] balance: " + before + " cP");
		app.click("Add credits");
		app.waitForText("40 cP");
		BillingHelper.paid = true;
		// The finally resets the flag even when a wait fails, so later tests still see billing
		// answer unpaid.
		try {
			app.click("40 cP");
			app.waitForText("Thank you for purchasing cP credits. Your current balance is " + (before + 40) + " cP.");
		} finally {
			BillingHelper.paid = false;
		}
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		assertEquals(before + 40, (long) AppDriver.inBackground(() -> creditBalance("bob")));
	}

	@Test
	public void cpCreditsCloseWhenNoAccountIsSignedIn() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		open(app, "cP credits");
		app.waitForText("Check my balance");
		// With no account signed in, asking for the balance closes the credits screen instead of
		// showing one.
		app.click("Check my balance");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void proPlusSupportMailRestoresTheUpgradeOnReturn() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		open(app, "Pro Plus");
		app.waitFor(PurchaseProPlusView.class);
		app.click("Email us");
		app.click("I can't restore my purchased upgrade");
		app.click("@upgradeOkButton");
		app.waitForText("Please enter the year the upgrade was purchased.");
		app.type("@upgradeYearInput", "2019");
		app.type("@upgradeEmailInput", "bob@mail.example");
		app.click("@upgradeOkButton");
		// The last intent sent to another app is a chooser, and the mail itself is inside its
		// EXTRA_INTENT.
		Intent mail = app.outside.get(app.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("cPro previous purchase", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Sending the mail does not restore the upgrade by itself: AppUtils.paidVersion stays
		// false until the mail app returns.
		assertFalse(AppUtils.paidVersion);
		// the mail app hands back to the screen that opened it
		shadowOf(app.current()).receiveResult(app.outside.get(app.outside.size() - 1), Activity.RESULT_OK, null);
		app.waitForText("Upgrade Restored");
		assertTrue(AppUtils.paidVersion);
	}

	/** The cP credits of a user, as the coin server answers the app. */
	static long creditBalance(String username) {
		Accounts.Account a = Accounts.byUsername(username);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("u", a.userId);
		form.put("k", a.key);
		// The reply is trimmed and its "cp:" prefix dropped before parsing, so a reply of "cp:120"
		// gives 120. Any other text makes parseLong throw NumberFormatException.
		String reply = HttpHelper.sendRequest("POST", "https://" + AppUtils.coinsServerHost + "/cp/r.php", form, false).trim();
		return Long.parseLong(reply.replace("cp:", ""));
	}
}
