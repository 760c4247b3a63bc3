/*
 * Drives the app through Phone's step strings under Robolectric and checks what the settings page
 * changes: view visibility and texts, the stored preferences and the events Phone records. Each
 * test builds its state from scratch, presetting preferences or adding movements before or after
 * launch, then asserts on the result.
 */
package com.torneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lock password, lock at start, statistics period, CSV export, rate-me dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit makes a new SettingsTest for each test method, so each test gets its own Phone.
	 */
	final Phone phone = new Phone();

	@Test
	public void lockTurnsOnOnlyWhileBothPasswordsMatchAndOffWhenCleared() throws Exception {
		phone.launchApp().steps("page 3; type etPwd 1234");
		assertEquals(View.VISIBLE, phone.find("etRepeatPwd").getVisibility());
		assertEquals("Password not enabled", phone.text("tvStatusPwd"));
		phone.steps("type etRepeatPwd 1234");
		assertEquals("Password enabled", phone.text("tvStatusPwd"));
		assertTrue(phone.prefs().getBoolean("statopwd", false));
		// With the default true, this read passes only if the key is stored as false, so it proves
		// that mismatched passwords switch the lock off.
		phone.steps("type etRepeatPwd 12");
		assertFalse(phone.prefs().getBoolean("statopwd", true));
		// Emptying the first field must hide and clear the repeat field, even though both fields
		// matched just before.
		phone.steps("type etRepeatPwd 1234; type etPwd");
		assertEquals(View.INVISIBLE, phone.find("etRepeatPwd").getVisibility());
		assertEquals("", phone.text("etRepeatPwd"));
		assertEquals("Password not enabled", phone.text("tvStatusPwd"));
		assertFalse(phone.prefs().getBoolean("statopwd", true));
	}

	@Test
	public void lockAsksAtStartShakesOnAWrongPasswordAndClosesTheAppWhenLeft() throws Exception {
		// The lock is set before launch, so the app opens on LoginActivity instead of the main
		// screen.
		phone.prefs().edit().putBoolean("statopwd", true).putString("pwd", "1234").commit();
		phone.launchApp().steps("type etPwd 0000; tap ivButLogin");
		assertTrue(phone.top() instanceof LoginActivity);
		// A wrong password must shake the field: its first recorded animation is a
		// TranslateAnimation.
		assertTrue(shadowOf(phone.find("etPwd")).getAnimations().get(0) instanceof TranslateAnimation);
		phone.steps("type etPwd 1234; tap ivButLogin");
		assertTrue(phone.top() instanceof TorneNoActivity);
		// Leaving the login screen after a restart must close the whole app, leaving no activity
		// on top, rather than revealing the main activity.
		phone.steps("restart; back");
		assertTrue(phone.events.contains("The app closed."));
		assertNull(phone.top());
	}

	@Test
	public void statisticsPeriodIsSavedTotalsFollowAtOnceAndTheListAtItsNextStep() throws Exception {
		phone.launchApp().steps("page 2; tap fl2");
		// The default -1 makes the check fail when nothing was stored.
		assertEquals(FragmentSettings.STATISTICHE_ANNO, phone.prefs().getInt("statistiche", -1));
		assertEquals(View.VISIBLE, phone.find("ivSelAnno").getVisibility());
		assertEquals(View.INVISIBLE, phone.find("ivSelMese").getVisibility());
		String year = String.format("%tY", Phone.day(0, 1));
		assertEquals(year, phone.text("tvTitoloLista2"));
		// Page 1 still shows its month title here; only its next step, tapping ivLeftPad, switches
		// it to the year view.
		phone.steps("page 1");
		assertEquals(String.format("%tB %tY", Phone.day(0, 1), Phone.day(0, 1)), phone.text("tvTitoloLista"));
		phone.steps("tap ivLeftPad");
		assertEquals(String.format("%tY", Phone.day(1, 1)), phone.text("tvTitoloLista"));
		assertEquals("Year total", phone.text("tvTotFooter"));
		phone.steps("page 3; tap fl1");
		assertEquals(FragmentSettings.STATISTICHE_MESE, phone.prefs().getInt("statistiche", -1));
		assertEquals(View.VISIBLE, phone.find("ivSelMese").getVisibility());
	}

	@Test
	public void exportWritesEveryMovementAsACsvLineAndOffersToSendTheFile() throws Exception {
		phone.launchApp();
		phone.add(-30, "Food", "cat_food", 0, 2);
		phone.add(100, "Salary", "cat_salary", 0, 1);
		// Clearing the events first makes index 0 the chooser and index 1 the attached file.
		phone.events.clear();
		phone.steps("page 3; tap butExport");
		File csv = new File(Environment.getExternalStorageDirectory(), "data.csv");
		assertTrue(phone.events.get(0).startsWith("Started outside the app, through a chooser: android.intent.action.SEND"));
		// Each line holds the category, the ISO date from %tF, an empty description, the amount as
		// a double and the icon, separated by semicolons.
		assertEquals("The attached file://" + csv.getAbsolutePath() + " holds:\ncategory;date;description;amount;icon\n"
				+ "Food;" + String.format("%tF", Phone.day(0, 2)) + ";;-30.0;cat_food\n"
				+ "Salary;" + String.format("%tF", Phone.day(0, 1)) + ";;100.0;cat_salary\n", phone.events.get(1));
		csv.delete();
		// A directory now sits at the file's path, so writing fails and the second export must end
		// in the "Request failed" toast.
		csv.mkdir();
		phone.steps("tap butExport");
		assertTrue(phone.events.get(phone.events.size() - 1).startsWith("Toast: Request failed"));
	}

	@Test
	public void rateMeShowsFromTenMovementsUntilRated() throws Exception {
		phone.launchApp();
		// Nine movements stay below the threshold; the tenth brings the dialog at the next
		// restart.
		for (int i = 0; i < 9; i++)
			phone.add(-1, "General", "cat_general", 0, 1);
		phone.steps("restart");
		assertNull(phone.dialog());
		phone.add(-1, "General", "cat_general", 0, 1);
		phone.steps("restart");
		assertTrue(Phone.texts(phone.screen()).startsWith("Do you like TorneNo?"));
		phone.steps("button yes");
		assertTrue(phone.prefs().getBoolean("votazione", false));
		assertTrue(phone.events.contains("Started outside the app: android.intent.action.VIEW market://details?id=com.torneno"));
		// Once rated, the stored flag keeps the dialog from coming back.
		phone.steps("restart");
		assertNull(phone.dialog());
	}
}
