/*
 * Drives the account screens end to end under Robolectric. Each flow types into a screen's fields,
 * taps, then turns the main looper until the back end's answer shows as a toast, a dialog or a
 * started activity. Results are read from the "settings" preferences the app writes. When a screen
 * starts another, the test relaunches the captured intent, so the next step runs in the new screen
 * with the extras it was given.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Besides AppTest's back-end reset and looper helpers, its static helpers are reused by
 * BackgroundTest.
 */
public class AccountTest extends AppTest {

	/**
	 * This is the same preferences file the app reads and writes, so tests can seed a login or
	 * check what a screen stored.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	/**
	 * The id must belong to a TextView (EditText included); any other view makes the cast throw.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a view and waits for the toast it leads to. */
	static String toastAfter(View v) {
		// Resetting first means the wait ends only on a toast raised by this tap, not an earlier
		// one.
		ShadowToast.reset();
		v.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Welcome's first page, where the login and sign-up buttons show. */
	static View welcomeButton(int id) {
		// Launches a fresh Welcome and turns it to the first page; idle lets the pager lay its
		// pages out. A ViewPager keeps neighbouring pages as children too, so the loop picks the
		// child where the button is visible.
		ViewPager pager = (ViewPager) launch(Welcome.class, null).findViewById(R.id.pager);
		pager.setCurrentItem(0);
		idle(100);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE)
				return pager.getChildAt(i).findViewById(id);
		throw new AssertionError("not on the first page");
	}

	static void loggedInAsAli() {
		// Seeds the state a successful login leaves. commit writes at once, so the next screen
		// reads it.
		prefs().edit().putBoolean("login", true).putString("uid", "1").putString("p", "tokAli1a2b3c")
				.putString("username", "ali1360").putString("mobile", "09121111111").commit();
	}

	static Login loginScreen(String user, String pass) {
		// A fresh Login with no extras, filled but not yet submitted.
		Login l = launch(Login.class, null);
		type(l, R.id.email, user);
		type(l, R.id.pass, pass);
		return l;
	}

	@Test
	public void logInFromTheIntroStoresTheProfileAndOpensHome() {
		welcomeButton(R.id.vorud).performClick();
		// Relaunches Login with the intent Welcome started, so the screen sees the extras it was
		// opened with.
		Login l = launch(Login.class, started(Login.class));
		type(l, R.id.email, "ali1360");
		type(l, R.id.pass, "wrong12");
		assertEquals("شماره همراه یا رمز عبور اشتباه است", toastAfter(l.bt));
		// A refused login must start no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		l.goterr = true; // as an attempt that failed on a bad reply leaves it
		type(l, R.id.pass, "ali12345");
		assertEquals("با موفقیت وارد شدید", toastAfter(l.bt));
		started(FistActiivty.class);
		// These are the values the back end holds for this account. tahol is stored as an int, the
		// others as strings.
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("login", false));
		assertEquals("1", p.getString("uid", ""));
		assertEquals("tokAli1a2b3c", p.getString("p", ""));
		assertEquals("علی", p.getString("name", ""));
		assertEquals("20000", p.getString("mojudi", ""));
		assertEquals("k1001", p.getString("moaref", ""));
		assertEquals(2, p.getInt("tahol", 0));
		assertEquals("81", p.getString("city2", ""));
	}

	@Test
	public void logInByMobileNeedsFiveCharacters() {
		// A three-character name draws the mobile-number error, while the seven-character name in
		// the test above was accepted. A good mobile number with a 4-character password is refused
		// for length.
		assertEquals("شماره همراه صحیح وارد کنید", toastAfter(loginScreen("ali", "ali12345").bt));
		assertEquals("رمز عبور نمیتواند کمتر از 5 کارکتر باشد", toastAfter(loginScreen("09121111111", "ali1").bt));
		toastAfter(loginScreen("09121111111", "ali12345").bt);
		started(FistActiivty.class);
		// A login by mobile number stores the account's user name, not the typed number.
		assertEquals("ali1360", prefs().getString("username", ""));
	}

	/** Opens the forgot-password dialog of l in one of its modes and fills it in (id, text, ...). */
	static View forgot(Login l, int mode, Object... fields) {
		// Each call reopens the dialog from the forget link and takes the latest dialog. mode is
		// the id of the choice button, and fields pairs a view id with its text, so an odd count
		// throws.
		l.tvforget.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(mode).performClick();
		for (int i = 0; i < fields.length; i += 2)
			((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		return d.findViewById(R.id.submit);
	}

	/** Taps a view and returns the line after start in the message dialog it leads to. */
	static String answer(View v, String start) {
		// With start ending in a newline, what follows it up to the next newline is the value the
		// dialog reports.
		v.performClick();
		waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(start));
		String t = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		return t.substring(t.indexOf(start) + start.length()).split("\n")[0];
	}

	@Test
	public void forgottenPasswordAndUserName() {
		Login l = launch(Login.class, null);
		// A mobile number with the wrong national code gets the error toast. The right pair yields
		// a new password, and that password then logs in.
		assertEquals("اطلاعات وارد شده صحیح نیست",
				toastAfter(forgot(l, R.id.bytel, R.id.mobile, "09122222222", R.id.codemeli, "0011111111")));
		String pass = answer(forgot(l, R.id.bytel, R.id.mobile, "09122222222", R.id.codemeli, "0022222222"), "رمز عبور جدید شما : \n");
		toastAfter(loginScreen("sara99", pass).bt);
		started(FistActiivty.class);
		// The by-user-name mode, given the account's e-mail, reports the user name in a dialog.
		assertEquals("reza2020", answer(forgot(l, R.id.byusername, R.id.email2, "reza@mail.example"), "نام کاربری شما : \n"));
	}

	@Test
	public void signUpByMobileFromTheDrawer() {
		// The drawer's register link opens a choice dialog: button1 leads to Register, button2 to
		// Register2, as the next test shows.
		FistActiivty home = launch(FistActiivty.class, null);
		home.findViewById(R.id.tvregister).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Register r = launch(Register.class, started(Register.class));
		// The label proves that Register's constructor values reached the shared form.
		assertEquals("شماره همراه *", r.tvemail.getText().toString());
		type(r, R.id.username, "newbie1");
		type(r, R.id.email, "09125555555");
		type(r, R.id.pass, "secret1");
		r.button1.performClick();
		// A successful sign-up finishes the form and starts home; waiting on isFinishing lets the
		// background request end first.
		waitFor(() -> r.isFinishing());
		started(FistActiivty.class);
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("login", false));
		assertFalse(p.getBoolean("byEmail", true));
		assertEquals("09125555555", p.getString("mobile", ""));
		assertEquals("newbie1", p.getString("username", ""));
		// The new mobile number and password must work at once on the login screen.
		toastAfter(loginScreen("09125555555", "secret1").bt);
		started(FistActiivty.class);
		assertEquals(p.getString("p", ""), prefs().getString("p", "-"));
	}

	@Test
	public void signUpByEmailFromTheIntroRefusesShortFieldsAndTakenNames() {
		welcomeButton(R.id.reg).performClick();
		// Here button2 picks sign-up by e-mail.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		Register2 r = launch(Register2.class, started(Register2.class));
		// The checks come in this order: a three-letter user name, then a four-character password,
		// then a name the back end already has. Each draws its own toast, and the form stays open.
		type(r, R.id.username, "abc");
		type(r, R.id.email, "new@mail.example");
		type(r, R.id.pass, "secret1");
		assertEquals("نام  کاربری را وارد کنید", toastAfter(r.button1));
		type(r, R.id.username, "sara99");
		type(r, R.id.pass, "1234");
		assertEquals("رمز عبور نمیتواند کمتر از 5 کارکتر باشد", toastAfter(r.button1));
		type(r, R.id.pass, "secret1");
		assertEquals("این نام کاربری قبلا ثبت شده است", toastAfter(r.button1));
		type(r, R.id.username, "newbie2");
		r.button1.performClick();
		waitFor(() -> r.isFinishing());
		started(FistActiivty.class);
		// byEmail is true after an e-mail sign-up, and false after Register's mobile sign-up.
		assertTrue(prefs().getBoolean("byEmail", false));
		assertEquals("newbie2", prefs().getString("username", ""));
	}

	/** The drawer header opens Profiles, turned to the given tab. */
	static Profiles profileTab(int tab) {
		// Seeds a login, opens Profiles from the drawer header, relaunches it with the captured
		// intent and turns its pager to tab. idle lets that tab's fragment be created.
		loggedInAsAli();
		launch(FistActiivty.class, null).findViewById(R.id.tvprofile).performClick();
		Profiles p = launch(Profiles.class, started(Profiles.class));
		((ViewPager) p.findViewById(R.id.viewpager)).setCurrentItem(tab);
		idle(100);
		return p;
	}

	static <T extends Fragment> T tab(Profiles p, Class<T> c) {
		// Looks for the tab's fragment among those the activity's fragment manager holds, and
		// fails if it is not there yet.
		for (Fragment f : p.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		throw new AssertionError("no tab " + c);
	}

	/** The "profile" tab once its rows are in. */
	static EditUserName profile(Profiles p) {
		EditUserName f = tab(p, EditUserName.class);
		// The rows are filled only after the account loads, so the adapter stays null until then.
		waitFor(() -> f.lv.getAdapter() != null);
		return f;
	}

	static void tapRow(ListView lv, int position) {
		// Builds the row through the adapter, since the ListView may not have laid that child out,
		// then fires the item click with it.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	@Test
	public void profileTabShowsTheAccountAndUploadsAPicture() throws Exception {
		Profiles p = profileTab(1);
		ListView lv = profile(p).lv;
		String shown = texts(lv);
		assertTrue(shown, shown.contains("ali1360") && shown.contains("09121111111"));
		assertEquals("تعداد آگهی ها : 5", ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.title)).getText());
		// Row 1 opens the picture-source dialog; there, choice 1 is the gallery and choice 0 the
		// camera.
		tapRow(lv, 1);
		ListView choice = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		choice.performItemClick(choice.getChildAt(1), 1, 1);
		Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
		// Answers the gallery request with a file uri, as a gallery app would.
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("stubs/data/img/blue.png"))));
		waitFor(() -> prefs().getString("pimage", "").endsWith(".jpg"));
		// The stored name is the one the back end gives the upload.
		assertEquals("u1_1.jpg", prefs().getString("pimage", ""));
		// shown again from the server: the 250 px wide upload, sampled down for the 96dp view
		ImageView img = profile(p).imgUser;
		// This waits until a real bitmap of that width is shown, not a placeholder.
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 125);
	}

	/** Takes a picture with the camera from the profile tab: asked for no file, the camera answers with the picture itself, no uri. */
	static void takePicture(Profiles p) {
		tapRow(profile(p).lv, 1);
		ListView choice = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		choice.performItemClick(choice.getChildAt(0), 0, 0);
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's answer is a bare 320×240 bitmap in the "data" extra.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void cameraPictureUploadsAndARefusedUploadKeepsThePicture() {
		Profiles p = profileTab(1);
		takePicture(p);
		waitFor(() -> prefs().getString("pimage", "").endsWith(".jpg"));
		assertEquals("u1_1.jpg", prefs().getString("pimage", ""));
		prefs().edit().putString("p", "tokChangedElsewhere").commit(); // the password was changed on another phone
		ShadowToast.reset();
		// The second upload is sent with the changed token.
		takePicture(p);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("اشکالی به وجود آمده است . مجددا سعی کنید", ShadowToast.getTextOfLatestToast());
		// A refused upload shows the error toast and leaves the stored picture name from the first
		// upload.
		assertEquals("u1_1.jpg", prefs().getString("pimage", ""));
	}

	@Test
	public void changedPasswordWorksAtTheNextLogin() {
		tapRow(profile(profileTab(1)).lv, 2);
		EditPass e = launch(EditPass.class, started(EditPass.class));
		// A short new password is refused even though the current password is also wrong here, so
		// length is checked first.
		type(e, R.id.currentpass, "ali12399");
		type(e, R.id.pass, "1234");
		assertEquals("رمز عبور جدید نمیتواند کمتر از 5 کارکتر باشد", toastAfter(e.submit));
		type(e, R.id.pass, "newpass1");
		assertEquals("رمز عبور قبلی صحیح نیست", toastAfter(e.submit));
		type(e, R.id.currentpass, "ali12345");
		assertEquals("رمز عبور با موفقت تغییر کرد", toastAfter(e.submit));
		started(Profiles.class);
		// The change replaces the stored token. The old password must then fail, and the new one
		// must bring back that same token.
		String token = prefs().getString("p", "");
		assertFalse(token.equals("tokAli1a2b3c"));
		assertEquals("شماره همراه یا رمز عبور اشتباه است", toastAfter(loginScreen("ali1360", "ali12345").bt));
		toastAfter(loginScreen("ali1360", "newpass1").bt);
		started(FistActiivty.class);
		assertEquals(token, prefs().getString("p", ""));
	}

	@Test
	public void editProfileSavesTheForm() {
		EditProfile e = tab(profileTab(2), EditProfile.class);
		// The form is filled after the account loads, so the test waits until the name field has
		// text.
		waitFor(() -> e.name != null && e.name.getText().length() > 0);
		assertEquals("علی", e.name.getText().toString());
		e.name.setText("علیرضا");
		e.ostan.setSelection(4);
		idle(100); // the next layout reports the province, which lists its cities
		// City 2 of province 4 ends up stored as ostan2 "4" and city2 "42", checked at the end.
		e.shahrestan.setSelection(2);
		e.email.setText("ali");
		// A value without a valid address form is refused before anything is sent.
		assertEquals("آدرس ایمیل صحیح وارد کنید", toastAfter(e.bt));
		e.email.setText("alireza@mail.example");
		assertEquals("اطلاعات با موفقیت ویرایش شد", toastAfter(e.bt));
		started(Profiles.class);
		toastAfter(loginScreen("ali1360", "ali12345").bt); // stores what the server now holds
		assertEquals("علیرضا", prefs().getString("name", ""));
		assertEquals("4", prefs().getString("ostan2", ""));
		assertEquals("42", prefs().getString("city2", ""));
	}

	@Test
	public void logoutFromTheDrawerOrTheProfileTabClearsTheLogin() {
		loggedInAsAli();
		FistActiivty home = launch(FistActiivty.class, null);
		ListView rows = (ListView) home.findViewById(R.id.drawer_list);
		// Position 13 is the drawer's logout row; the click needs no view.
		rows.performItemClick(null, 13, 13);
		started(FistActiivty.class);
		// Logout removes these keys rather than setting them to false.
		assertFalse(prefs().contains("login"));
		assertFalse(prefs().contains("uid"));
		assertFalse(prefs().contains("p"));
		// profileTab seeds the login again; row 4 of the profile list is its logout row.
		ListView lv = profile(profileTab(1)).lv;
		assertEquals("خروج از حساب کاربری", ((TextView) lv.getAdapter().getView(4, null, lv).findViewById(R.id.title)).getText());
		waitFor(() -> prefs().getBoolean("EditProfile", false)); // the next tab's load, which stores the account, has ended
		tapRow(lv, 4);
		started(FistActiivty.class);
		assertFalse(prefs().contains("login"));
		assertFalse(prefs().contains("p"));
	}

	@Test
	public void aScreenReturnedToAfterALogoutElsewhereShowsItsDrawerLoggedOut() {
		loggedInAsAli();
		// This home screen is built and left in the background while a second home screen logs out
		// from its drawer.
		ActivityController<FistActiivty> first = Robolectric.buildActivity(FistActiivty.class).setup();
		((ListView) launch(FistActiivty.class, null).findViewById(R.id.drawer_list)).performItemClick(null, 13, 13);
		// Taking the first screen through pause, stop, restart and resume, as returning to it
		// would, it must redraw its drawer header for the logged-out state.
		FistActiivty back = first.pause().stop().restart().resume().get();
		assertEquals(View.VISIBLE, back.findViewById(R.id.lnlogin).getVisibility());
		assertEquals(View.GONE, back.findViewById(R.id.lnloged).getVisibility());
		// the hidden logout row's view, reused for another row, shows that row
		ListView rows = (ListView) back.findViewById(R.id.drawer_list);
		// Logged out, the logout row shows no visible text. Passing its view as convertView for
		// row 0 must still show the home row's title.
		View row = rows.getAdapter().getView(13, null, rows);
		assertEquals("", texts(row));
		assertTrue(texts(rows.getAdapter().getView(0, row, rows)).contains("صفحه اصلی"));
	}
}
