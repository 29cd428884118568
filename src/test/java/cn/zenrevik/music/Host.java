package cn.zenrevik.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.service.UpgradeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric as the app's host: creates the services the app starts and binds, opens the
 * activities it starts (closing those it finished), and lets time pass on the main looper.
 */
public class Host {
	public static MediaPlaybackService playback;
	public static UpgradeService upgrade;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** A new process: no service or screen yet. */
	public static void reset() {
		playback = null;
		upgrade = null;
		screens.clear();
	}

	/** The services, created as the system would on the app's first start or bind. */
	public static void services() {
		Application app = RuntimeEnvironment.getApplication();
		playback = Robolectric.buildService(MediaPlaybackService.class).create().get();
		Intent intent = new Intent(app, MediaPlaybackService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				playback.onBind(intent));
		upgrade = Robolectric.buildService(UpgradeService.class).create().get();
		intent = new Intent(app, UpgradeService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				upgrade.onBind(intent));
	}

	/** Opens the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		if (playback == null) services();
		closeFinished();
		for (ActivityController<?> covered : screens) covered.pause().stop(); // the new screen covers them
		screens.clear();
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		screens.add(controller);
		idle(0);
		return controller.get();
	}

	/** Closes the screens that finished, then opens the next activity the app started (null if none). */
	public static <T extends Activity> T follow() throws Exception {
		closeFinished();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (next == null || next.getComponent() == null) return null; // none, or for another app
		return Host.<T>open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void closeFinished() {
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(screens)) {
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(c);
			}
		}
	}

	public static ActivityController<?> controller(Activity a) {
		for (ActivityController<?> c : screens)
			if (c.get() == a) return c;
		return null;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the main looper run, while the app's own threads work, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(50);
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** A thread of the app's is running code of this class or of its inner classes. */
	public static boolean running(Class<?> c) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(c.getName())) return true;
		return false;
	}

	/** The texts a screen shows, in layout order. */
	public static String texts(Activity a) {
		return texts(a.getWindow());
	}

	public static String texts(android.app.Dialog d) {
		return texts(d.getWindow());
	}

	private static String texts(android.view.Window w) {
		StringBuilder sb = new StringBuilder();
		texts(w.getDecorView(), sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The dialog on screen: its title and message. */
	public static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing()) return null;
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}
}
