/*
 * Robolectric tests of the app's launch, its welcome slides and the tabbed home screen, with the
 * server side served by BackEnd. Most tests reach the home screen through home(), open a tab
 * through tab() and compare row ids read by ids(). Several tests change server data mid-test with
 * direct service calls, then check what a pull, a second page or a relaunch shows, so each
 * assertion depends on the calls made before it. WalletTest reuses home() and tab() for the
 * contests tab.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackEnd;
import stub.Start;

public class HomeTest extends AppTest {
	/**
	 * The ids of the general tab's first page: twenty rows, 3, then 33 down to 16, then 2. The
	 * category test removes 3 and 2 by replacing the exact "[3, " prefix and ", 2]" suffix, so any
	 * change here must keep that shape.
	 */
	static final String GENERAL = "[3, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 2]";

	@Test
	public void launchShowsWelcomeOnFirstRunThenHome() {
		// The launcher entry is read from the package manager, so this checks the manifest and not
		// only MainActivity itself.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ir.nornelor.goblin");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		launch(MainActivity.class, launcher);
		// getNextStartedService takes the earliest recorded service start, so Services must be
		// started by the launch itself.
		assertEquals(Services.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		// On the first run the 1500 ms wait ends at Welcome; home() then completes the first-run
		// downloads, which is why the second launch goes to FistActiivty.
		idle(1500);
		started(Welcome.class);
		home();
		launch(MainActivity.class, launcher);
		idle(1500);
		started(FistActiivty.class);
	}

	@Test
	public void welcomeSlidesAndItsThreeButtons() {
		ViewPager pager = (ViewPager) launch(Welcome.class, null).findViewById(R.id.pager);
		// The welcome pager has nine slides.
		assertEquals(9, pager.getAdapter().getCount());
		pager.setCurrentItem(0);
		View first = null;
		// The pager keeps neighbouring slides as children, so the slide on show is taken to be the
		// child whose vorud button is visible; if several match, the last one wins.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.vorud).getVisibility() == View.VISIBLE)
				first = pager.getChildAt(i);
		assertTrue(texts(first).contains("به نمونه خوش آمدید"));
		first.findViewById(R.id.vorud).performClick();
		started(Login.class);
		first.findViewById(R.id.reg).performClick();
		// reg opens a chooser dialog whose two buttons lead to two different register screens; the
		// same dialog is clicked for both.
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.button1).performClick();
		started(Register.class);
		choose.findViewById(R.id.button2).performClick();
		started(Register2.class);
		first.findViewById(R.id.vorud2).performClick();
		started(FistActiivty.class);
	}

	@Test
	public void homeTabsListTheirOwnAdsPageOnScrollAndRefresh() throws Exception {
		FistActiivty home = home();
		// Tab 0 has more rows than the other tabs, so only its first three ids are checked.
		assertEquals("[1, 2, 3]", ids(tab(home, 0)).subList(0, 3).toString());
		assertEquals("[9, 8]", ids(tab(home, 1)).toString());
		assertEquals("[7, 6]", ids(tab(home, 2)).toString());
		assertEquals("[15, 14, 11, 10]", ids(tab(home, 4)).toString());
		assertEquals("[13, 12]", ids(tab(home, 5)).toString());
		final ListView general = tab(home, 3);
		assertEquals(GENERAL, ids(general).toString());
		// Selecting row 19, the last row of a 20-row page, loads the next page. The general list's
		// second page has one row, so the count becomes 21 and the new row is ad 1.
		general.setSelection(19);
		waitFor(() -> general.getCount() == 21);
		assertEquals("1", ((Map<?, ?>) general.getItemAtPosition(20)).get("id"));
		// ali deletes ad 2 elsewhere; pulling the list down shows the change
		new Spots_tab1_json().makeServiceCall("http://ads-service.example/getDelAd.php?id=2&uid=1&p=tokAli1a2b3c", Spots_tab1_json.GET);
		// The pull only refreshes when the list is at its top, so the list is scrolled there and
		// left to settle for 500 ms before the pull.
		general.setSelection(0);
		idle(500);
		Start.pull((View) general.getParent());
		// The refresh reloads page one without ad 2. Ad 1 moves up from page two into row 19, and
		// the appended page is dropped, leaving 20 rows.
		waitFor(() -> general.getCount() == 20 && "1".equals(((Map<?, ?>) general.getItemAtPosition(19)).get("id")));
	}

	@Test
	public void refreshPagesAgainFromItsFirstPage() throws Exception {
		final ListView general = tab(home(), 3);
		// After a refresh the list must page again. A second selection of row 19 has to load page
		// two once more.
		pageAndRefresh(general);
		general.setSelection(19);
		waitFor(() -> general.getCount() == 21);
	}

	/** Scrolls a list of 21 rows to its second page, then pulls it down at the top: its first page again. */
	static void pageAndRefresh(ListView list) throws Exception {
		list.setSelection(19);
		waitFor(() -> list.getCount() == 21);
		list.setSelection(0);
		idle(500);
		Start.pull((View) list.getParent());
		// A count of 20 shows that the refreshed list dropped the second-page row it had appended.
		waitFor(() -> list.getCount() == 20);
	}

	@Test
	public void aFailedLoadIsNotKeptAndARefreshOutlivesItsTab() throws Exception {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication()).open();
		// Stores a first page for "omumi" that holds only an id. Home builds from it and fails,
		// which raises the error toast below.
		db.insertOffline("omumi", "{\"contacts\":[{\"id\":\"3\"}]}", "cat0"); // a malformed first page kept offline
		FistActiivty home = home();
		waitFor(() -> "اشکالی پیش آمده است".equals(ShadowToast.getTextOfLatestToast()));
		// Without the bad offline page, the general tab below has to load its rows from the
		// server.
		db.deleteOffline("omumi"); // as a pull on another general list drops it
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// Starting on page 1 without animation keeps the later move back to page 1 a jump rather
		// than a swipe.
		pager.setCurrentItem(1, false);
		ListView general = tab(home, 3);
		assertEquals(GENERAL, ids(general).toString());
		// the user pulls, then leaves for a far tab before the reply
		final Object shown = general.getAdapter();
		Start.pull((View) general.getParent());
		// Jumping back to page 1 puts tab 3 away from the current page before the reply comes. The
		// wait then requires the pulled list to still get a new, non-null adapter.
		pager.setCurrentItem(1, false);
		waitFor(() -> general.getAdapter() != null && general.getAdapter() != shown);
	}

	@Test
	public void gameTabKeepsItsRowAndPagesAgainAfterARefresh() throws Exception {
		// Each getAdd answer, from its third character on, is the new ad's id. BackEnd.approve
		// makes each ad public, so the game tab ends with 22 ads: one page of 20 and a second page
		// of 2.
		for (int k = 0; k < 20; k++) // twenty more game ads make a second page of two
			BackEnd.approve(Integer.parseInt(PostTest.get("http://api.example/getAdd.php?uid=1&addType=2&onvan=x").substring(2)));
		FistActiivty home = home();
		ListView game = tab(home, 1);
		assertEquals(20, game.getCount());
		// swiped out of reach and back, the tab shows the row it was left at
		game.setSelection(10);
		idle(500);
		tab(home, 4);
		final ListView back = tab(home, 1);
		waitFor(() -> back.getFirstVisiblePosition() == 10);
		// after its second page, it lists from the first page again
		back.setSelection(19);
		// 22 rows means the second page of two was appended.
		waitFor(() -> back.getCount() == 22);
		tab(home, 4);
		final ListView again = tab(home, 1);
		// After leaving and returning, the list starts again from page one, whose first row is ad
		// 53.
		assertEquals(53, ids(again).get(0));
		// pulled down at the top, the list starts again from its first page and pages on
		again.setSelection(0);
		idle(500);
		// The old adapter is kept so the wait can tell when the pull has installed a fresh one.
		final Object old = again.getAdapter();
		Start.pull((View) again.getParent());
		waitFor(() -> again.getAdapter() != null && again.getAdapter() != old);
		again.setSelection(19);
		waitFor(() -> again.getCount() == 22);
	}

	@Test
	public void exclusiveRowsShowTheirOwnImages() {
		final ListView ex = tab(home(), 5);
		// each row drawn asks for its image again 600 ms later
		idle(700);
		// Waits until each of the first two rows' image URIs is in ImageLoader's memory cache, or
		// the row has no image.
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().get(String.valueOf(image(ex, 0))) != null || image(ex, 0) == null);
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().get(String.valueOf(image(ex, 1))) != null || image(ex, 1) == null);
		((BaseAdapter) ex.getAdapter()).notifyDataSetChanged();
		idle(700);
		// After a redraw, each row must load an image whose name starts with its own "img" value
		// and "_", so no recycled view keeps another row's picture.
		for (int i = 0; i < 2; i++)
			assertTrue(image(ex, i).startsWith("http://ads-host.example/Opitures/" + ((Map<?, ?>) ex.getItemAtPosition(i)).get("img") + "_"));
	}

	/** The image a row's view shows or loads. */
	static String image(ListView list, int row) {
		// getLoadingUriForView gives the URI ImageLoader last bound to that ImageView; the row's
		// view must have an img child.
		return ImageLoader.getInstance().getLoadingUriForView((ImageView) list.getChildAt(row).findViewById(R.id.img));
	}

	@Test
	public void firstRunDownloadsCategoriesAndCitiesOnce() {
		home();
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication()).open();
		// The first run stores 32 categories and 124 cities.
		assertEquals(32, db.getcountCats());
		assertEquals(124, db.getcountcities());
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		assertFalse(settings.getBoolean("firstTime", true));
		// The first run also clears firstTime and stores lastCat "7".
		assertEquals("7", settings.getString("lastCat", ""));
		// a later start builds its tabs at once from the stored data
		assertNotNull(((ViewPager) launch(FistActiivty.class, null).findViewById(R.id.viewpager)).getAdapter());
	}

	@Test
	public void aFirstRunDownloadThatFailsClosesItsDialogAndSaysSo() throws Exception {
		// a back end whose categories carry a mark that is not a number
		File seed = Files.createTempDirectory("seed").toFile();
		// Copies every plain file of the default data into a temporary directory. Only
		// lastCats.txt is then replaced, with "v7", so only the category mark fails to parse.
		for (File f : new File("stubs/data").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(seed, f.getName()).toPath());
		Files.write(new File(seed, "lastCats.txt").toPath(), "v7\n".getBytes());
		// The stub.data property points BackEnd at the copy, and BackEnd.reset makes it take
		// effect before the launch.
		System.setProperty("stub.data", seed.getPath());
		try {
			BackEnd.reset();
			FistActiivty home = launch(FistActiivty.class, null);
			waitFor(() -> "دریافت اطلاعات جهت تکمیل نصب ناموفق بود.لطفا برنامه رو مجدد باز کنید".equals(ShadowToast.getTextOfLatestToast()));
			// On the failure the loading dialog must be closed and the screen finishing. firstTime
			// must stay true, so the next start downloads again.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(home.isFinishing());
			assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getBoolean("firstTime", true));
		} finally {
			// Clears the property and resets in finally, so later tests get the default data even
			// if an assertion fails.
			System.clearProperty("stub.data");
			BackEnd.reset();
		}
	}

	@Test
	public void eachTabKeepsItsOwnFirstPageOffline() {
		FistActiivty home = home();
		// Visiting tabs 2 and 3 stores their first pages offline before ads 6 and 2 are deleted on
		// the server.
		tab(home, 2);
		tab(home, 3);
		new Spots_tab1_json().makeServiceCall("http://ads-service.example/getDelAd.php?id=6&uid=1&p=tokAli1a2b3c", Spots_tab1_json.GET);
		new Spots_tab1_json().makeServiceCall("http://ads-service.example/getDelAd.php?id=2&uid=1&p=tokAli1a2b3c", Spots_tab1_json.GET);
		// After the relaunch both tabs still list the deleted ads, which shows each tab rebuilt
		// from its own stored page rather than from a new fetch.
		home = launch(FistActiivty.class, null);
		assertEquals("[7, 6]", ids(tab(home, 2)).toString());
		assertEquals(GENERAL, ids(tab(home, 3)).toString());
	}

	@Test
	public void chosenCategoryNarrowsTheListsOrSaysNoAds() {
		// commit writes the category choice before home reads the settings.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putInt("cat", 6).putString("catname", "وسایل شخصی").commit();
		FistActiivty home = home();
		ListView general = tab(home, 3);
		// ads 16-33 are the category's; 3 and 2 are not
		assertEquals(GENERAL.replace("[3, ", "[").replace(", 2]", "]"), ids(general).toString());
		// The page that holds the list starts with the chosen category's name, the catname stored
		// above.
		assertTrue(texts((View) general.getParent().getParent()).startsWith("وسایل شخصی\n"));
		ListView jobs = tab(home, 2);
		// The jobs tab has no ads in this category, so it must show the no-ads message instead of
		// rows.
		assertEquals(0, jobs.getCount());
		assertTrue(texts((View) jobs.getParent().getParent()).contains("آگهی جهت نمایش وجود ندارد"));
	}

	/** The home screen once its tabs are built (on a first run, after the downloads). */
	static FistActiivty home() {
		final FistActiivty home = launch(FistActiivty.class, null);
		// The pager adapter is only set once the tabs are built, so its presence is the ready
		// signal.
		waitFor(() -> ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null);
		return home;
	}

	/** Taps the tab at this position and returns its list once loaded (or found empty). */
	static ListView tab(FistActiivty home, int position) {
		((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
		// "android:switcher:<pager id>:<position>" is the tag the support library's
		// FragmentPagerAdapter gives each page fragment.
		final Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		// Either rows or the no-ads message count as loaded, so an empty tab does not hang the
		// wait.
		waitFor(() -> f.getView() != null && (((ListView) f.getView().findViewById(R.id.listView1)).getCount() > 0
				|| texts(f.getView()).contains("آگهی جهت نمایش وجود ندارد")));
		return (ListView) f.getView().findViewById(R.id.listView1);
	}

	/**
	 * Reads each row's Map "id", a numeric String, as an Integer. Lists then print as "[9, 8]" and
	 * compare with int values such as 53; a non-numeric id throws.
	 */
	static List<Object> ids(ListView list) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(Integer.valueOf((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("id")));
		return ids;
	}
}
