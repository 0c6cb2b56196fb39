/*
 * Drives the messaging screens through Robolectric against a stub back end: the news tab, drawer
 * pages, the inbox, one-to-one chat with blocking, and the contact form. Screens open through the
 * inherited launch helper, usually with the intent that the previous tap started, and asynchronous
 * loads are awaited with waitFor conditions. Chat screens opened through chat are kept in a shared
 * list so that stopPolls can cancel their timers after each test. signIn writes the account
 * preferences, so it has to run before the screen that reads them is launched.
 */
package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.BackEnd;
import stub.Start;

public class CommsTest extends AppTest {
	/**
	 * Every Chat opened through chat, so that stopPolls can cancel each one's timer once the test
	 * ends.
	 */
	final List<Chat> chats = new ArrayList<Chat>();

	/** Chat polls once a second on a timer of its own until it stops; a poll still queued would reach the next test's server. */
	@After
	public void stopPolls() throws InterruptedException {
		for (Chat c : chats)
			c.timer.cancel();
		// The serial executor runs its tasks one at a time and in order, so once this marker task
		// counts down, every task queued before it has finished.
		CountDownLatch polled = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(polled::countDown);
		polled.await();
	}

	/**
	 * Launches Chat and records it; tests open Chat through this method rather than launch so that
	 * its timer is cancelled afterwards.
	 */
	Chat chat(Intent in) {
		Chat c = launch(Chat.class, in);
		chats.add(c);
		return c;
	}

	/**
	 * Marks the account as logged in by writing the login flag, uid, p and username to the
	 * preferences returned by AccountTest.prefs; commit writes synchronously, so the next screen
	 * launched sees these values.
	 */
	static void signIn(String uid, String p, String username) {
		AccountTest.prefs().edit().putBoolean("login", true).putString("uid", uid).putString("p", p).putString("username", username).commit();
	}

	/**
	 * Clicks the drawer row with a null view, passing the row number as the id too, then launches
	 * class c from the intent that the click started.
	 */
	static <T extends Activity> T fromDrawer(Activity a, int row, Class<T> c) {
		((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, row, row);
		return launch(c, started(c));
	}

	/**
	 * Returns the HTML last passed to loadData, or an empty string when nothing has been loaded
	 * yet, so a contains check inside waitFor stays false instead of throwing.
	 */
	static String page(WebView w) {
		ShadowWebView.LoadData d = shadowOf(w).getLastLoadData();
		return d == null ? "" : d.data;
	}

	/** A picture from the server, not the placeholder the app shows meanwhile. */
	static Callable<Boolean> loaded(ImageView img) {
		// Only a BitmapDrawable whose bitmap is not square counts; any other drawable type, or a
		// square bitmap, keeps the condition false.
		return () -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() != ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight();
	}

	/** A chat message sent from the other user's phone. */
	static void say(String from, String to, String text) {
		// Calls the stub chat server directly, as the other phone would; only the text is
		// URI-encoded, so spaces and Persian letters survive the query string.
		new Spots_tab1_json().makeServiceCall("http://chat-server.example/getChat.php?userFrom=" + from + "&userTo=" + to + "&message=" + Uri.encode(text), Spots_tab1_json.GET);
	}

	@Test
	public void newsTabPagesAndOpensAnItemWithItsPicture() {
		// The first page holds 20 rows; selecting the last row makes the list fetch the next page,
		// which in this data brings the count to 21.
		ListView news = HomeTest.tab(HomeTest.home(), 0);
		assertEquals(20, news.getCount());
		news.setSelection(19);
		waitFor(() -> news.getCount() == 21);
		AccountTest.tapRow(news, 20);
		// Tapping row 20, the first row of the second page, starts News; its text and picture then
		// load asynchronously.
		News n = launch(News.class, started(News.class));
		waitFor(() -> page(n.tvtozihat).contains("متن خبر شماره 21"));
		waitFor(loaded((ImageView) n.findViewById(R.id.img)));
	}

	@Test
	public void newsPagesAgainAfterARefreshAndALoadEndingAfterTheScreenIsLeftIsDropped() throws Exception {
		// Built with a controller instead of launch so that the test itself can drive pause, stop
		// and destroy.
		ActivityController<FistActiivty> home = Robolectric.buildActivity(FistActiivty.class).setup();
		waitFor(() -> ((ViewPager) home.get().findViewById(R.id.viewpager)).getAdapter() != null);
		ListView news = HomeTest.tab(home.get(), 0);
		// Two rounds of paging and refreshing check that paging still works after a refresh.
		for (int refresh = 0; refresh < 2; refresh++)
			HomeTest.pageAndRefresh(news);
		// the user leaves while a refresh is still loading
		news.setSelection(0);
		idle(500);
		// The pull and the destroy both happen inside a block synchronized on BackEnd.class, so
		// any back-end code that locks that class waits until the screen is already destroyed.
		synchronized (BackEnd.class) {
			Start.pull((View) news.getParent());
			home.pause().stop().destroy();
		}
		// Draining the serial executor lets any load queued there finish after the destroy; the
		// test asserts nothing and fails only if that late result throws.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await();
		idle(100);
	}

	@Test
	public void drawerRowsOpenDailyStatsAboutRulesAndHelp() {
		FistActiivty home = launch(FistActiivty.class, null);
		// Expected text for drawer rows 9 to 12, in order; the first entry carries today's Shamsi
		// date from PersianDate, so the stats page is checked against today.
		String[] shows = { "آمار امروز " + new PersianDate().todayShamsi(), "نیاز مندی های آنلاین", "آگهی باید واقعی باشد", "برای ثبت آگهی" };
		for (int row = 9; row <= 12; row++) {
			Page p = fromDrawer(home, row, Page.class);
			// Copied into an effectively final local so that the waitFor lambda can capture it.
			String s = shows[row - 9];
			waitFor(() -> page(p.wb).contains(s));
		}
	}

	@Test
	public void inboxDeletesOnTheServerTooAndMayBeEmpty() {
		// User 2's inbox holds exactly one message in the stub data.
		signIn("2", "tokSara4d5e6f", "sara99");
		FistActiivty home = launch(FistActiivty.class, null);
		Msgrow m = fromDrawer(home, 6, Msgrow.class);
		waitFor(() -> m.ladap != null);
		assertEquals(1, m.lv.getCount());
		assertEquals("به برنامه خوش آمدید", ((Map<?, ?>) m.lv.getItemAtPosition(0)).get("msg"));
		// Builds a fresh row view from the adapter, clicks its types view and confirms the dialog;
		// the count reaches 0 only after the delete has been answered.
		m.lv.getAdapter().getView(0, null, m.lv).findViewById(R.id.types).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> m.lv.getCount() == 0);
		// The cleared toast record lets the later null check prove that reopening an empty inbox
		// raises no error toast, while the count of 0 proves the delete reached the server.
		ShadowToast.reset();
		Msgrow again = fromDrawer(home, 6, Msgrow.class);
		waitFor(() -> again.ladap != null);
		assertEquals(0, again.lv.getCount());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void inboxPagesByTwenty() {
		signIn("3", "tokReza7g8h9i", "reza2020");
		Msgrow m = fromDrawer(launch(FistActiivty.class, null), 6, Msgrow.class);
		// The inbox loads 20 messages at a time; selecting row 19 fetches the next page, where row
		// 20 holds the welcome message, so it sorts last.
		waitFor(() -> m.lv.getCount() == 20);
		m.lv.setSelection(19);
		waitFor(() -> m.lv.getCount() == 21);
		assertEquals("به برنامه خوش آمدید", ((Map<?, ?>) m.lv.getItemAtPosition(20)).get("msg"));
	}

	@Test
	public void chatFromAnAdSendsReceivesAndIsListedWithThePicture() {
		signIn("2", "tokSara4d5e6f", "sara99");
		AccountTest.tapRow(HomeTest.tab(HomeTest.home(), 3), 19); // ad 2, ali's
		AdDetails d = launch(AdDetails.class, started(AdDetails.class));
		// AdDetails fills userto asynchronously from the ad's data, so the chat button is pressed
		// only after it is set.
		waitFor(() -> "ali1360".equals(d.userto));
		d.findViewById(R.id.buttonChat).performClick();
		Chat c = chat(started(Chat.class));
		c.msg.setText("قیمت نهایی چند است؟");
		c.bt.performClick();
		// Column 2 of the chat cursor holds the send time, which begins with today's Shamsi date
		// and a space; column 1 holds the text.
		assertTrue(((Cursor) c.lv.getItemAtPosition(0)).getString(2).startsWith(new PersianDate().todayShamsi() + " "));
		String ali = "http://chat-server.example/getUnreadChat2.php?userFrom=ali1360&userTo=sara99&uid=1";
		// Reads ali1360's unread messages straight from the server to prove the message left the
		// phone; the response is turned back into bytes with ISO-8859-1 and decoded as UTF-8 so
		// the Persian text can match.
		waitFor(() -> new String(new Spots_tab1_json().makeServiceCall(ali, Spots_tab1_json.GET).getBytes(ISO_8859_1), UTF_8).contains("قیمت نهایی"));
		say("ali1360", "sara99", "پنج میلیون");
		// The chat's own polling picks up the reply, which makes two rows.
		waitFor(() -> c.lv.getCount() == 2);
		assertEquals("پنج میلیون", ((Cursor) c.lv.getItemAtPosition(1)).getString(1));
		// Drawer row 7 opens the chat list; the single conversation must show a loaded picture,
		// and tapping it starts Chat with the other user's name.
		Chat_list l = fromDrawer(c, 7, Chat_list.class);
		waitFor(() -> l.lv.getChildCount() == 1 && loaded((ImageView) l.lv.getChildAt(0).findViewById(R.id.imguser)).call());
		l.lv.performItemClick(l.lv.getChildAt(0), 0, l.lv.getItemIdAtPosition(0));
		assertEquals("ali1360", started(Chat.class).getStringExtra("username"));
	}

	@Test
	public void aBlockedUsersMessagesNeverArrive() {
		signIn("1", "tokAli1a2b3c", "ali1360");
		Chat c = chat(new Intent().putExtra("username", "sara99"));
		waitFor(() -> c.lv.getCount() == 1);
		// The first tap on tvblocking blocks the user; the input field is then disabled and the
		// label switches to the unblock text.
		assertEquals("کاربر مورد نظر با موفقیت مسدود شد", AccountTest.toastAfter(c.tvblocking));
		waitFor(() -> !c.msg.isEnabled() && c.tvblocking.getText().toString().equals("غیرفعال سازی بلاک"));
		// A message sent while blocked never shows: after unblocking and sending again, the count
		// of 2 means only the original message and the second one arrived.
		say("sara99", "ali1360", "blocked");
		assertEquals("کاربر از کاربران مسدود شده حذف شد", AccountTest.toastAfter(c.tvblocking));
		waitFor(() -> c.msg.isEnabled());
		say("sara99", "ali1360", "again");
		waitFor(() -> c.lv.getCount() == 2);
		assertEquals("again", ((Cursor) c.lv.getItemAtPosition(1)).getString(1));
	}

	@Test
	public void contactUsLoadsSectionsRefusesShortMessagesAndSends() {
		Context app = RuntimeEnvironment.getApplication();
		AccountTest.loggedInAsAli();
		FistActiivty home = launch(FistActiivty.class, null);
		// A task waiting on this latch occupies the serial executor, so AsyncTasks such as the
		// sections load stay queued behind it until countDown.
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { loading.await(); } catch (InterruptedException e) { } });
		Contactus c = fromDrawer(home, 8, Contactus.class);
		c.msg.setText("پرداخت من ثبت نشد");
		ShadowToast.reset();
		// Sending before the sections arrive gives the generic error toast; its text is captured
		// before the latch is released.
		c.bt.performClick(); // while the sections are still loading
		String early = ShadowToast.getTextOfLatestToast();
		loading.countDown();
		assertEquals("مشکلی پیش آمد. دوباره تلاش کنید", early);
		waitFor(() -> c.part.getAdapter() != null);
		// Seven sections come from the server; the one at index 5 is checked by its label.
		assertEquals(7, c.part.getCount());
		assertEquals("پیشنهاد دسته بندی", c.part.getItemAtPosition(5));
		// A message this short is refused with a toast.
		c.msg.setText("سلام");
		assertEquals("متن پیام کوتاه است", AccountTest.toastAfter(c.bt));
		c.part.setSelection(2);
		c.msg.setText("پرداخت من ثبت نشد");
		c.bt.performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A successful send ends with exactly one notification, whose title is then checked.
		waitFor(() -> shadowOf(nm).size() == 1);
		started(FistActiivty.class);
		assertEquals("پیام جدید از طرف مدیریت", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
