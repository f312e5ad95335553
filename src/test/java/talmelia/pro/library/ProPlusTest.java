/*
 * Drives the app from the main screen through the menu to the Pro Plus purchase view and taps its
 * purchase button. It checks that the resulting error dialog leaves AppUtils.paidVersion false
 * both before and after the dialog is dismissed.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class ProPlusTest {

	@Test
	public void proPlusOpensFromTheMainScreenAndAPurchaseIsRefusedUnpaid() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Pro Plus");
		app.waitFor(PurchaseProPlusView.class);
		app.waitForText("[purchaseButton] Upgrade");
		app.click("@purchaseButton");
		app.waitForText("Error. Purchase error");
		assertFalse(AppUtils.paidVersion);
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		assertFalse(AppUtils.paidVersion);
	}
}
