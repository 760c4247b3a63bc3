/*
 * Robolectric tests of entering and changing movements as a user does it: keypad taps, category
 * grid items, notes, the date dialog, the list's long-press menu and the home-screen widget.
 * Stored results are read back through the database's CSV dump and counts, and what is shown is
 * read through Phone.text.
 */
package com.torneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.GridView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add, edit, delete, new category, delete category, widget, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MovementsTest {
	/**
	 * First line of getCSV: the fields of each row are separated by ';'.
	 */
	static final String HEADER = "category;date;description;amount;icon\n";
	final Phone phone = new Phone();
	/**
	 * %tF formats as yyyy-mm-dd, as the date column is stored.
	 */
	final String today = String.format("%tF", Calendar.getInstance());

	@Test
	public void addedExpenseIsStoredNegativeWithItsDateAndWholeNoteAndShown() throws Exception {
		phone.launchApp();
		String third = String.format("%tF", Phone.day(0, 3));
		// Item 4 of the expense grid is Food. The keys 1, 2, comma, 5 type 12.5. The date dialog
		// picks the 3rd of this month.
		phone.steps("tap tvButOut; item gvCategorie 4; tap tvk1; tap tvk2; tap tvkvir; tap tvk5; tap tvNota;"
				+ "type etNote Dinner with friends at the lake; button yes; tap ivCalendarietto; date " + third);
		assertTrue(phone.events.contains("Started InserimentoOperazioneActivity (Uscita)"));
		// The note is shown cut to its first 15 characters, Dinner with fri, followed by three
		// dots.
		assertEquals("Dinner with fri...", phone.text("tvNota"));
		phone.steps("tap tvkok");
		// The expense is stored negative, with the date that was picked.
		assertEquals(HEADER + "Food;" + third + ";;-12.5;cat_food\n", phone.main()._db.getCSV());
		assertEquals(Phone.money(-12.5), phone.text("tvTotale"));
		phone.steps("page 1; item elvListGruppi 0");
		// Expanding the day group shows the whole note beside the movement.
		assertTrue(Phone.texts(phone.find("elvListGruppi")).contains("Food\nDinner with friends at the lake\n" + Phone.money(-12.5)));
	}

	@Test
	public void incomeIsStoredPositiveWithAShortNoteWholeWhileZeroAndCancelStoreNothing() throws Exception {
		phone.launchApp();
		// Confirming 0, and typing 7 then leaving with tvkback, both store nothing.
		phone.steps("tap tvButIn; tap tvk0; tap tvkok; tap tvButIn; tap tvk7; tap tvkback");
		assertEquals(0, phone.main()._db.numeroMovimenti());
		phone.steps("tap tvButIn; item gvCategorie 1; tap tvk8; tap tvNota; type etNote Bonus; button yes");
		assertTrue(phone.events.contains("Started InserimentoOperazioneActivity (Entrata)"));
		assertEquals("Bonus", phone.text("tvNota"));
		phone.steps("tap tvkok");
		// Income item 1 is Job. The 8 is stored positive, dated today.
		assertEquals(HEADER + "Job;" + today + ";;8.0;cat_job\n", phone.main()._db.getCSV());
	}

	@Test
	public void keypadReplacesALoneZeroKeepsOneSeparatorAndBackspacesDownToZero() throws Exception {
		// A lone 0 is shown as typed, and the 7 that follows replaces it.
		phone.launchApp().steps("tap tvButOut; tap tvk0");
		assertEquals("0", phone.text("tvImpInsOpe"));
		// The second separator is ignored, giving 7.5.
		phone.steps("tap tvk7; tap tvkvir; tap tvkvir; tap tvk5");
		assertEquals("7.5", phone.text("tvImpInsOpe"));
		// Each backspace removes one character: 7.5, then 7., then 7.
		phone.steps("tap tvkc; tap tvkc");
		assertEquals("7", phone.text("tvImpInsOpe"));
		// Deleting the last digit leaves 0, and the separator makes it 0.
		phone.steps("tap tvkc; tap tvkvir");
		assertEquals("0.", phone.text("tvImpInsOpe"));
		phone.steps("tap tvkok");
		assertEquals(0, phone.main()._db.numeroMovimenti());
	}

	void twoMovementsOnTheThird() throws Exception {
		phone.launchApp();
		// Both movements are written straight to the database on the 3rd. aggiornaDati then
		// refreshes the screens.
		phone.main()._db.insertMovimento(6, -12.5f, "Food", "lunch", "cat_food", Phone.day(0, 3));
		phone.main()._db.insertMovimento(2, 40f, "Salary", "", "cat_salary", Phone.day(0, 3));
		phone.main().aggiornaDati();
		// Row 0 is the day header. Row 1, the first movement under it, is the Food one, as the
		// edit below shows.
		phone.steps("page 1; item elvListGruppi 0; longitem elvListGruppi 1");
	}

	@Test
	public void editOpensTheEditorPrefilledAndUpdatesOnlyThatMovement() throws Exception {
		twoMovementsOnTheThird();
		phone.steps("choose Edit");
		// The editor shows the amount without its sign, the day as two digits and the note.
		assertEquals("12.5", phone.text("tvImpInsOpe"));
		assertEquals("03", phone.text("tvGiorno"));
		assertEquals("lunch", phone.text("tvNota"));
		assertEquals(4, ((InserimentoOperazioneActivity) phone.top())._ca.getSelectedPosition());
		// The backspace turns 12.5 into 12., and the 9 makes it 12.9. The month total becomes
		// -12.9 + 40 = 27.1.
		phone.steps("tap tvkc; tap tvk9; tap tvkok");
		String third = String.format("%tF", Phone.day(0, 3));
		assertEquals(HEADER + "Food;" + third + ";;-12.9;cat_food\nSalary;" + third + ";;40.0;cat_salary\n",
				phone.main()._db.getCSV());
		assertEquals(Phone.money(27.1), phone.text("tvTotMese"));
	}

	@Test
	public void deleteAsksAndRemovesTheMovementOnlyOnYes() throws Exception {
		twoMovementsOnTheThird();
		// No keeps both movements. Yes removes the Food one and leaves the 40.
		phone.steps("choose Delete; button no");
		assertEquals(2, phone.main()._db.numeroMovimenti());
		phone.steps("longitem elvListGruppi 1; choose Delete; button yes");
		assertEquals(1, phone.main()._db.numeroMovimenti());
		assertEquals(Phone.money(40), phone.text("tvTotMese"));
	}

	@Test
	public void newCategoryJoinsThisScreensKindWithTheNextIdBelowTheFixedOnesAndIsSelected() throws Exception {
		// Item 2 of the income grid opens the new-category screen. Cancelling leaves the first
		// category selected.
		phone.launchApp().steps("tap tvButIn; item gvCategorie 2");
		assertTrue(phone.events.contains("Started NuovaCategoriaActivity (Entrata)"));
		phone.steps("tap ivCancel");
		InserimentoOperazioneActivity editor = (InserimentoOperazioneActivity) phone.top();
		assertEquals(0, editor._ca.getSelectedPosition());
		// The new income category is named Bonus and gets icon 21, which is stored as cat_moto.
		phone.steps("item gvCategorie 2; type etNomeCat Bonus; item gvIcone 21; tap ivDone");
		GridView grid = (GridView) phone.find("gvCategorie");
		assertEquals(4, grid.getCount());
		assertTrue(Phone.texts(grid).contains("Salary\nJob\nBonus\n"));
		assertEquals(2, editor._ca.getSelectedPosition());
		Cursor c = phone.main()._db.getCategorie(false);
		c.moveToPosition(2);
		// The new row is stored with id 12. The expense kind keeps its ten categories.
		assertEquals(12, c.getInt(0));
		assertEquals("cat_moto", c.getString(2));
		assertEquals(10, phone.main()._db.getCategorie(true).getCount());
	}

	@Test
	public void longPressDeletesACategoryButNotTheFirstAndTheSelectionKeepsToItsCategory() throws Exception {
		// The first category is protected: a long press on it opens no confirmation.
		phone.launchApp().steps("tap tvButOut; longitem gvCategorie 0");
		assertNull(phone.dialog());
		// Food, at position 4, is selected, and Health, at position 2, is deleted. Food moves up
		// to position 3 and stays selected.
		phone.steps("item gvCategorie 4; longitem gvCategorie 2; button yes");
		GridView grid = (GridView) phone.find("gvCategorie");
		assertEquals(9, grid.getCount());
		assertFalse(Phone.texts(grid).contains("Health"));
		assertEquals(3, ((InserimentoOperazioneActivity) phone.top())._ca.getSelectedPosition());
		// Deleting the selected category leaves General selected, so the expense is stored under
		// General.
		phone.steps("item gvCategorie 7; longitem gvCategorie 7; button yes; tap tvk5; tap tvkok");
		assertEquals(HEADER + "General;" + today + ";;-5.0;cat_general\n", phone.main()._db.getCSV());
	}

	@Test
	public void widgetOpensTheEditorForIncomeOrExpenseAndItSaves() throws Exception {
		// home empties the stack first, so each widget tap starts the editor on its own. tvkback
		// closes the income editor unsaved.
		phone.launchApp().steps("home; widget; tap ivInWidget; tap tvkback; tap ivOutWidget; tap tvk3; tap tvkok");
		assertTrue(phone.events.contains("Started InserimentoOperazioneActivity (Entrata)"));
		assertTrue(phone.events.contains("Started InserimentoOperazioneActivity (Uscita)"));
		// restart puts TorneNoActivity back at the bottom of the stack, which main() needs before
		// reading the database.
		phone.steps("restart");
		assertEquals(HEADER + "General;" + today + ";;-3.0;cat_general\n", phone.main()._db.getCSV());
	}
}
