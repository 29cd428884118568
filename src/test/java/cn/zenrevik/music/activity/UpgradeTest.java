/*
 * Runs the upgrade flow against a local Server that serves package files under upgrade/, covering
 * the check at start and from the menu, the download, installing now or at exit, cancels and
 * network errors. Each test opens the player with one song through open, answers dialogs through
 * click, and uses shows and showsNothing to poll Host.dialog for up to 10 s or 2 s. A served
 * player-0.6.2.apk counts as newer and player-0.6.1.apk does not. The download is expected at the
 * pkg path.
 */
package cn.zenrevik.music.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.Server;
import cn.zenrevik.music.service.UpgradeService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: the start and menu Upgrade ask the server for a newer package, download and install it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Positions of the Upgrade and Exit items in the options menu.
	 */
	private static final int MENU_UPGRADE = 4, MENU_EXIT = 5;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the downloaded package is expected to land, under the same name the server gives it.
	 */
	private final File pkg = new File(Config.upgradePath, "player-0.6.2.apk");
	private Server server;
	private MediaPlayBackActivity player;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		// A new server for each test, closed again in tearDown.
		server = new Server();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void open(boolean firstRun) throws Exception {
		PreferenceUtil.setIsFirstTime(app, firstRun);
		Device.found(60000, "River Song");
		player = Host.open(new Intent(app, MediaPlayBackActivity.class));
	}

	private byte[] newer(int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding Random with the size makes the content the same for a given size, and the
		// returned bytes let a test compare them with the downloaded file.
		new Random(size).nextBytes(content);
		server.put("upgrade/player-0.6.2.apk", content);
		return content;
	}

	private boolean shows(String message) throws Exception {
		// Compares only the end of the dialog text, so a dialog that puts text in front of the
		// message still matches.
		return Host.waitFor(() -> Host.dialog() != null && Host.dialog().endsWith(message), 10000);
	}

	private boolean showsNothing() throws Exception {
		// True when no dialog appears within 2 s.
		return !Host.waitFor(() -> Host.dialog() != null, 2000);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle(0);
	}

	private Intent exit() {
		// Exits through the menu and runs the screen down to destroy, then returns the activity
		// started along the way: the installer when a package is waiting, otherwise null.
		shadowOf(player).clickMenuItem(MENU_EXIT);
		Host.controller(player).pause().stop().destroy();
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertInstaller(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(pkg), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void newerVersionIsDownloadedAndInstallNowOpensTheInstaller() throws Exception {
		byte[] content = newer(300000);
		open(false);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		// Accepting the prompt starts the download, and the install prompt appears only once the
		// file holds exactly the served bytes.
		click(DialogInterface.BUTTON_POSITIVE);

		assertTrue(shows(player.getString(R.string.upgrade_install)));
		assertArrayEquals(content, Files.readAllBytes(pkg.toPath()));
		click(DialogInterface.BUTTON_POSITIVE);
		assertInstaller(shadowOf(app).getNextStartedActivity());
		assertTrue(player.isFinishing());
	}

	/** The upgrade menu item's title as the menu would show it now. */
	private String upgradeTitle() {
		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		player.onPrepareOptionsMenu(menu);
		return menu.getItem(MENU_UPGRADE).getTitle().toString();
	}

	@Test
	public void installLaterInstallsAtExitAndTheMenuCanUpgradeAgain() throws Exception {
		newer(1000);
		open(false);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(player.getString(R.string.upgrade_install)));
		// Install later starts nothing now, and the menu item keeps its plain Upgrade title.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(player.getString(R.string.menu_upgrade), upgradeTitle());

		// A larger package replaces the first one, so the second download can be told apart from
		// the first.
		byte[] content = newer(300000);
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(player.getString(R.string.upgrade_install)));
		assertArrayEquals(content, Files.readAllBytes(pkg.toPath()));
		click(DialogInterface.BUTTON_NEGATIVE);

		// The package downloaded second is installed when the app exits.
		assertInstaller(exit());
	}

	@Test
	public void theFirstRunDoesNotCheckAndExitEndsIt() throws Exception {
		newer(1000);
		open(true);
		// On the first run no check happens; exit records the first run as over, and after a new
		// process the next start does check.
		assertTrue(showsNothing());
		assertNull(exit());
		assertFalse(PreferenceUtil.getIsFirstTime(app));

		Device.newProcess();
		player = Host.open(new Intent(app, MediaPlayBackActivity.class));
		assertTrue(shows(player.getString(R.string.upgrade_request)));
	}

	@Test
	public void menuUpgradeSaysAlreadyNewest() throws Exception {
		// Only 0.6.1 is served, which is not newer, so the start stays silent and the menu check
		// shows its message.
		server.put("upgrade/player-0.6.1.apk", new byte[1000]);
		open(false);
		assertTrue(showsNothing());
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		assertTrue(shows("您当前使用的已经是最新版本，无须升级"));
	}

	@Test
	public void aVersionPartOfTwoDigitsIsNewerThanOneOfOne() throws Exception {
		// Version parts are compared as numbers, so the second part 10 beats a single-digit one,
		// where comparing them as text would put "10" below "6".
		server.put("upgrade/player-0.10.apk", new byte[1000]);
		open(false);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
	}

	@Test
	public void menuUpgradeDuringTheDownloadCancelsItAndRemovesThePartialFile() throws Exception {
		// A 4000000-byte package keeps the download going long enough for the menu click to cancel
		// it.
		newer(4000000);
		open(false);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		assertEquals("升级已取消", ShadowToast.getTextOfLatestToast());

		// Once no UpgradeService work is left running, the empty upgrade folder shows that the
		// partial file was removed.
		assertTrue(Host.waitFor(() -> !Host.running(UpgradeService.class), 10000)); // its check or download
		assertEquals(0, new File(Config.upgradePath).list().length);
		assertTrue(showsNothing());
	}

	@Test
	public void aCancelDuringTheCheckLeavesTheNextAcceptedDownloadWhole() throws Exception {
		byte[] content = newer(300000);
		open(false);
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		// The first prompt is declined; the menu then starts a check, one looper pass lets it run,
		// and a second menu click cancels it.
		click(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		Host.idle(0); // the check runs
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		assertEquals("升级已取消", ShadowToast.getTextOfLatestToast());

		// A later prompt still comes, and its accepted download is complete.
		assertTrue(shows(player.getString(R.string.upgrade_request)));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(player.getString(R.string.upgrade_install)));
		assertArrayEquals(content, Files.readAllBytes(pkg.toPath()));
		assertEquals(player.getString(R.string.menu_upgrade), upgradeTitle());
	}

	@Test
	public void networkErrorIsShownOnlyWhenTheUserAsked() throws Exception {
		newer(1000);
		// An unreachable server gives no message at start, but the menu check shows the network
		// error and leaves the title unchanged.
		server.unreachable();
		open(false);
		assertTrue(showsNothing());
		shadowOf(player).clickMenuItem(MENU_UPGRADE);
		assertTrue(shows("网络不通，请稍后再试。"));
		assertEquals(player.getString(R.string.menu_upgrade), upgradeTitle());
	}
}
