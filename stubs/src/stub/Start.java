// Stand-in for an Android device: Robolectric hosts the app. Launches it from its launcher intent
// with the stub back end running, follows the screens it opens and prints what each shows. Each
// argument is then one user action on the screen: "text" taps the view or list row showing that
// text, "#id" taps the view with that id ("#id[n]" the n-th of several), "#id=value" types into it (or
// picks that position of a pager, spinner or list; "#=value" types into the first field with no id, as
// in a dialog), "hold text" or "hold #id" long-presses it, "pull #id" pulls that list down to refresh it,
// "back" presses back (closing a showing dialog first), "launch" starts the app again from its icon,
// "link <uri>" opens a link from another app, "@file" has the outside app the screen opened (a gallery)
// answer with that file, "push <action> <json>" delivers a push (the json as its com.parse.Data),
// "notification" taps the newest notification, "offline"/"online" set the network, "wait <minutes>"
// lets time pass. As on a device, a screen that another covers is paused and stopped, and restarted
// when it shows again; a new screen draws its first frame before the back end answers; an intent with
// no component opens the app's activity whose filter answers it. Services the app starts are run as
// Android would.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Start {
	Application app;
	Activity screen;
	ActivityController<? extends Activity> top;
	/** An outside app's screen (a dialer, a gallery) covering the app's, until "back" or "@file". */
	Intent outside;
	Toast toast;
	CharSequence copied;
	/** The notifications seen posted, and the newest, which "notification" taps. */
	final Set<Notification> posted = new HashSet<Notification>();
	Notification notification;
	final Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	int startId;

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader, so the actions travel as a property.
		System.setProperty("start.actions", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		BackEnd.start();
		app = RuntimeEnvironment.getApplication();
		// targetSdk 22: the device grants the manifest's permissions at install
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// the device's notification sound, which the app plays (Robolectric's player must be told of it)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		show(launcher);
		for (String action : System.getProperty("start.actions", "").split("\n")) {
			if (action.isEmpty())
				continue;
			System.out.println("-- " + action);
			View root = top();
			if (action.equals("back") && root != screen.getWindow().getDecorView())
				dialog().onBackPressed();
			else if (action.equals("back") && outside != null)
				uncover(null);
			else if (action.equals("back"))
				screen.onBackPressed();
			else if (action.equals("launch"))
				show(launcher);
			else if (action.startsWith("pull #"))
				pull(target(root, action.substring(5)));
			else if (action.startsWith("link "))
				open(new Intent(Intent.ACTION_VIEW, Uri.parse(action.substring(5))).addCategory(Intent.CATEGORY_BROWSABLE));
			else if (action.startsWith("hold "))
				hold(target(root, action.substring(5)));
			else if (action.startsWith("push "))
				app.sendBroadcast(new Intent(action.split(" ", 3)[1]).putExtra("com.parse.Data", action.split(" ", 3)[2]));
			else if (action.equals("notification"))
				notification.contentIntent.send();
			else if (action.equals("offline") || action.equals("online"))
				shadowOf(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
						.setConnectionStatus(action.equals("online") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			else if (action.startsWith("wait "))
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(action.substring(5))));
			else if (action.startsWith("@"))
				uncover(new Intent().setData(Uri.fromFile(new File(action.substring(1)))));
			else if (action.startsWith("#") && action.contains("="))
				type(target(root, action.substring(0, action.indexOf('='))), action.substring(action.indexOf('=') + 1));
			else
				tap(target(root, action));
			settle();
		}
	}

	/** Runs the app until it rests, opening each activity it starts, and prints the screen. */
	void settle() throws InterruptedException {
		for (int quiet = 0; quiet < 40; quiet++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// a device draws frames; drawing runs scroll animations such as the drawer sliding open
			screen.getWindow().getDecorView().draw(frame);
			run(shadowOf(app).getNextStartedService());
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && open(next))
				return;
			if (screen.isFinishing() && !screen.isDestroyed()) { // the screen below, if any, shows again
				ActivityController<? extends Activity> gone = top;
				boolean resumed = pause(gone);
				if (!stack.isEmpty()) {
					top = stack.pop();
					screen = top.get();
					if (!screen.isFinishing())
						top.restart().resume().topActivityResumed(true);
				}
				(resumed ? gone.stop() : gone).destroy();
				quiet = 0;
			}
			Thread.sleep(50);
		}
		print();
	}

	/** Opens the app's activity that the intent names, or whose filter answers it; another app's covers the screen. */
	boolean open(Intent next) throws InterruptedException {
		ResolveInfo r = next.getComponent() == null ? app.getPackageManager().resolveActivity(next, 0) : null;
		if (r != null && r.activityInfo.packageName.equals(app.getPackageName()))
			next.setClassName(app, r.activityInfo.name);
		if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
			show(next);
			return true;
		}
		System.out.println("(opens outside the app: " + next + ")");
		if (pause(top))
			top.stop();
		outside = next;
		return false;
	}

	/** The outside app closes, answering with data if it was asked for a result, and the screen shows again. */
	void uncover(Intent data) {
		outside = null;
		if (screen.isDestroyed())
			return;
		top.restart();
		if (data != null)
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		top.resume().topActivityResumed(true);
	}

	/** Pauses the screen if it is resumed, and tells whether it was. */
	static boolean pause(ActivityController<? extends Activity> c) {
		if (!c.get().isResumed())
			return false;
		c.topActivityResumed(false).pause();
		return true;
	}

	void show(Intent intent) throws InterruptedException {
		ActivityController<? extends Activity> last = top;
		boolean resumed = last != null && pause(last);
		try {
			top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// over a network the back end answers after the new screen's first frame
		synchronized (BackEnd.class) {
			screen = top.create().get();
			// a device runs no more of the lifecycle of an activity that finishes in onCreate
			if (!screen.isFinishing())
				top.start().postCreate(null).resume().visible().topActivityResumed(true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.getWindow().getDecorView().draw(frame);
		}
		if (resumed)
			last.stop();
		if (last != null && last.get().isFinishing() && !last.get().isDestroyed())
			last.destroy();
		else if (last != null && !last.get().isDestroyed())
			stack.push(last);
		outside = null;
		print();
		settle();
	}

	/** A started service is created once and each start runs its onStartCommand. */
	void run(Intent intent) {
		if (intent == null)
			return;
		String name = intent.getComponent().getClassName();
		try {
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		services.get(name).withIntent(intent).startCommand(0, ++startId);
		System.out.println("(service " + name.substring(name.lastIndexOf('.') + 1) + " started)");
	}

	View top() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : screen.getWindow().getDecorView();
	}

	/** The newest dialog showing over the screen: a dialog shows over the screen that opened it, not
	 * over later screens, and shows again when its screen does. */
	Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && c != screen)
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && c == screen)
				return shown.get(i);
		}
		return null;
	}

	void print() {
		Set<String> texts = new LinkedHashSet<String>();
		if (!screen.isDestroyed())
			collect(top(), texts);
		System.out.println(screen.isDestroyed() ? "== (no screen: the app closed)"
				: "== " + screen.getClass().getSimpleName() + (top() != screen.getWindow().getDecorView() ? " (dialog)" : ""));
		for (String t : texts)
			System.out.println("   " + t);
		if (ShadowToast.getLatestToast() != toast)
			System.out.println("   (toast) " + ShadowToast.getTextOfLatestToast());
		toast = ShadowToast.getLatestToast();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clip.hasPrimaryClip() && !clip.getPrimaryClip().getItemAt(0).getText().equals(copied))
			System.out.println("   (copied) " + (copied = clip.getPrimaryClip().getItemAt(0).getText()));
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (posted.add(n)) {
				notification = n;
				System.out.println("   (notification) " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
	}

	/** Visible, and not a pager's page scrolled off screen. */
	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE && !(v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX());
	}

	static void collect(View v, Set<String> texts) {
		if (!shown(v))
			return;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			texts.add(((TextView) v).getText().toString().trim().replace('\n', ' '));
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) // the page as it reads, without its markup
			texts.add(Uri.decode(shadowOf((WebView) v).getLastLoadData().data).replaceAll("<style>.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** The view that "text", "#id" or "#id[n]" (the n-th with that id, from 1) names. */
	static View target(View root, String spec) {
		List<View> found = new ArrayList<View>();
		if (!spec.startsWith("#"))
			find(root, null, spec, found);
		else
			find(root, spec.replaceAll("^#|\\[\\d+\\]$", ""), null, found);
		int n = spec.matches(".*\\[\\d+\\]") ? Integer.parseInt(spec.replaceAll(".*\\[(\\d+)\\]", "$1")) : 1;
		if (found.size() < n)
			throw new IllegalArgumentException("nothing on screen matches " + spec);
		return found.get(n - 1);
	}

	static void find(View v, String id, String text, List<View> found) {
		if (!shown(v))
			return;
		if (id != null && (id.isEmpty() ? v instanceof EditText && v.getId() < 0 : v.getId() > 0 && id.equals(name(v))) || text != null && v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), id, text, found);
	}

	static String name(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "";
		}
	}

	/** Types text into a field, or picks a page of a pager or an item of a spinner by its position. */
	static void type(View v, String value) {
		if (v instanceof ViewPager)
			((ViewPager) v).setCurrentItem(Integer.parseInt(value));
		else if (v instanceof AdapterView) // a position past the end scrolls to the last row, as a fling would
			((AdapterView<?>) v).setSelection(Math.min(Integer.parseInt(value), Math.max(((AdapterView<?>) v).getCount() - 1, 0)));
		else
			((TextView) v).setText(value);
	}

	/** Pulls a list's SwipeRefreshLayout down, if the app lets it. Robolectric runs no view animations,
	 * so the gesture's end, the call of the app's refresh listener, is made here. */
	public static void pull(View v) throws Exception {
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		if (v.isEnabled())
			((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
	}

	/** Long-presses a view, or the view holding it that answers a long press. */
	static void hold(View v) {
		while (!v.isLongClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performLongClick();
	}

	/** Taps a view, or the list row that holds it. */
	static void tap(View v) {
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
			if (child.isClickable()) {
				child.performClick();
				return;
			}
		}
		v.performClick();
	}
}
