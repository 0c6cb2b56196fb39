/*
 * Robolectric tests of the Profiles tabs (a saved radar search and the wallet's referral codes),
 * the referrer rankings, Amar, the contests in Mosabeghe and top-ups through Sharj and Payit2.
 * login signs in through the real login screen. enter drives a referral-code dialog and returns
 * the resulting toast, and join drives a contest's submit button. mojudi reads the server's value
 * for a uid, which tests compare before and after an action. The home screen and its contests tab
 * come from HomeTest's home() and tab().
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackEnd;

public class WalletTest extends AppTest {
	/**
	 * OK is the toast for an accepted referral code, ASK is the contest's confirmation question,
	 * and JOINED is the toast after uid 2 joins a contest.
	 */
	static final String OK = "کد معرف با موفقیت ثبت شد", ASK = "آیا  میخواهید در این مسابقه شرکت کنید؟", JOINED = "کاربر sara99شما در مسابقه این هفته شرکت کرده اید . از شما متشکریم";

	@Test
	public void radarTabSavesASearchAndListsTheAdsThatMatchIt() {
		login("ali1360", "ali12345");
		HomeTest.home();
		// The radar tab's first two children are its actions: index 0 opens Request_new and index
		// 1 opens Ads with the results.
		ViewGroup radar = (ViewGroup) tab(launch(Profiles.class, null), 0);
		radar.getChildAt(0).performClick();
		final Request_new form = launch(Request_new.class, started(Request_new.class));
		((Spinner) form.findViewById(R.id.ostan)).setSelection(8); // Tehran; the category is Real estate > Apartment
		idle(100);
		form.findViewById(R.id.submit).performClick();
		// The form finishes once the search is saved, which returns to Profiles.
		waitFor(form::isFinishing);
		started(Profiles.class);
		radar.getChildAt(1).performClick();
		Ads ads = launch(Ads.class, started(Ads.class));
		final ListView general = (ListView) tab(ads, 1).findViewById(R.id.listView1);
		waitFor(() -> general.getCount() > 0);
		// Only ad 1 matches Tehran with the form's preset category.
		assertEquals("[1]", items(general, "id").toString());
	}

	@Test
	public void walletTabTakesAReferralCodeAndShowsTheTopReferrers() {
		login("ali1360", "ali12345");
		View wallet = tab(launch(Profiles.class, null), 4);
		// After uid 1 enters k1002, uid 2's value reads "500".
		assertEquals(OK, enter(wallet.findViewById(R.id.moaref), "k1002"));
		assertEquals("500", mojudi(2));
		wallet.findViewById(R.id.bartarinha).performClick();
		final MoarefWeekly top = launch(MoarefWeekly.class, started(MoarefWeekly.class));
		waitFor(() -> top.gridView != null && top.gridView.getAdapter() != null);
		idle(100);
		// The ranking rows are Maps whose "uid" value is what is listed, in rank order.
		assertEquals("[علی رضایی, sara99, رضا احمدی]", items(top.lv, "uid").toString());
		assertTrue(texts(top.lv).contains("تا کنون 2 نفر"));
		assertTrue(texts(top.lv).contains("رتبه شما در بین دیگر کاربران: 1"));
		assertEquals("[sara99]", items(top.gridView, "user").toString());
	}

	@Test
	public void aReferralAnswerArrivingAfterTheWalletIsLeftIsDropped() throws Exception {
		login("ali1360", "ali12345");
		ActivityController<Profiles> profiles = Robolectric.buildActivity(Profiles.class).setup();
		tab(profiles.get(), 4).findViewById(R.id.moaref).performClick();
		// The first tap shows an explanation dialog; its positive button opens the dialog that
		// takes the code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("k1002");
		// Holding the BackEnd class lock delays the reply while the activity is paused, stopped
		// and destroyed, so the answer arrives after the wallet is gone.
		synchronized (BackEnd.class) { // the user leaves before the answer comes
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
			profiles.pause().stop().destroy();
		}
		CountDownLatch answered = new CountDownLatch(1);
		// A task placed on AsyncTask's serial executor runs only after the tasks queued before it.
		// Awaiting it therefore means the referral request has finished, and the idle then
		// delivers its result to the destroyed screen.
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
		answered.await();
		idle(100);
		// The server still credits the code, so the value reads "500"; the test only requires the
		// late answer not to break anything.
		assertEquals("500", mojudi(2));
	}

	@Test
	public void eachReferralAnswerShowsItsOwnMessage() {
		// Registers an account by e-mail through a direct service call before any login.
		new Spots_tab1_json().makeServiceCall("http://app.example/getRegEmail.php?username=neda2020&pass=neda12345&email=neda@mail.example", Spots_tab1_json.GET);
		login("ali1360", "ali12345");
		View code = tab(launch(Profiles.class, null), 4).findViewById(R.id.moaref);
		// Each answer maps to its own toast, in this order: an unknown code, one's own code, a
		// repeat within three days, then success. After that come the same code twice in a day, a
		// second success and a third code in one day.
		assertEquals("کد معرف وارد شده صحیح نیست", enter(code, "k9999"));
		assertEquals("شما نمیتوانید کد معرف خودتان را وارد کنید", enter(code, "k1001"));
		// ali entered reza's code 30 hours ago
		assertEquals("شما قبلا این کد را وارد کرده اید وارد کردن کدهای تکراری هر سه روز یک بار امکان پذیر است", enter(code, "k1003"));
		assertEquals(OK, enter(code, "k1002"));
		assertEquals("هرکد معرف را تنها یکبار در روز میتوانید وارد کنید", enter(code, "k1002"));
		assertEquals(OK, enter(code, "k1004"));
		assertEquals("شما در هر روز فقط اجازه وارد کردن دو کد معرف را دارید", enter(code, "k1003"));
		// reza signed up by e-mail, so the row is closed to him but not its icon; he entered ali's code twice this month
		login("reza2020", "reza12345");
		View wallet = tab(launch(Profiles.class, null), 4);
		wallet.findViewById(R.id.moaref).performClick();
		// For an e-mail sign-up the moaref row only shows a disabled toast, but the download icon
		// still opens the code dialog.
		assertEquals("این قسمت برای شما غیرفعال میباشد", ShadowToast.getTextOfLatestToast());
		assertEquals("هرکد معرف را تنها 2 بار در هرماه میتوانید وارد کنید", enter(wallet.findViewById(R.id.download), "k1001"));
		// an account the server does not know
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("uid", "9").commit();
		assertEquals("ابتدا وارد حساب کاربری خود شوید", enter(wallet.findViewById(R.id.download), "k1001"));
	}

	@Test
	public void anEmptyWalletIsSentToTopUpWhichStaysUnpaid() {
		login("sara99", "sara12345");
		// enter returns null because the answer is a dialog, not a toast.
		assertNull(enter(tab(launch(Profiles.class, null), 4).findViewById(R.id.moaref), "k1001"));
		AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("جهت استفاده از کد معرف ، باید حساب خود را شارژ کنید", shadowOf(charge).getMessage().toString());
		charge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Sharj sharj = launch(Sharj.class, started(Sharj.class));
		((EditText) sharj.findViewById(R.id.mablagh)).setText("50");
		sharj.findViewById(R.id.button1).performClick();
		assertEquals("مبلغ را به صورت صحیح وارد کنید", ShadowToast.getTextOfLatestToast());
		((EditText) sharj.findViewById(R.id.mablagh)).setText("5000");
		sharj.findViewById(R.id.button1).performClick();
		final Payit2 pay = launch(Payit2.class, started(Payit2.class));
		// Payit2 finishes on its own. With BackEnd.paid unset the payment fails and uid 2 stays at
		// "0".
		waitFor(pay::isFinishing);
		assertEquals("پرداخت انجام نشد", ShadowToast.getTextOfLatestToast());
		assertEquals("0", mojudi(2));
	}

	@Test
	public void amarOpensTheFriendsTheUserReferred() {
		login("ali1360", "ali12345");
		launch(Amar.class, null).findViewById(R.id.amaru).performClick();
		// The amaru button opens Moarefha, whose grid lists the users referred by uid 1, read from
		// each row's "user" value.
		final AdapterView<?> friends = (AdapterView<?>) launch(Moarefha.class, started(Moarefha.class)).findViewById(R.id.gridView);
		waitFor(() -> friends.getAdapter() != null);
		assertEquals("[sara99, رضا احمدی]", items(friends, "user").toString());
	}

	@Test
	public void contestRowOpensTheQuizAndAPaidEntryComesOffTheWalletOnce() {
		login("ali1360", "ali12345");
		ListView contests = HomeTest.tab(HomeTest.home(), 4);
		// Row 1 of the contests tab opens contest 14's quiz.
		contests.performItemClick(contests.getChildAt(1), 1, 0);
		Mosabeghe quiz = quiz(started(Mosabeghe.class));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.op4).getVisibility());
		assertEquals("تهران", ((TextView) quiz.findViewById(R.id.op1)).getText().toString());
		assertEquals("کاربر ali1360شما در مسابقه این هفته شرکت کرده اید . از شما متشکریم", join(quiz, ASK));
		// Joining a paid contest leaves uid 1 at "18000". A second attempt is refused and leaves
		// the same value, so the entry is charged only once.
		assertEquals("18000", mojudi(1));
		assertEquals("شما قبلا در این مسابقه شرکت کرده اید", join(quiz, ASK));
		assertEquals("18000", mojudi(1));
	}

	@Test
	public void contestRowAsksToSignInThenToCompleteTheProfile() {
		ListView contests = HomeTest.tab(HomeTest.home(), 4);
		contests.performItemClick(contests.getChildAt(1), 1, 0);
		// Without a login, the row only shows a sign-in toast.
		assertEquals("جهت شرکت در مسابقه ابتدا عضو شوید", ShadowToast.getTextOfLatestToast());
		login("sara99", "sara12345");
		contests.performItemClick(contests.getChildAt(1), 1, 0);
		// Signed in with an incomplete profile, the row asks to complete it, and the positive
		// button opens Profiles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		started(Profiles.class);
	}

	@Test
	public void freeContestNeedsNoBalanceAndAShortOneOffersATopUpThatReopensIt() {
		// sara completes her profile elsewhere; her wallet is empty
		new Spots_tab1_json().makeServiceCall("http://app.example/getEditProfile.php?uid=2&p=tokSara4d5e6f&name=Sara", Spots_tab1_json.GET);
		login("sara99", "sara12345");
		// Contest 15 is free: it asks no question and joins at once, so null is passed.
		assertEquals(JOINED, join(quiz(new Intent().putExtra("id", "15")), null));
		// Contest 14 costs more than uid 2's empty wallet. Saying yes to the shortfall question
		// starts Payit2 for 2000.
		join(quiz(new Intent().putExtra("id", "14")), "موجودی شما جهت شرکت در مسابقه کافی نیست . آیا مایل به افزایش موجودی جهت شرکت در مسابقه هستید؟");
		Intent top = started(Payit2.class);
		assertEquals("2000", top.getStringExtra("mablagh"));
		BackEnd.paid = true;
		launch(Payit2.class, top);
		// A successful payment starts the contest screen again; that start is launched below.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(JOINED, join(quiz(started(Mosabeghe.class)), ASK));
		// The 2000 top-up is spent on the entry, leaving "0".
		assertEquals("0", mojudi(2));
	}

	/** Logs in through the app's login screen. */
	static void login(String user, String pass) {
		final Login login = launch(Login.class, null);
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.pass)).setText(pass);
		login.findViewById(R.id.button1).performClick();
		// Login finishes once the sign-in succeeds and then starts FistActiivty, which the next
		// line checks.
		waitFor(login::isFinishing);
		started(FistActiivty.class);
	}

	/** Taps the tab at this position and returns its page once built. */
	static View tab(final FragmentActivity a, final int position) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
		// Page fragments are looked up by the tag the support library's FragmentPagerAdapter gives
		// them.
		final String tag = "android:switcher:" + R.id.viewpager + ":" + position;
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps this button, types the code into the dialog it opens (after the explanation shown the first time) and
	 * returns the toast the answer shows, or null when it shows a dialog. */
	static String enter(View button, String code) {
		ShadowToast.reset();
		button.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog without a custom view is the explanation shown on the first use; its positive
		// button opens the code dialog, which replaces d.
		if (shadowOf(d).getView() == null) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) shadowOf(d).getView()).setText(code);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Dialog asked = d;
		// The wait ends on a toast, or on a new dialog that is neither the code dialog nor a
		// ProgressDialog.
		waitFor(() -> ShadowToast.getLatestToast() != null
				|| !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != asked);
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	/** Opens the contest once loaded, with its first answer chosen. */
	static Mosabeghe quiz(Intent in) {
		final Mosabeghe quiz = launch(Mosabeghe.class, in);
		// op1 is shown only once the contest has loaded.
		waitFor(() -> quiz.findViewById(R.id.op1).getVisibility() == View.VISIBLE);
		quiz.findViewById(R.id.op1).performClick();
		return quiz;
	}

	/** Taps "submit", says yes to the question asked (if any) and returns the toast that follows, if any. */
	static String join(Mosabeghe quiz, String question) {
		ShadowToast.reset();
		// Both records are reset, so an earlier toast or dialog cannot satisfy the waits below.
		ShadowAlertDialog.reset();
		quiz.findViewById(R.id.sabt).performClick();
		if (question != null) {
			// The progress dialog is skipped, so the wait ends only at the question, which must
			// match the expected text exactly.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(question, shadowOf(d).getMessage().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The flow ends with a toast or with a started activity, such as Payit2 for a top-up.
		waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	static String mojudi(int uid) {
		// Sends a GET for this uid and trims the answer, so "500\n" compares as "500".
		return new Spots_tab1_json().makeServiceCall("http://quiz.example/getMojudi.php?id=" + uid, Spots_tab1_json.GET).trim();
	}

	static List<Object> items(AdapterView<?> list, String key) {
		List<Object> l = new ArrayList<Object>();
		// Rows that are not Maps are skipped; for each Map row the value under key is collected,
		// or null if it has none.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Map)
				l.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key));
		return l;
	}
}
