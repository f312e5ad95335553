/*
 * Checks that a plain launch reaches the main screen with settings initialized, a non-empty device
 * id, the "sss :: For Sale" category list loaded, fontAwesomeSolid set and a positive screen
 * width.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void launchLoadsSettingsGetsDeviceIdAndOpensMainScreen() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		assertTrue(SettingsManager.isInitialized());
		assertTrue(AppUtils.deviceId.length() > 0);
		assertTrue(AppUtils.categoryLists.containsKey("sss :: For Sale"));
		assertTrue(AppUtils.fontAwesomeSolid != null && AppUtils.screenWidthDp > 0);
	}
}
