/*
 * Robolectric tests that drive the app through Phone steps against a BackupService started once
 * for the whole class, so accounts made by earlier tests stay in it. Each test signs up a fresh
 * address, checks the toasts that settle records in events, and reads the app's stored state
 * through prefs(). The last test round-trips a folder through ZipUtility on its own.
 */
package com.torneno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import budgetservice.BackupService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, backup, restore, backup password and lock password reminders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * Each test gets a new temporary folder, which JUnit removes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Phone phone = new Phone();
	/**
	 * JUnit builds a new instance for every test, and nanoTime gives each one an address the
	 * running service has not seen, so sign-up is not refused as a duplicate.
	 */
	final String email = "user" + System.nanoTime() + "@example.org";

	@BeforeClass
	public static void startService() throws Exception {
		BackupService.start();
	}

	void signUp() throws Exception {
		// The first tap on tvSignup, on page 3, opens the sign-up screen. The last one submits the
		// form there.
		phone.steps("page 3; tap tvSignup; type etEmail " + email + "; type etPwd secret1; type etRip secret1; tap tvSignup");
	}

	void addMovements(int n) {
		// Each movement is an expense of 1 on the 1st of this month, so n of them total -n.
		for (int i = 0; i < n; i++)
			phone.add(-1, "General", "cat_general", 0, 1);
	}

	@Test
	public void signUpMakesTheAccountAndBringsItsCredentialsIntoSettings() throws Exception {
		phone.launchApp();
		signUp();
		assertTrue(phone.events.contains("Toast: Sign-up completed"));
		assertEquals(email, phone.text("etEmailBackup"));
		assertEquals("secret1", phone.text("etPwdBackup"));
		assertEquals("secret1", phone.prefs().getString("pwdBackupRestore", ""));
		assertEquals(email, phone.prefs().getString("emailBackupRestore", ""));
		// Opening sign-up again and backing out must keep the saved credentials.
		phone.steps("tap tvSignup; back");
		assertEquals(email, phone.text("etEmailBackup"));
		assertEquals("secret1", phone.prefs().getString("pwdBackupRestore", ""));
	}

	@Test
	public void leavingTheAppWhileTheServiceAnswersDoesNotCrashIt() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects crashes from any thread. The previous handler is put back only after settle, so
		// crashes that come late are still caught.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		phone.launchApp();
		signUp();
		synchronized (BackupService.class) { // the service answers only once the user has left
			// perform is used instead of steps so settle does not run while the lock is held.
			// settle would keep waiting on the app's thread, which blocks on the service until the
			// lock is released.
			phone.perform(new String[] { "tap", "tvHelp" });
			phone.perform(new String[] { "home" });
		}
		// After the lock is released, the service's answer reaches an app that has already gone
		// home.
		phone.settle();
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void signUpRefusesShortOrUnmatchedPasswordsAndShowsTheServicesReason() throws Exception {
		// abc is three characters, under the six-character minimum.
		phone.launchApp().steps("page 3; tap tvSignup; type etEmail " + email + "; type etPwd abc; type etRip abc; tap tvSignup");
		assertTrue(phone.events.contains("Toast: The password must be at least 6 characters long"));
		phone.steps("type etPwd secret1; type etRip secret2; tap tvSignup");
		assertTrue(phone.events.contains("Toast: The passwords do not match"));
		phone.steps("type etRip secret1; tap tvSignup");
		assertTrue(phone.events.contains("Toast: Sign-up completed"));
		// A second sign-up with the same address reaches the service and gets its refusal.
		signUp();
		assertTrue(phone.events.contains("Toast: Sign-up failed: this email is already signed up"));
		assertTrue(phone.top() instanceof SignUpActivity);
	}

	@Test
	public void aStartWithMoreThanTenMovementsBacksUpWhenTheServiceTakesIt() throws Exception {
		phone.launchApp();
		signUp();
		addMovements(10);
		// restart is home followed by launchApp, so it counts as a new start. With exactly ten
		// movements, no backup is made.
		phone.steps("restart; back");
		assertEquals("", phone.prefs().getString("lastBackup", ""));
		addMovements(1);
		// Eleven movements are now enough, but the wrong password makes the service refuse, so
		// lastBackup stays empty.
		phone.steps("page 3; type etPwdBackup wrong1; restart; back");
		assertEquals("", phone.prefs().getString("lastBackup", ""));
		phone.steps("page 3; type etPwdBackup secret1; restart");
		// The right password lets the start back up, and lastBackup gets a value.
		assertTrue(phone.prefs().getString("lastBackup", "").length() > 0);
	}

	@Test
	public void restoreBringsBackTheMovementsOfTheLastBackup() throws Exception {
		phone.launchApp();
		signUp();
		// The eleven expenses of -1 are backed up at the restart. The -5 Food expense comes later
		// and is not in the backup.
		addMovements(11);
		phone.steps("restart; back");
		phone.add(-5, "Food", "cat_food", 0, 2);
		phone.steps("page 3; tap tvRestore");
		// The restore dialog shows when the last backup was made.
		assertTrue(Phone.texts(phone.screen()).contains(phone.prefs().getString("lastBackup", "?")));
		phone.steps("button yes; page 0");
		assertTrue(phone.events.contains("Toast: Restore completed"));
		assertEquals(11, phone.main()._db.numeroMovimenti());
		// Restoring drops the later -5, leaving eleven movements and a total of -11.00. tvTotale
		// is the amount, a space, then the currency symbol.
		assertEquals(String.format("%.2f", -11.0), phone.text("tvTotale").split(" ")[0]);
	}

	@Test
	public void restoreAsksForCredentialsFirstAndShowsTheServicesRefusal() throws Exception {
		// With no credentials filled in, restore only shows a toast and opens no dialog.
		phone.launchApp().steps("page 3; tap tvRestore");
		assertTrue(phone.events.contains("Toast: Enter the email and password of the backup service"));
		assertNull(phone.dialog());
		phone.steps("type etEmailBackup " + email + "; type etPwdBackup nothing; tap tvRestore; button yes");
		// The service's error code and message reach the toast unchanged.
		assertTrue(phone.events.contains("Toast: Error: 3 wrong email or password"));
	}

	@Test
	public void lostBackupPasswordIsMailedToAKnownEmailOnly() throws Exception {
		// With no backup email, tvHelp only asks for one.
		phone.launchApp().steps("page 3; tap tvHelp");
		assertTrue(phone.events.contains("Toast: Enter the email of the backup service"));
		signUp();
		phone.steps("tap tvHelp");
		assertTrue(phone.events.contains("Toast: The password has been sent to your email"));
		phone.steps("type etEmailBackup nobody@example.org; tap tvHelp");
		assertTrue(phone.events.contains("Toast: Error: 5 unknown email"));
	}

	@Test
	public void forgottenLockPasswordIsMailedAndTheLoginShowsAgain() throws Exception {
		// Turning on statopwd with a pwd before launch makes the app start at its lock screen,
		// where tvPwdMiss is.
		phone.prefs().edit().putBoolean("statopwd", true).putString("pwd", "1234").commit();
		phone.launchApp().steps("tap tvPwdMiss; tap tvSendMe");
		assertTrue(phone.events.contains("Toast: Enter a valid email address"));
		phone.steps("type etEmail " + email + "; tap tvSendMe");
		assertTrue(phone.events.contains("Toast: The password has been sent to your email"));
		// After the mail is sent, the password field comes back and the email field is hidden.
		assertEquals(View.VISIBLE, phone.find("etPwd").getVisibility());
		assertEquals(View.GONE, phone.find("etEmail").getVisibility());
	}

	@Test
	public void aZippedFolderUnzipsToTheSameFiles() throws Exception {
		// back is not created here. unzip makes it through mkdirs.
		File dir = tmp.newFolder("db"), zip = tmp.newFile("b.zip"), back = new File(tmp.getRoot(), "back");
		Files.write(new File(dir, "db.sqlite").toPath(), new byte[] { 0, 1, 2, 3 });
		Files.write(new File(dir, "db.sqlite-journal").toPath(), "journal".getBytes());
		ZipUtility.zipDirectory(dir, zip);
		ZipUtility.unzip(zip, back);
		// Exactly the two files come back, byte for byte.
		assertEquals(2, back.list().length);
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, Files.readAllBytes(new File(back, "db.sqlite").toPath()));
		assertArrayEquals("journal".getBytes(), Files.readAllBytes(new File(back, "db.sqlite-journal").toPath()));
	}
}
