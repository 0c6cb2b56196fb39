/*
 * Drives the ad-finding screens through Robolectric against a stub back end: search, province and
 * category filters, ad details and their actions, special ads, favourites, and links that open an
 * ad. Each test starts from home or from a link, taps through action bar views, drawer rows and
 * picker dialogs using the static helpers at the end of the file, and waits on tab. tab gathers
 * every text of a tab fragment together with all of its list rows. Results are judged by fixed ad
 * titles, so the assertions depend on the stub's data. tapRow pages through a list twenty rows at
 * a time until it finds a title.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Start;

/** Search, filters, ad details, special ads, favourites, deep links. */
public class FindTest extends AppTest {
	/**
	 * Titles of three stub ads and the empty-list message: the phone (ad 2) and the flat are in
	 * Tehran province but in different cities, and the car is outside the province and is an
	 * instant ad.
	 */
	static final String PHONE = "گوشی سامسونگ در حد نو", FLAT = "آپارتمان 80 متری در تهران", CAR = "پژو 206 مدل 95",
			NO_ADS = "آگهی جهت نمایش وجود ندارد";
	/**
	 * The Robolectric application, used for the records of started activities, preferences, system
	 * services and the database.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void searchOpensThreeTabsOfMatches() {
		// A search starts another home screen with three tabs; its list tab must show the matching
		// car and not the phone.
		FistActiivty found = launch(FistActiivty.class, search(home(), "پژو 206"));
		assertEquals(3, ((ViewPager) found.findViewById(R.id.viewpager)).getAdapter().getCount());
		waitFor(() -> tab(found, Fragment_C.class).contains(CAR));
		assertFalse(tab(found, Fragment_C.class).contains(PHONE));
	}

	@Test
	public void searchedGameAdsAreNotKeptAsTheGameTab() throws Exception {
		FistActiivty found = launch(FistActiivty.class, search(home(), "کلش"));
		((ViewPager) found.findViewById(R.id.viewpager)).setCurrentItem(0);
		waitFor(() -> tab(found, Fragment_Game.class).contains("اکانت کلش"));
		// the matches pulled down afresh; the home screen's game tab later still lists every game ad
		final Object old = list(found, Fragment_Game.class).getAdapter();
		Start.pull((View) list(found, Fragment_Game.class).getParent());
		waitFor(() -> list(found, Fragment_Game.class).getAdapter() != old);
		// A fresh home screen's game tab still lists other game ads, so the search results did not
		// replace the stored game list.
		FistActiivty home = launch(FistActiivty.class, null);
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		waitFor(() -> tab(home, Fragment_Game.class).contains("اکانت پابجی لول 60"));
	}

	@Test
	public void searchOfTwoLettersIsTooShort() {
		// A two-letter query starts no activity, so search returns null and only a toast appears.
		assertNull(search(home(), "پژ"));
		assertEquals("عبارت جستجو خیلی کوتاه است", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityFilterNarrowsItsProvince() {
		// Drawer row 3 opens the province picker, and the two picks that follow narrow it to one
		// city.
		drawer(home(), 3);
		pick(8); // Tehran
		pick(2); // its second city (row 0 is the whole province)
		FistActiivty city = launch(FistActiivty.class, started(FistActiivty.class));
		waitFor(() -> tab(city, Fragment_C.class).contains(PHONE));
		assertFalse(tab(city, Fragment_C.class).contains(FLAT));
		// Drawer row 4 with picker row 0 widens the filter to the whole province, which lists both
		// Tehran ads but still not the car.
		drawer(city, 4);
		pick(0);
		FistActiivty province = launch(FistActiivty.class, started(FistActiivty.class));
		waitFor(() -> tab(province, Fragment_C.class).contains(FLAT));
		assertTrue(tab(province, Fragment_C.class).contains(PHONE));
		assertFalse(tab(province, Fragment_C.class).contains(CAR));
	}

	@Test
	public void categoryCoversItsSubcategoriesThroughDrawerAndCategoryBar() {
		// Drawer row 5 opens the category picker.
		drawer(home(), 5);
		pick(3); // electronics
		pick(0); // all its sub-categories
		FistActiivty cat = launch(FistActiivty.class, started(FistActiivty.class));
		waitFor(() -> tab(cat, Fragment_C.class).contains(PHONE));
		assertFalse(tab(cat, Fragment_C.class).contains(CAR));
		// The category bar's text1 view reopens the picker; this sub-category has no ads, so the
		// list shows the empty message.
		frag(cat, Fragment_C.class).getView().findViewById(R.id.text1).performClick();
		pick(3);
		pick(2); // computers, not phones
		FistActiivty sub = launch(FistActiivty.class, started(FistActiivty.class));
		waitFor(() -> tab(sub, Fragment_C.class).contains(NO_ADS));
	}

	@Test
	public void instantAdsRowShowsOnlyInstantAds() throws Exception {
		// Drawer row 2 lists instant ads only.
		drawer(home(), 2);
		FistActiivty ani = launch(FistActiivty.class, started(FistActiivty.class));
		waitFor(() -> tab(ani, Fragment_C.class).contains(CAR));
		assertFalse(tab(ani, Fragment_C.class).contains(PHONE));
		// refreshed there, they are not kept offline as the home list
		final AdapterView<?> l = list(ani, Fragment_C.class);
		final Object shown = l.getAdapter();
		Start.pull(frag(ani, Fragment_C.class).getView().findViewById(R.id.swipe3));
		waitFor(() -> l.getAdapter() != null && l.getAdapter() != shown);
		home();
	}

	@Test
	public void rowOpensDetailsWithSliderZoomAndLikeToFavourites() {
		AdDetails d = details(FLAT);
		// Checks price, province and area as rendered text; passing t as the message prints the
		// whole screen when the assertion fails.
		String t = texts(d.getWindow().getDecorView());
		assertTrue(t, t.contains("قیمت :3500000000 تومان") && t.contains("استان :تهران") && t.contains("متراژ (متر) : 80"));
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		// The flat has two pictures, so the slider has two pages and the page indicator is shown.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.indicator).getVisibility());
		// Tapping a picture opens a dialog holding a zoomable TouchImageView.
		pager.findViewById(R.id.flag).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imageView1) instanceof TouchImageView);
		// Liking the ad stores it as a favourite, and drawer row 1 then lists it.
		bar(d, R.id.imgLike).performClick();
		drawer(d, 1);
		Ads fav = launch(Ads.class, started(Ads.class));
		waitFor(() -> tab(fav, Fragment_C.class).contains(FLAT));
	}

	@Test
	public void detailsCallSmsShareAndCopyLink() {
		AdDetails d = details(PHONE);
		// Ad 2's web link, which both the share text and the copied text must contain.
		String link = "http://classifieds.example/index.php?p=dis_add&id=2&t=omu";
		d.findViewById(R.id.buttonCall).performClick();
		assertEquals("tel:09121111111", next(Intent.ACTION_DIAL).getData().toString());
		// Drops any other recorded activity starts so that next reads the SMS intent.
		shadowOf(app).clearNextStartedActivities();
		d.findViewById(R.id.buttonEmail).performClick();
		assertEquals("smsto:09121111111", next(Intent.ACTION_SENDTO).getData().toString());
		bar(d, R.id.imgshare).performClick();
		// Sharing goes through a chooser, and the link sits in the text of the wrapped intent.
		Intent share = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
		// A long press on the description copies the same link to the clipboard.
		d.findViewById(R.id.tvtozihat).performLongClick();
		assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().contains(link));
	}

	@Test
	public void reportAndTheAdvertisersOtherAds() {
		// Reporting needs a user id in the settings preferences.
		app.getSharedPreferences("settings", 0).edit().putString("uid", "2").commit();
		AdDetails d = details(FLAT);
		// The first dialog confirms the report; idle(10) lets the second dialog appear, and the
		// reason is typed into the EditText at index 0 of its custom view.
		d.findViewById(R.id.tvgozaresh).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) why.findViewById(android.R.id.custom)).getChildAt(0)).setText("آگهی تکراری است");
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "گزارش تخلف با موفقیت ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
		// The advertiser's picture opens their other ads, which include both the phone and the
		// flat but not the car.
		d.findViewById(R.id.imguser).performClick();
		Ads others = launch(Ads.class, started(Ads.class));
		waitFor(() -> tab(others, Fragment_C.class).contains(PHONE));
		assertTrue(tab(others, Fragment_C.class).contains(FLAT));
		assertFalse(tab(others, Fragment_C.class).contains(CAR));
	}

	@Test
	public void theAdvertisersGameAdsLeaveTheHomeGameTabAsItWas() throws Exception {
		FistActiivty home = home();
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		waitFor(() -> tab(home, Fragment_Game.class).contains("اکانت کلش"));
		// The game row is found by title, paging if needed, and opens its details.
		tapRow(home, Fragment_Game.class, "اکانت پابجی لول 60");
		AdDetails d = launch(AdDetails.class, started(AdDetails.class));
		waitFor(() -> texts(d.getWindow().getDecorView()).contains("تعداد بازدید"));
		d.findViewById(R.id.imguser).performClick();
		// The advertiser's ads screen shows its own game tab, here switched to page 0.
		Ads others = launch(Ads.class, started(Ads.class));
		((ViewPager) others.findViewById(R.id.viewpager)).setCurrentItem(0);
		waitFor(() -> tab(others, Fragment_Game.class).contains("اکانت پابجی لول 60"));
		// back home, the game tab pulled down lists every game ad
		final Object old = list(home, Fragment_Game.class).getAdapter();
		Start.pull((View) list(home, Fragment_Game.class).getParent());
		waitFor(() -> list(home, Fragment_Game.class).getAdapter() != old);
		assertTrue(tab(home, Fragment_Game.class).contains("اکانت کلش"));
	}

	@Test
	public void likeThenUnlike() {
		AdDetails d = details(PHONE);
		// A second tap on like removes the ad; isLiked reads the stored state by ad id.
		bar(d, R.id.imgLike).performClick();
		assertTrue(db().isLiked(2));
		bar(d, R.id.imgLike).performClick();
		assertEquals("این آگهی از علاقه مندی ها حذف شد", ShadowToast.getTextOfLatestToast());
		assertFalse(db().isLiked(2));
	}

	@Test
	public void specialRowOpensSpecialAdWithSliderAndLike() {
		FistActiivty home = home();
		// Fragment_D is the tab that lists special ads.
		waitFor(() -> tab(home, Fragment_D.class).contains("تخفیف ویژه لوازم خانگی"));
		tapRow(home, Fragment_D.class, "تخفیف ویژه لوازم خانگی");
		SpecialAds s = launch(SpecialAds.class, started(SpecialAds.class));
		waitFor(() -> texts(s.getWindow().getDecorView()).contains("فروشگاه لوازم خانگی نوین"));
		assertEquals(2, ((ViewPager) s.findViewById(R.id.pager)).getAdapter().getCount());
		bar(s, R.id.imgLike).performClick();
		// The special ad is stored as liked under its id, 10.
		assertTrue(db().isLiked(10));
	}

	@Test
	public void vipRowOfACategoryOpensItsSpecialAd() {
		drawer(home(), 5);
		pick(4); // household appliances, which has a special ad
		pick(0);
		FistActiivty cat = launch(FistActiivty.class, started(FistActiivty.class));
		// In this category the first row is the special ad; its intent must carry the id as a
		// string along with the kind vije.
		waitFor(() -> list(cat, Fragment_C.class) != null && list(cat, Fragment_C.class).getCount() > 0);
		tap(list(cat, Fragment_C.class), 0);
		Intent in = started(SpecialAds.class);
		assertEquals("10", in.getStringExtra("id"));
		assertEquals("vije", in.getStringExtra("adtype")); // liked under its kind, so favourites list it
	}

	@Test
	public void favouritesListTheLikedAdsOfEachKindInItsTab() {
		DatabaseHandler db = db();
		// Kinds and ids pair by index, one liked ad of each kind, so each of the five favourites
		// tabs should show only its own ad.
		String[] kinds = { "game", "est", "omu", "vije", "ekhtesasi" };
		int[] ids = { 9, 7, 2, 10, 12 };
		for (int k = 0; k < 5; k++)
			db.insertLike(ids[k], "", kinds[k]);
		drawer(home(), 1);
		Ads fav = launch(Ads.class, started(Ads.class));
		String[] titles = { "اکانت پابجی لول 60", "استخدام مهندس نرم افزار", PHONE, "تخفیف ویژه لوازم خانگی", "ثبت نام ترم جدید" };
		Class<?>[] tabs = { Fragment_Game.class, Fragment_B.class, Fragment_C.class, Fragment_D.class, Fragment_E.class };
		for (int k = 0; k < 5; k++) {
			final int n = k;
			((ViewPager) fav.findViewById(R.id.viewpager)).setCurrentItem(n);
			waitFor(() -> tab(fav, tabs[n]).contains(titles[n]));
			// No tab may show the next kind's title; the index wraps with modulo 5, so tab 4 is
			// checked against tab 0's title.
			assertFalse(tab(fav, tabs[n]).contains(titles[(n + 1) % 5]));
		}
	}

	@Test
	public void schemeLinkOpensTheAdInAdDetails() {
		// The custom-scheme link must resolve to Urlchema, which forwards type 0 to AdDetails.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("goblin://ad?id=2&type=0"));
		launch(Urlchema.class, resolved(link, Urlchema.class));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		AdDetails d = launch(AdDetails.class, started(AdDetails.class));
		waitFor(() -> texts(d.getWindow().getDecorView()).contains("گوشی با جعبه و لوازم کامل"));
	}

	@Test
	public void specialSchemeLinkAndSharedWebLink() {
		// With type=1 the link goes to SpecialAds instead, while a plain web link to the ad page
		// resolves straight to AdDetails.
		launch(Urlchema.class, resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("goblin://ad?id=10&type=1")), Urlchema.class));
		assertEquals("10", started(SpecialAds.class).getStringExtra("id"));
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://classifieds.example/index.php?p=dis_add&id=1&t=omu"));
		AdDetails d = launch(AdDetails.class, resolved(web, AdDetails.class));
		waitFor(() -> texts(d.getWindow().getDecorView()).contains("آپارتمان نوساز"));
	}

	@Test
	public void linksWithABadAdIdOpenNoAd() {
		// An eleven-digit id, beyond the int range, starts no activity, and a web link outside the
		// ad format sends the user back home.
		launch(Urlchema.class, resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("goblin://ad?id=99999999999&type=0")), Urlchema.class));
		assertNull(shadowOf(app).getNextStartedActivity());
		launch(AdDetails.class, resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("http://classifieds.example/pr-12")), AdDetails.class));
		started(FistActiivty.class);
	}

	// ---- the user's steps

	FistActiivty home() {
		// Waits until the stub's ads have loaded, so helpers that follow find the list filled.
		FistActiivty home = launch(FistActiivty.class, null);
		waitFor(() -> tab(home, Fragment_C.class).contains(PHONE));
		return home;
	}

	/** Types the query in the home action bar's search field; the search screen it starts, or null. */
	Intent search(FistActiivty home, String query) {
		// The first tap opens the search field and the second submits the query.
		bar(home, R.id.imgsearch).performClick();
		((EditText) bar(home, R.id.editText1)).setText(query);
		bar(home, R.id.imgsearch).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Opens an ad from home by title and waits for the view count label, which appears once the
	 * details have loaded.
	 */
	AdDetails details(String title) {
		tapRow(home(), Fragment_C.class, title);
		AdDetails d = launch(AdDetails.class, started(AdDetails.class));
		waitFor(() -> texts(d.getWindow().getDecorView()).contains("تعداد بازدید"));
		return d;
	}

	/**
	 * Action bar views live inside the activity's custom action bar view, not in its content view.
	 */
	static View bar(AppCompatActivity a, int id) {
		return a.getSupportActionBar().getCustomView().findViewById(id);
	}

	static void drawer(AppCompatActivity a, int row) {
		// imageView4 opens the drawer.
		bar(a, R.id.imageView4).performClick();
		tap((AdapterView<?>) a.findViewById(R.id.drawer_list), row);
	}

	/** Taps a row of the open picker dialog's list. */
	static void pick(int row) {
		tap((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), row);
	}

	/**
	 * Clicks with a freshly built row view and passes the position as the id too, so rows off
	 * screen can also be tapped.
	 */
	static void tap(AdapterView<?> l, int row) {
		l.performItemClick(l.getAdapter().getView(row, null, (ViewGroup) l), row, row);
	}

	static void tapRow(AppCompatActivity a, Class<?> cls, String text) {
		AdapterView<?> l = list(a, cls);
		for (int i = 0; i < l.getCount(); i++)
			if (texts(l.getAdapter().getView(i, null, (ViewGroup) l)).contains(text)) {
				tap(l, i);
				return;
			}
		// When the title is not found: a count that is a non-zero multiple of 20 may have another
		// page, so the last row is selected to load it and the search repeats; for example, at 40
		// rows it waits for more than 40, while at 13 it fails at once.
		final int n = l.getCount();
		if (n == 0 || n % 20 != 0)
			fail("no row " + text);
		l.setSelection(n - 1); // a full page: scroll to its end for the next one
		waitFor(() -> l.getCount() > n);
		tapRow(a, cls, text);
	}

	static Fragment frag(AppCompatActivity a, Class<?> cls) {
		// Returns the first fragment of exactly class cls whose view has been created; a null list
		// and null slots are both skipped.
		List<Fragment> all = a.getSupportFragmentManager().getFragments();
		for (int i = 0; all != null && i < all.size(); i++)
			if (all.get(i) != null && all.get(i).getClass() == cls && all.get(i).getView() != null)
				return all.get(i);
		return null;
	}

	static AdapterView<?> list(AppCompatActivity a, Class<?> cls) {
		Fragment f = frag(a, cls);
		// Returns null until the fragment exists, so waitFor conditions check for that first.
		return f == null ? null : (AdapterView<?>) f.getView().findViewById(R.id.listView1);
	}

	/** What a tab shows: its texts and those of all its list's rows, scrolled to or not. */
	static String tab(AppCompatActivity a, Class<?> cls) {
		Fragment f = frag(a, cls);
		// An empty string for a missing fragment lets waitFor keep polling.
		if (f == null)
			return "";
		StringBuilder sb = new StringBuilder(texts(f.getView()));
		AdapterView<?> l = list(a, cls);
		// Rows are built from the adapter one by one, so rows off screen count too; a hidden list
		// adds nothing, leaving only the tab's other texts, such as the empty message.
		for (int i = 0; l.getAdapter() != null && l.getVisibility() == View.VISIBLE && i < l.getCount(); i++)
			sb.append(texts(l.getAdapter().getView(i, null, (ViewGroup) l)));
		return sb.toString();
	}

	/**
	 * Takes the next recorded activity start and checks its action.
	 */
	Intent next(String action) {
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(action, in.getAction());
		return in;
	}

	Intent resolved(Intent link, Class<?> cls) {
		// Asserts that the package manager maps the link to cls through the declared intent
		// filters, then returns the link for launch.
		assertEquals(cls.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		return link;
	}

	/**
	 * Opens a new handler on each call.
	 */
	DatabaseHandler db() {
		return new DatabaseHandler(app).open();
	}
}
