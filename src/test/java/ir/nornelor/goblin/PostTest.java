/*
 * Robolectric tests of posting, editing, upgrading and deleting ads, and of payment screens,
 * driven as a user would through Login, NewAdd2, EditAd, Profiles, Payit and Payit2. The helpers
 * find views by the text they show (find, tap, dialog, answer), launch whatever screen the app
 * started (open) and return the toast an action leads to (toast). Results on the server side are
 * checked with plain GETs (get) against BackEnd's endpoints. BackEnd.paid decides whether a
 * payment screen succeeds, so tests set it before the payments that should go through. Most flows
 * call home(user, pass) first, then chain newAd, filled and submit, or profiles, myAds and editAd.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackEnd;

public class PostTest extends AppTest {
	/**
	 * The toast shown when a new ad is created without payment.
	 */
	static final String CREATED = "آگهی با موفقیت ایجاد شد،پس از تایید نمایش داده میشود";

	/** Runs the background service as the app's launch starts it; it fetches the form fields EditAd shows. */
	static void services() {
		// The service is created and then given one start command, as the launch would do. The
		// wait ends once at least five extras rows are stored.
		Robolectric.buildService(Services.class).create().startCommand(0, 1);
		waitFor(() -> new DatabaseHandler(app()).open().getcountExtras() >= 5);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the screen the app started last; the server answers only after its first frame, as over a network. */
	static <T extends Activity> T open(Class<T> c) {
		// Waits until the app has recorded an activity start, so started(c) finds one.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		// Launching and idling while holding the BackEnd class lock is how the server's reply is
		// held back until the first frame; the reply can only proceed once the lock is released on
		// return.
		synchronized (BackEnd.class) {
			T a = launch(c, started(c));
			idle(20);
			return a;
		}
	}

	/** Logs in on the login screen and returns the home screen it opens. */
	static FistActiivty home(String user, String pass) {
		Login l = launch(Login.class, null);
		type(l, R.id.email, user);
		type(l, R.id.pass, pass);
		l.findViewById(R.id.button1).performClick();
		return open(FistActiivty.class);
	}

	/** The showing dialog that shows text, once it shows. */
	static View dialog(String text) {
		// Searches every shown dialog still showing. The search is repeated after the wait because
		// waitFor only signals that a match exists.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), text) != null));
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && find(d.getWindow().getDecorView(), text) != null).findFirst().get().getWindow().getDecorView();
	}

	static void answer(String text) {
		tap(dialog(text), text);
	}

	/** Taps the view or list row that shows text under root, once it shows. */
	static void tap(View root, String text) {
		waitFor(() -> find(root, text) != null);
		// Walks up from the matched view. The first view whose parent is an AdapterView gets an
		// item click at its position; otherwise the first clickable view is clicked. If neither is
		// found, nothing happens.
		for (View c = find(root, text); c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) c.getParent();
				l.performItemClick(c, l.getPositionForView(c), 0);
				return;
			}
			if (c.isClickable()) {
				c.performClick();
				return;
			}
		}
	}

	/** The visible view showing text under v; a list holding it off screen is scrolled to it. */
	static View find(View v, String text) {
		View found = null;
		// A visible list is scrolled to the first adapter item whose text equals the search text
		// when that item is off screen, so its row view exists for the child search below.
		if (v.getVisibility() == View.VISIBLE && v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
				if (text.equals(String.valueOf(l.getAdapter().getItem(i))) && (i < l.getFirstVisiblePosition() || i > l.getLastVisiblePosition()))
					l.setSelection(i);
		}
		// Invisible or gone views and all their children are skipped; the first match in
		// depth-first order is returned.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), text);
		return found;
	}

	/** Runs a user action and returns the toast it leads to. */
	static String toast(Runnable action) {
		// Clears the previous toast first, so the toast returned is one caused by this action.
		ShadowToast.reset();
		action.run();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void shows(Activity a, String text) {
		waitFor(() -> find(a.getWindow().getDecorView(), text) != null);
	}

	static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The new-ad form from home's "new" icon, built, with the rules accepted when they show (the first time). */
	static NewAdd2 newAd(FistActiivty home) {
		// The flag is read before the click because it decides whether the rules dialog is
		// expected.
		boolean first = app().getSharedPreferences("settings", 0).getBoolean("firstadd", true);
		home.findViewById(R.id.imgnew).performClick();
		NewAdd2 n = open(NewAdd2.class);
		if (first) {
			// The rules box must be ticked before confirming; otherwise confirming only shows a
			// refusal toast, as newAdFormRefusesMissingFields checks.
			dialog("تایید").findViewById(R.id.rules).performClick();
			answer("تایید");
		}
		// submit is only assigned once the form is built.
		waitFor(() -> n.submit != null);
		return n;
	}

	/** Fills the required fields of a general ad in املاک - آپارتمان, Tehran. */
	static NewAdd2 filled(NewAdd2 n) {
		n.btsubcat.performClick();
		answer("املاک");
		answer("آپارتمان");
		type(n, R.id.tel, "09120000000");
		type(n, R.id.onvan, "آپارتمان نوساز");
		// Province position 8 is stored as "ostan":"8", as the detail check in the free-ad test
		// shows. The idle lets the province choice fill the city spinner.
		n.ostan.setSelection(8);
		idle(100);
		return n;
	}

	/** Profiles, opened from the drawer's header. */
	static Profiles profiles(FistActiivty home) {
		home.findViewById(R.id.tvprofile).performClick();
		return open(Profiles.class);
	}

	/** Profiles on its "my ads" tab (Myads). */
	static Profiles myAds(Profiles p) {
		tap(p.getWindow().getDecorView(), "ویرایش آگهی ها");
		return p;
	}

	@Test
	public void freeGeneralAdIsPostedWithItsFieldsAndPicture() throws Exception {
		NewAdd2 n = filled(newAd(home("ali1360", "ali12345")));
		// For this subcategory the first extra field is the area field; its value comes back in
		// the ad's details.
		assertEquals("متراژ (متر)", ((TextView) n.extra.getChildAt(0).findViewById(R.id.tvonvan)).getText().toString());
		n.formEdittexts[0].setText("120");
		// City position 2 is stored as "shahr":"82".
		n.shahrestan.setSelection(2);
		File f = new File(app().getCacheDir(), "pic.png");
		// Writes a 40×30 PNG into the cache directory to act as the gallery pick.
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		n.img1.performClick();
		answer(app().getString(R.string.fromgallery));
		// Answers the gallery request with the file's URI, as a picker would.
		shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(CREATED, toast(n.submit::performClick));
		// The regex keeps the first "id" value in the user's ad list, which is the new ad.
		String id = get("http://ads-service.example/getAds.php?adType=omu&mine=true&uid=1&page=0").replaceAll("^.*?\"id\":\"(\\d+)\".*$", "$1");
		String ad = get("http://ads-service.example/getDetails.php?id=" + id);
		// The picture is stored as "<id>_1.jpg#". The extra field is kept as its label and value,
		// and the province and city as codes 8 and 82.
		assertTrue(ad, ad.contains("\"bigimg\":\"" + id + "_1.jpg#\"") && ad.contains("متراژ (متر) :</b> 120") && ad.contains("\"ostan\":\"8\",\"shahr\":\"82\""));
		assertTrue(get("http://ads-service.example/pictures/" + id + ".jpg").length() > 0);
		// After a successful submit the app returns to home, which is opened here to reach
		// Profiles.
		Profiles p = myAds(profiles(open(FistActiivty.class)));
		shows(p, "آپارتمان نوساز");
		shows(p, "در حال بررسی"); // awaiting approval, it is in my ads but in no public list yet
	}

	@Test
	public void newAdFormRefusesMissingFields() {
		home("ali1360", "ali12345").findViewById(R.id.imgnew).performClick();
		NewAdd2 n = open(NewAdd2.class);
		// Confirming without ticking the rules is refused.
		assertEquals("جهت ایجاد آگهی باید با قوانین نمونه موافق باشید", toast(() -> answer("تایید")));
		dialog("تایید").findViewById(R.id.rules).performClick();
		answer("تایید");
		waitFor(() -> n.submit != null);
		// Each submit shows the toast for the first rule still unmet. The rules are checked in
		// this order: category, phone, title, province.
		assertEquals("دسته بندی انتخاب کنید", toast(n.submit::performClick));
		n.btsubcat.performClick();
		// A job category is refused for a general ad, and the chooser stays open for the next
		// answer.
		assertEquals("دسته بندی انتخابی مربوط به اگهی های عمومی نیست", toast(() -> answer("استخدام و کاریابی")));
		answer("املاک");
		answer("آپارتمان");
		assertEquals("شماره تلفن صحیح وارد کنید", toast(n.submit::performClick));
		type(n, R.id.tel, "09120000000");
		assertEquals("عنوان مناسب برای آگهی وارد کنید", toast(n.submit::performClick));
		type(n, R.id.onvan, "آپارتمان نوساز");
		assertEquals("استان را انتخاب کنید", toast(n.submit::performClick));
		n.bon.performClick();
		// The voucher toast is shown during the click, so it is read directly. With fewer than 15
		// approved ads the box must stay unchecked.
		assertEquals("تا زمانی که تعداد آگهی های تایید شده شما به 15 عدد نرسیده باشد ، نمیتوانید از بن استفاده کنید", ShadowToast.getTextOfLatestToast());
		assertFalse(n.bon.isChecked());
	}

	@Test
	public void paidOptionGoesToPayitWhichDropsTheUnpaidAdOrAppliesThePaidKind() throws Exception {
		FistActiivty home = home("ali1360", "ali12345");
		NewAdd2 n = filled(newAd(home));
		n.ani.performClick();
		// Ticking ani makes submit go to Payit with sku "ani" instead of creating the ad for free.
		n.submit.performClick();
		Intent pay = open(Payit.class).getIntent();
		assertEquals("ani", pay.getStringExtra("sku"));
		waitFor(() -> "پرداخت انجام نشد".equals(ShadowToast.getTextOfLatestToast()));
		open(FistActiivty.class);
		// The failed payment must delete the unpaid ad; its details come back as an empty contacts
		// list.
		assertEquals("{\"contacts\":[]}", get("http://ads-service.example/getDetails.php?id=" + pay.getStringExtra("id")));
		BackEnd.paid = true; // only a test pays
		n = newAd(home);
		// Selection 1 is a job ad, which is paid with sku "est". Only a paid job ad shows up in
		// the est list.
		n.noe_agahi.setSelection(1); // a job ad
		idle(100);
		n.btsubcat.performClick();
		answer("اداری و مدیریت");
		type(n, R.id.tel, "09120000000");
		type(n, R.id.onvan, "استخدام حسابدار");
		n.ostan.setSelection(8);
		idle(100);
		n.submit.performClick();
		assertEquals("est", open(Payit.class).getIntent().getStringExtra("sku"));
		waitFor(() -> "پرداخت با موفقیت انجام شد".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(get("http://ads-service.example/getAds.php?adType=est&page=0").contains("استخدام حسابدار"));
	}

	@Test
	public void voucherMakesAPaidKindFree() throws Exception {
		// Each getAdd answer, from its third character on, is the new ad's id. Ten more approved
		// ads make fifteen.
		for (int k = 0; k < 10; k++) // ten more approved ads make fifteen
			BackEnd.approve(Integer.parseInt(get("http://api.example/getAdd.php?uid=1&addType=0&onvan=x").substring(2)));
		NewAdd2 n = newAd(home("ali1360", "ali12345"));
		// allowFree turns true once the server reports fifteen approved ads; the toast below comes
		// with it.
		waitFor(() -> n.allowFree);
		assertEquals("تعداد اگهی های شما به 15 عدد رسیده و می توانید از بن اگهی انی و بالا بمان به ارزش 8000 تومان استفاده نمایید", ShadowToast.getTextOfLatestToast());
		n.noe_agahi.setSelection(2); // a game account
		idle(100);
		n.btsubcat.performClick();
		answer("پابجی");
		type(n, R.id.tel, "09120000000");
		type(n, R.id.onvan, "اکانت پابجی لول 80");
		// The voucher ticks both ani and bala. Submit then creates the ad with the free-post toast
		// and no Payit screen, and the ad is listed in the game list.
		n.bon.performClick();
		assertTrue(n.ani.isChecked() && n.bala.isChecked());
		assertEquals(CREATED, toast(n.submit::performClick));
		started(FistActiivty.class);
		assertTrue(get("http://ads.example/getAdsGame.php?page=0").contains("اکانت پابجی لول 80\",\"dates"));
	}

	@Test
	public void cameraPhotoComesBackAsABitmapWithNoUri() {
		NewAdd2 n = newAd(home("ali1360", "ali12345"));
		n.img1.performClick();
		answer(app().getString(R.string.capture));
		Intent camera = shadowOf(n).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// told no output location, the camera answers with the photo as a bitmap and no uri
		shadowOf(n).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// simg1 must hold the returned bitmap even though the result has no URI.
		assertFalse(n.simg1.isEmpty());
	}

	@Test
	public void firstNewAdBeforeTheCategoriesAreDownloadedLeavesNoLoadingDialog() {
		Login l = launch(Login.class, null); // signed in, the user opens a shared ad before home has downloaded anything
		type(l, R.id.email, "ali1360");
		type(l, R.id.pass, "ali12345");
		l.findViewById(R.id.button1).performClick();
		// Login's start of FistActiivty is taken from the record without launching it, so no
		// categories are downloaded before the new-ad form opens.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		started(FistActiivty.class);
		// AdDetails is opened from a view intent, as a shared link would open it, and its action
		// bar carries the new-ad icon.
		AdDetails d = launch(AdDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://classifieds.example/index.php?p=dis_add&id=1&t=omu")));
		d.getSupportActionBar().getCustomView().findViewById(R.id.imgnew).performClick();
		NewAdd2 n = open(NewAdd2.class);
		dialog("تایید").findViewById(R.id.rules).performClick();
		answer("تایید");
		waitFor(() -> n.submit != null);
		// No ProgressDialog may be left showing once the form is ready.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(x -> x instanceof ProgressDialog && x.isShowing()));
	}

	/** The view of the activity's fragment of class c. */
	static View page(FragmentActivity a, Class<?> c) {
		waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getClass() == c && f.getView() != null));
		// Matches the fragment's class exactly, so a subclass of c is not found.
		return a.getSupportFragmentManager().getFragments().stream().filter(f -> f.getClass() == c).findFirst().get().getView();
	}

	@Test
	public void myAdsDeleteAnAdAndUpgradeOrDeleteAGameAd() throws Exception {
		Profiles p = myAds(profiles(home("ali1360", "ali12345")));
		shows(p, "گوشی سامسونگ در حد نو");
		// tap picks the first "حذف" found in the list, which is the row of the phone ad checked
		// just before.
		tap(page(p, Myads.class), "حذف");
		assertEquals("آگهی با موفقیت حذف شد", toast(() -> answer("بله")));
		// After deleting, the app opens Ads with forWhat "myads". The remaining general ad must
		// show there and the deleted one must be gone from both the screen and the server.
		Ads a = open(Ads.class);
		assertEquals("myads", a.forWhat);
		waitFor(() -> texts(page(a, Fragment_C.class)).contains("آپارتمان 80 متری در تهران"));
		assertFalse(texts(page(a, Fragment_C.class)).contains("گوشی سامسونگ"));
		assertFalse(get("http://ads-service.example/getAds.php?adType=omu&page=0").contains("گوشی سامسونگ"));
		tap(a.getWindow().getDecorView(), "اکانت بازی های انلاین");
		View games = page(a, Fragment_Game.class);
		tap(games, "ارتقا");
		// Asking for ani on a game ad that already has it is refused with a toast.
		assertEquals("آگهی شما در حال حاضر آنی میباشد", toast(() -> answer("برچسب آنی")));
		tap(games, "حذف");
		assertEquals("آگهی با موفقیت حذف شد", toast(() -> answer("بله")));
		assertEquals("myads", open(Ads.class).forWhat);
		assertFalse(get("http://ads.example/getAdsGame.php?page=0").contains("کلش آف کلنز"));
	}

	@Test
	public void upgradeGoesToPayitWhichKeepsTheAdUnpaidAndAppliesItPaid() throws Exception {
		Profiles p = myAds(profiles(home("ali1360", "ali12345")));
		shows(p, "گوشی سامسونگ در حد نو");
		View mine = page(p, Myads.class);
		tap(mine, "ارتقا");
		answer("برچسب آنی");
		Intent pay = open(Payit.class).getIntent();
		// id 2, Addtypes "ani" and notRemoveIt "true" tell Payit to keep the ad when payment
		// fails.
		assertEquals("2 ani true", pay.getStringExtra("id") + " " + pay.getStringExtra("Addtypes") + " " + pay.getStringExtra("notRemoveIt"));
		waitFor(() -> "پرداخت انجام نشد".equals(ShadowToast.getTextOfLatestToast()));
		open(FistActiivty.class);
		// After the failed payment ad 2 still exists, and its fori stays "0".
		assertTrue(get("http://ads-service.example/getDetails.php?id=2").contains("\"fori\":\"0\""));
		BackEnd.paid = true;
		tap(mine, "ارتقا");
		answer("انی + بالابمان (60 دقیقه)");
		open(Payit.class);
		waitFor(() -> "پرداخت با موفقیت انجام شد".equals(ShadowToast.getTextOfLatestToast()));
		tap(mine, "ارتقا");
		// With ani and bala both active from the paid upgrade, choosing bala alone is refused.
		assertEquals("در حال حاضر آگهی شما در حالت آنی و بالابمان قراردارد", toast(() -> answer("بالابمان (30 دقیقه )")));
	}

	/** EditAd opened from my ads' "edit" on ad 2, once the ad is loaded. */
	static EditAd editAd(Profiles p) {
		tap(page(p, Myads.class), "ویرایش");
		EditAd e = open(EditAd.class);
		// The category button shows "category - subcategory" only once the ad has loaded.
		waitFor(() -> e.btsubcat != null && e.btsubcat.getText().toString().contains(" - "));
		return e;
	}

	@Test
	public void editedAdComesBackTheSame() {
		// services() stores the extra form fields first, so EditAd has formEdittexts to fill.
		services();
		EditAd e = editAd(myAds(profiles(home("ali1360", "ali12345"))));
		// The six values are joined into one string so a single assertion covers category,
		// subcategory, province, city, the first extra field and payam. The edit below must come
		// back with 256 and payam ticked.
		assertEquals("لوازم الکترونیکی موبایل و تبلت تهران اسلامشهر 128 false", e.catagory.getSelectedItem() + " " + e.subcatagory.getSelectedItem()
				+ " " + e.ostan.getSelectedItem() + " " + e.shahrestan.getSelectedItem() + " " + e.formEdittexts[0].getText() + " " + e.payam.isChecked());
		type(e, R.id.onvan, "گوشی سامسونگ S20");
		e.formEdittexts[0].setText("256");
		e.payam.performClick();
		assertEquals("آگهی با موفقیت ویرایش شد", toast(e.submit::performClick));
		e = editAd(myAds(open(Profiles.class)));
		assertEquals("لوازم الکترونیکی موبایل و تبلت تهران اسلامشهر 256 true", e.catagory.getSelectedItem() + " " + e.subcatagory.getSelectedItem()
				+ " " + e.ostan.getSelectedItem() + " " + e.shahrestan.getSelectedItem() + " " + e.formEdittexts[0].getText() + " " + e.payam.isChecked());
		assertEquals("گوشی سامسونگ S20", ((TextView) e.findViewById(R.id.onvan)).getText().toString());
	}

	@Test
	public void editToAPaidKindGoesToPayitAndKeepsTheAdUnpaid() throws Exception {
		EditAd e = editAd(myAds(profiles(home("ali1360", "ali12345"))));
		e.noe_agahi.setSelection(1);
		idle(100);
		e.btsubcat.performClick();
		answer("اداری و مدیریت");
		e.submit.performClick();
		Intent pay = open(Payit.class).getIntent();
		// A paid kind chosen during an edit goes to Payit with update "true". A failed payment
		// keeps the ad as it was.
		assertEquals("2 est true", pay.getStringExtra("id") + " " + pay.getStringExtra("sku") + " " + pay.getStringExtra("update"));
		waitFor(() -> "پرداخت انجام نشد".equals(ShadowToast.getTextOfLatestToast()));
		open(FistActiivty.class);
		assertTrue(get("http://ads-service.example/getAds.php?adType=omu&mine=true&uid=1&page=0").contains("گوشی سامسونگ در حد نو"));
	}

	/** EditAd opened from my game ads' "edit" on ad 8, once the ad is loaded. */
	static EditAd editGameAd() {
		// Opened directly with id "8" and type "game"; the 500 ms idle lets the spinners settle.
		EditAd e = launch(EditAd.class, new Intent().putExtra("id", "8").putExtra("type", "game"));
		waitFor(() -> e.btsubcat != null && e.btsubcat.getText().toString().contains(" - "));
		idle(500);
		return e;
	}

	@Test
	public void gameAdMadeOrdinaryListsTheChosenCategorysSubcategories() {
		home("ali1360", "ali12345");
		EditAd e = editGameAd();
		// Selection 0 makes the game ad an ordinary ad, so the chooser must list the chosen
		// category's subcategories.
		e.noe_agahi.setSelection(0);
		idle(100);
		e.btsubcat.performClick();
		answer("املاک");
		answer("آپارتمان");
		e.ostan.setSelection(8);
		idle(100);
		assertEquals("آگهی با موفقیت ویرایش شد", toast(e.submit::performClick));
	}

	@Test
	public void anAdDeletedElsewhereIsNeitherLoadedNorSavedAsEdited() throws Exception {
		Profiles p = myAds(profiles(home("ali1360", "ali12345")));
		shows(p, "گوشی سامسونگ در حد نو");
		// The token stored in the "p" setting is used to delete the ad on the server, as another
		// device would.
		String token = app().getSharedPreferences("settings", 0).getString("p", "");
		get("http://ads.example/getDelAd.php?uid=1&p=" + token + "&id=2"); // deleted on another device
		tap(page(p, Myads.class), "ویرایش");
		EditAd e = open(EditAd.class);
		// pDialog becomes null once the load ends, and the title field must stay empty because
		// nothing was loaded.
		waitFor(() -> e.pDialog == null);
		assertEquals("", ((TextView) e.findViewById(R.id.onvan)).getText().toString());
		EditAd g = editGameAd();
		get("http://ads.example/getDelAd.php?uid=1&p=" + token + "&id=8");
		ShadowToast.reset();
		g.submit.performClick();
		// Saving a game ad that was deleted after it loaded only closes the progress dialog. The
		// screen must stay open and no toast may be shown.
		waitFor(() -> !g.pDialog.isShowing());
		assertFalse(g.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void walletTopUpFromAContestIsCreditedOnlyWhenPaidAndReturnsToTheContest() throws Exception {
		// Signs in as uid 2, whose balance starts at 0.
		home("sara99", "sara12345");
		Mosabeghe m = launch(Mosabeghe.class, new Intent().putExtra("id", "14"));
		waitFor(() -> m.price != null);
		m.op1.performClick();
		m.sabt.performClick();
		answer("بله");
		Intent pay = open(Payit2.class).getIntent();
		// The top-up amount is taken from the contest's price. The contest id is sent as an int
		// extra "mosabeghe", while the contest screen is reopened with a String "id".
		assertEquals("2000 14", pay.getStringExtra("mablagh") + " " + pay.getIntExtra("mosabeghe", 0));
		waitFor(() -> "پرداخت انجام نشد".equals(ShadowToast.getTextOfLatestToast()));
		// A failed payment leaves uid 2's balance at "0"; once paid, it reads "2000".
		assertEquals("0", get("http://quiz.example/getMojudi.php?id=2"));
		BackEnd.paid = true;
		m.sabt.performClick();
		answer("بله");
		open(Payit2.class);
		assertEquals("14", open(Mosabeghe.class).getIntent().getStringExtra("id"));
		assertEquals("2000", get("http://quiz.example/getMojudi.php?id=2"));
	}
}
