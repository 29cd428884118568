/*
 * Runs the first start end to end and prints, rather than asserts, what the user would see. Lyrics
 * for three songs and pictures for two artists go on a local HTTP server reached through the proxy
 * setting. Then the songs are written and WelcomeActivity is launched. From there each activity
 * the app starts is followed in turn: the player with its first-run dialog, the all-music list
 * after its toast, and the playing screen once lyrics and picture have arrived.
 */
package cn.zenrevik.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenrevik.music.activity.WelcomeActivity;

import org.junit.After;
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

	/**
	 * Closed after the test so that the JVM's proxy properties are restored.
	 */
	private Server server;

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void start() throws Exception {
		Device.prepare();
		// the stand-in server, reached through the proxy setting: the songs' lyrics and their artists' pictures
		server = new Server();
		for (String song : new String[] { "River Song", "Hill Song", "Sky Song" })
			server.put("lyrics/" + song + ".lrc", ("[00:00.50]" + song + "，第一句\n[00:02.00]" + song + ", line two\n")
					.getBytes("GBK"));
		server.picture("Blue Band");
		server.picture("Green Band");
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 185000, null);
		Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 201000, null);
		Device.song("sky.mp3", "Sky Song", "Air", "Blue Band", 174000, null);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
		print(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get());
		// Three seconds of main-looper time let any delayed work the welcome screen posted run
		// before follow() looks for a started activity.
		Host.idle(3000);

		Activity player = Host.follow();
		print(player);
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		firstRun.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(1100);
		print(null);
		// Real time passes here, up to 10 s, so the app's own threads can finish and start the
		// next activity.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());

		Activity allMusic = Host.follow();
		print(allMusic);
		ListView list = allMusic.findViewById(R.id.list_list);
		shadowOf(list).performItemClick(0);
		allMusic.findViewById(R.id.list_gotoplay).performClick();
		Activity playing = Host.follow();
		ImageView picture = playing.findViewById(R.id.play_pic);
		// The wait needs both the lyric text and a bitmap 8 pixels wide. Its result is ignored, so
		// after 10 s whatever is shown still gets printed.
		Host.waitFor(() -> Host.texts(playing).contains("第一句") && picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 8, 10000); // the server's 8 x 6
		print(playing);
		Bitmap shown = picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
		System.out.println("[picture] " + (shown == null ? "none" : shown.getWidth() + "x" + shown.getHeight()) + " of "
				+ Host.playback.getAuthor());
	}

	private static void print(Activity screen) {
		if (screen != null)
			System.out.println("[screen] " + screen.getLocalClassName() + ": " + Host.texts(screen));
		String dialog = Host.dialog();
		if (dialog != null)
			System.out.println("[dialog] " + dialog + " " + Host.texts(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
