/*
 * Checks the welcome screen: three seconds after it opens it has made the app's folders, started
 * UpgradeService and opened the player, and when the base folder cannot be made it shows a failure
 * dialog whose button ends the process.
 */
package cn.zenrevik.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.service.UpgradeService;
import cn.zenrevik.music.util.Config;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.prepare();
	}

	@Test
	public void afterTheFadeInMakesTheFoldersAndOpensThePlayer() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Three seconds of looper time cover the wait before the welcome screen moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		for (String dir : new String[] { Config.basePath, Config.plPath, Config.lyricsPath, Config.picPath,
				Config.upgradePath })
			assertTrue(dir, new File(dir).isDirectory());
		assertEquals(UpgradeService.class.getName(),
				shadowOf(welcome).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MediaPlayBackActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void whenTheFoldersCannotBeMadeTheInitFailedDialogEndsTheProcess() throws Exception {
		new File(Config.basePath).createNewFile(); // a file where the app's folder should be
		try {
			Robolectric.buildActivity(WelcomeActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			// The failure message is matched by its start only, since more text may follow it.
			assertTrue(shadowOf(failed).getMessage().toString().startsWith("初始化程序失败"));
			failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			// Removes the blocking file so that later tests can make the folder.
			new File(Config.basePath).delete();
		}
	}
}
