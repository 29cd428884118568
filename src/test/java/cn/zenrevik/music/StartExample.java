package cn.zenrevik.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import cn.zenrevik.music.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: does the device's part (an SD card with a few songs), taps the launcher
 * icon, follows the app's own intents and prints what each screen shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Device.prepare();
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 185000, null);
		Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 201000, null);
		Device.song("sky.mp3", "Sky Song", "Air", "Blue Band", 174000, null);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		print(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get());
		Host.idle(3000);

		Activity player = Host.follow();
		print(player);
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		firstRun.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(1100);
		print(null);
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());

		Activity allMusic = Host.follow();
		print(allMusic);
		ListView list = allMusic.findViewById(R.id.list_list);
		shadowOf(list).performItemClick(0);
		allMusic.findViewById(R.id.list_gotoplay).performClick();
		player = Host.follow();
		Host.idle(2000);
		print(player);
	}

	private static void print(Activity screen) {
		if (screen != null)
			System.out.println("[screen] " + screen.getLocalClassName() + ": " + Host.texts(screen));
		String dialog = Host.dialog();
		if (dialog != null)
			System.out.println("[dialog] " + dialog + " " + Host.texts(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
