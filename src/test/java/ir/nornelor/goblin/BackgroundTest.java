/*
 * Exercises the app's work outside its screens: the refresh and chat services, push broadcasts,
 * the offline screen and the forced update. Each test starts logged in. A service is taken from
 * the intent the app last started and run through Robolectric. Pushes are sent as broadcasts in
 * the Parse data shape. Notifications are read from the shadow NotificationManager and cleared
 * after each check, so the next one is counted alone. Effects are checked in the app's database,
 * its "settings" preferences and the intents behind notification taps.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackEnd;

/** Background services, push messages, offline and forced update. */
public class BackgroundTest extends AppTest {
	/**
	 * The preferences come from AccountTest.prefs(), so both classes read the same file.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final SharedPreferences prefs = AccountTest.prefs();

	@Before
	public void loggedIn() {
		AccountTest.loggedInAsAli();
	}

	@Test
	public void serviceRefreshesDataBalanceReferralsAndANewerVersionForcesUpdate() {
		final DatabaseHandler db = new DatabaseHandler(app).open();
		for (int i = 1; i <= 5; i++) // form fields of an older categories mark
			db.insertSubCats("" + i, "101", "old", "text", "");
		// A last version of 11 must set needUpdate, while 9 and 10 in the next test must not.
		BackEnd.lastVersion = 11;
		// Launched as the launcher would launch it, MainActivity starts Services, which service()
		// then finds and runs.
		launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		service(Services.class);
		// The service's answers land over several looper turns, so the wait covers both the
		// category extras and the balance.
		waitFor(() -> db.getcountExtras() == 7 && "20000".equals(prefs.getString("mojudi", "")));
		assertEquals(32, db.getcountCats());
		assertEquals(124, db.getcountcities());
		assertEquals("7", prefs.getString("lastCat", ""));
		assertEquals("2", prefs.getString("nummoaref", ""));
		assertTrue(prefs.getBoolean("needUpdate", false));
		// A later home screen shows the refreshed balance and referral count, and with needUpdate
		// set it starts Update.
		FistActiivty home = launch(FistActiivty.class, null);
		assertTrue(((TextView) home.findViewById(R.id.tvkif)).getText().toString().contains("20000"));
		assertTrue(((TextView) home.findViewById(R.id.tvnummoaref)).getText().toString().endsWith("2"));
		Update update = launch(Update.class, started(Update.class));
		assertTrue(texts(update.getWindow().getDecorView()).contains("برنامه را به روز کنید"));
		// The button's intent carries the download address as its data.
		button(update).performClick();
		assertEquals("http://backend.example/update.apk", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void anOlderOrTheSameVersionNeedsNoUpdate() {
		// lastCat is set to "7", the value the first test ends with.
		prefs.edit().putString("lastCat", "7").commit();
		for (int version = 9; version <= 10; version++) {
			BackEnd.lastVersion = version;
			// Removing mojudi lets the wait below see this round's answer, not the previous
			// round's.
			prefs.edit().remove("mojudi").commit();
			launch(MainActivity.class, null);
			service(Services.class);
			// the balance is asked after the version, so its answer comes after
			waitFor(() -> prefs.contains("mojudi"));
			assertFalse(prefs.getBoolean("needUpdate", false));
		}
	}

	@Test
	public void chatServiceStoresUnreadChatsAndItsNotificationOpensTheChat() {
		HomeTest.home();
		service(Services_chat.class);
		// Twenty simulated minutes on the main looper let any delayed work the chat service posts
		// run.
		idle(20 * 60 * 1000);
		Notification n = notified();
		assertEquals("گفنگوی جدید", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1", new DatabaseHandler(app).open().getCoundChat("ali1360"));
		// Tapping the notification opens Chat with the other user's name in the "username" extra.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), tap.getComponent().getClassName());
		assertEquals("sara99", tap.getStringExtra("username"));
	}

	@Test
	public void pushesNotifyAndTheirTapsLeadWhereTheCodeSays() throws Exception {
		// Marks the app as past its first run before any push arrives.
		prefs.edit().putBoolean("firstTimes", false).commit();
		DatabaseHandler db = new DatabaseHandler(app).open();
		// MSG_ADMIN and MSG_NOTIFICATION each add a message to the database, so the count goes 1,
		// then 2.
		push("MSG_ADMIN", "msg", "what", "سلام از مدیریت", "uid", "all", "dates", "1403/01/01");
		Notification n = notified();
		assertEquals("پیام جدید از طرف مدیریت", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1", db.getCoundMsg());
		assertEquals(Msgrow.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		push("MSG_NOTIFICATION", "alert", "what", "آگهی جدید", "uid", "1", "adid", "3", "dates", "1403/01/01", "name", "علی", "onvan", "دوچرخه");
		n = notified();
		assertEquals("اطلاع رسان رادار", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2", db.getCoundMsg());
		assertEquals("آگهی جدید", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("msg"));

		push("MSG_REQUESTS", "msg", "what", "آگهی های رادار شما", "uid", "1", "dates", "1403/01/01");
		// Tapping the MSG_REQUESTS notification opens home with its intent. Home shows the text in
		// an alert whose positive button opens Ads with "for" = "requests".
		launch(FistActiivty.class, shadowOf(notified().contentIntent).getSavedIntent());
		AlertDialog shown = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("آگهی های رادار شما", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("requests", started(Ads.class).getStringExtra("for"));

		// A link push titles the notification with onvan, loads img as the large icon, and makes
		// the tap a view of link.
		push("LINK_NOTIFICATION", "msg", "what", "تخفیف", "img", "http://classifieds.example/pictures/red.png", "link", "http://example.org/", "onvan", "پیشنهاد");
		n = notified();
		assertEquals("پیشنهاد", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(n.getLargeIcon());
		Intent link = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.org/", link.getDataString());
	}

	@Test
	public void aPushForAnotherUserIsIgnored() throws Exception {
		prefs.edit().putBoolean("firstTimes", false).commit();
		// Pushes for uid 2, while the stored uid is 1, neither notify nor store a message; the
		// same push for uid 1 does notify.
		push("MSG_ADMIN", "msg", "what", "x", "uid", "2", "dates", "1403/01/01");
		push("MSG_REQUESTS", "msg", "what", "x", "uid", "2", "dates", "1403/01/01");
		push("MSG_NOTIFICATION", "alert", "what", "x", "uid", "2", "adid", "3", "dates", "1403/01/01", "name", "n", "onvan", "o");
		assertEquals(0, shadowOf(nm).size());
		assertEquals("0", new DatabaseHandler(app).open().getCoundMsg());
		push("MSG_ADMIN", "msg", "what", "x", "uid", "1", "dates", "1403/01/01");
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void offlineHomeAndNewAdOpenNoInternetWhoseRetryReturnsOnceOnline() {
		// With the network down, both home and the new-ad form hand off to NoInternet, and its
		// "from" extra names the screen that sent it.
		network(false);
		launch(FistActiivty.class, null);
		assertEquals("fistActivity", retry(FistActiivty.class));
		launch(NewAdd2.class, null);
		assertEquals("NewAdd2", retry(NewAdd2.class));
	}

	/** The screen's NoInternet: retry while offline only says so; online it opens the screen "from" names. */
	String retry(Class<?> back) {
		// Relaunching the captured intent gives NoInternet the "from" extra that its retry reads.
		Intent in = started(NoInternet.class);
		NoInternet ni = launch(NoInternet.class, in);
		ShadowToast.reset();
		button(ni).performClick();
		assertEquals("اتصال به اینترنت برقرار نیست", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Only after the network comes up does retry start the named screen and finish.
		network(true);
		button(ni).performClick();
		started(back);
		assertTrue(ni.isFinishing());
		// The network goes down again, so the caller's next launch also finds it offline.
		network(false);
		return in.getStringExtra("from");
	}

	/** The button of Update and NoInternet, below their text. */
	static View button(Activity a) {
		// The content frame's first child is the layout built in code; child 1 is the button that
		// follows the text.
		return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/** Runs the service the app started, as Android does: created, then its onStartCommand. */
	void service(Class<? extends Service> cls) {
		Intent in = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// startCommand(0, 1) means no flags and start id 1.
		Robolectric.buildService(cls, in).create().startCommand(0, 1);
	}

	/** Delivers a push as Parse does: a broadcast with its action and the data as com.parse.Data. */
	void push(String action, String key, String... data) throws Exception {
		JSONObject d = new JSONObject();
		for (int i = 0; i < data.length; i += 2)
			d.put(data[i], data[i + 1]);
		// The data is nested as a JSON string under key, and that object is nested, again as a
		// string, under com.parse.Data: for MSG_ADMIN that gives {"msg":"{\"data\":{...}}"}. idle
		// lets the receiver run.
		app.sendBroadcast(new Intent("ir.nornelor.goblin." + action)
				.putExtra("com.parse.Data", new JSONObject().put(key, new JSONObject().put("data", d).toString()).toString()));
		idle(100);
	}

	/** The one notification posted, which it then clears. */
	Notification notified() {
		// Waits until exactly one notification is posted, and times out if none or several are.
		// cancelAll then clears it, so the next call counts a fresh one.
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		nm.cancelAll();
		return n;
	}

	void network(boolean up) {
		// Flips the state of the active network info, which NetworkAvailable's connected check
		// reads.
		shadowOf(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
				.setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
