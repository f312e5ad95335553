/*
 * Walks through a listing: opening it from search results or a link, moving to the next one, its
 * photo gallery, questions, reviews, contact and map, and saving photos to the gallery directory.
 * Most tests reach the listing through SearchTest.inSanFrancisco or a VIEW intent on a listing
 * link, then wait for its title before acting.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.map.ShowSelectedOnMap;

/** A listing, its photos and saving a photo. */
@RunWith(AppTestRunner.class)
public class ListingTest {

	@Test
	public void aListingOpensFromTheResultsWithItsPhotos() {
		AppDriver app = SearchTest.inSanFrancisco();
		app.waitForText("Oak dining table with four chairs");
		app.click("Oak dining table with four chairs");
		app.waitFor(CProListingDisplay.class);
		app.waitForText("Solid oak table, seats four.");
		String screen = app.screenText();
		// Once the description has loaded, the listing shows its place in the result count, its
		// poster and its photo buttons.
		assertTrue(screen.contains(" of 5") && screen.contains("Posted by Alice Walker") && screen.contains("Photo 3"));
		app.click("Next");
		app.waitForText("[titleText] Road bike, 54 cm frame");

		app.click("Photo 2");
		app.waitFor(PhotoGallery.class);
		GalleryViewPager pager = (GalleryViewPager) app.find("@photoPager");
		// Waits, for up to 20000 ms, until the pager's current view holds a drawable, so that Save
		// writes a file with content.
		app.waitUntil(() -> pager.mCurrentView != null && pager.mCurrentView.getDrawable() != null, 20000);
		app.click("Save");
		app.waitForText("(toast) Saved to your Photo Gallery as: 2w");
		// The file named in the toast must exist in the gallery directory and be non-empty.
		assertTrue(new File(AppUtils.getGalleryDir(app.current()), "2w").length() > 0);
		app.click("Close");
		app.waitFor(CProListingDisplay.class);
	}

	@Test
	public void aListingLinkOpensTheListing() {
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/l/104/")));
		app.waitFor(CProListingDisplay.class);
		app.waitForText("[titleText] 2012 Honda Civic");
		app.click("Close");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void theAccountDeletionLinkOpensItsPage() {
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/a/delete_account?u=1001")));
		app.waitFor(FullWebView.class);
		app.waitForText("(web page https://localhost/a/delete_account?u=1001)");
	}

	@Test
	public void aListingLeadsToItsQuestionsReviewsPosterAndPlace() {
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/l/102/")));
		app.waitForText("[titleText] Road bike, 54 cm frame");
		app.click("Questions");
		app.waitFor(Questions_cPro.class);
		app.waitForText("Is the bike still available?");
		app.back();
		app.click("Reviews");
		app.waitFor(Reviews_cPro.class);
		app.waitForText("[reviewerName] Carol");
		app.back();
		app.click("Contact");
		app.waitFor(ContactUser.class);
		app.back();
		app.click("Map");
		app.waitFor(ShowSelectedOnMap.class);
		// The map gets the listing's coordinates as "@lat,lng", here 37.7793 and -122.4192.
		assertEquals("@37.7793,-122.4192", AppUtils.selectedLocation);
		app.waitUntil(() -> MapTest.markers(app).size() == 1, 20000);
	}

	@Test
	public void aListingThatIsGoneSaysSo() {
		// Listing 999 is not one the server answers, so the screen reports that it can't be
		// loaded.
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/l/999/")));
		app.waitFor(CProListingDisplay.class);
		app.waitForText("[statusText] This listing could not be loaded.");
	}

	@Test
	public void aChatPhotoIsSavedToTheGallery() throws Exception {
		// As the chat hands a photo it has downloaded to the full-size view.
		File photo = new File(AppUtils.getImageDir(RuntimeEnvironment.getApplication()), "chat.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 40 by 30 JPEG is written into the app's image directory, because the full-size
			// view is given a file path.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AppDriver app = SearchTest.inSanFrancisco();
		Intent intent = new Intent(app.current(), FullSizePhotoView.class);
		intent.putExtra("imageFileName", photo.getPath());
		app.current().startActivity(intent);
		app.settle();
		app.waitFor(FullSizePhotoView.class);
		app.click("Save");
		app.waitForText("(toast) Photo saved to Gallery as: photo.");
		File[] saved = AppUtils.getGalleryDir(app.current()).listFiles((dir, name) -> name.startsWith("photo."));
		// Exactly one gallery file starting with "photo.", of the same size as the source, shows a
		// single whole copy. An earlier file with that prefix in the gallery would make the count
		// fail.
		assertTrue(saved.length == 1 && saved[0].length() == photo.length());
	}
}
