package cn.zenrevik.music.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Artist;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the list-screen tests do as the user would: scan, open, tap, long press, menu, Back. */
class ListScreens {

	static <T extends Activity> T open(Class<T> screen) throws Exception {
		return Host.open(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.list_list);
	}

	/** The row showing this name. */
	static int row(Activity a, String name) {
		ListView list = list(a);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (name.equals(item instanceof Artist ? ((Artist) item).getArtistName() : item)) return i;
		}
		throw new AssertionError(name + " not listed: " + Host.texts(a));
	}

	static void tap(Activity a, String name) {
		shadowOf(list(a)).performItemClick(row(a, name));
		Host.idle(100);
	}

	/** Long press on the row, then the dialog's item. */
	static void longPress(Activity a, int row, int item) {
		ListView list = list(a);
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle(100);
	}

	/** A finger held on the row past the long-press time, then lifted, as the user long-presses. */
	static void hold(Activity a, int row) {
		ListView list = list(a);
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.idle(3 * ViewConfiguration.getLongPressTimeout());
		a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(100);
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
	}

	/** The options menu item with this title. */
	static void menu(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				a.onOptionsItemSelected(item);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(100);
	}

	/** The screen the app asked to open last (null if none), taken off the queue. */
	static Class<?> next() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
}
