/*
 * Robolectric tests of the main screen's four pages, each launching the app through Phone, adding
 * movements dated relative to today with Phone.add, then reading views by id name or the
 * fragments' own fields. Expected amounts go through Phone.money, so they follow the default
 * locale's format and currency symbol.
 */
package com.torneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, chart and total, movements list, category totals. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	final Phone phone = new Phone();

	@Test
	public void startShowsFourPagesTheButtonsAndSeededCategoriesAndDropsTheOldExport() throws Exception {
		// A data.csv left in external storage before launch must be deleted by the start.
		File csv = new File(Environment.getExternalStorageDirectory(), "data.csv");
		csv.createNewFile();
		phone.launchApp();
		ViewPager pager = (ViewPager) phone.find("pager");
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(phone.find("indicator") instanceof CirclePageIndicator);
		assertEquals("+ Income", phone.text("tvButIn"));
		assertEquals("- Expense", phone.text("tvButOut"));
		// Counts of the seeded categories of each kind, the true kind and the false kind.
		assertEquals(10, phone.main()._db.getCategorie(true).getCount());
		assertEquals(3, phone.main()._db.getCategorie(false).getCount());
		assertFalse(csv.exists());
	}

	@Test
	public void chartHoldsTheNetTotalOfEachOfTheLastEightMonthsAndTheTotalAllMovements() throws Exception {
		phone.launchApp();
		// Net amounts: this month +100 - 30 = 70. Two months back: -20. Nine months back: +500,
		// which falls outside the chart's eight months.
		phone.add(100, "Salary", "cat_salary", 0, 2);
		phone.add(-30, "Food", "cat_food", 0, 3);
		phone.add(-20, "Fuel", "cat_fuel", 2, 5);
		phone.add(500, "Job", "cat_job", 9, 5);
		XYPlot plot = (XYPlot) phone.find("aprLevelsPlot2");
		XYSeries series = plot.getSeriesSet().iterator().next();
		assertEquals(8, series.size());
		for (int i = 0; i < 8; i++)
			assertEquals(i == 7 ? 70.0 : i == 5 ? -20.0 : 0.0, series.getY(i).doubleValue(), 0.001);
		SimpleDateFormat month = new SimpleDateFormat("MMMM", Locale.getDefault());
		assertEquals(month.format(Phone.day(0, 1).getTime()).substring(0, 3), plot.getDomainValueFormat().format(7));
		// A value just under 7 still shows this month's label, so the formatter rounds rather than
		// truncates. Truncating would give index 6.
		assertEquals(month.format(Phone.day(0, 1).getTime()).substring(0, 3), plot.getDomainValueFormat().format(7 - 1e-9));
		assertEquals(month.format(Phone.day(7, 1).getTime()).substring(0, 3), plot.getDomainValueFormat().format(0));
		// The total counts every movement, chart window or not: 100 - 30 - 20 + 500 = 550.
		assertEquals(Phone.money(550.0), phone.text("tvTotale"));
	}

	@Test
	public void movementsListGroupsAMonthByDayAndAYearByMonthEachOnce() throws Exception {
		phone.launchApp();
		// Day 3 nets 50 - 20 = 30, and day 10 holds -5, which gives two day groups.
		phone.add(50, "Salary", "cat_salary", 0, 3);
		phone.add(-20, "Food", "cat_food", 0, 3);
		phone.add(-5, "Fuel", "cat_fuel", 0, 10);
		phone.steps("page 1");
		List<DatiOperazioni.OperazioniGroup> days = ((FragmentListaOperazioni) phone.main().fragments.get(1)).la.datiOperazioni.gruppi;
		assertEquals(2, days.size());
		assertEquals(30.0, days.get(0).totale, 0.001);
		assertEquals(-5.0, days.get(1).totale, 0.001);
		assertEquals(Phone.money(50.0), phone.text("tvTotalIn"));
		assertEquals(Phone.money(-25.0), phone.text("tvTotalOut"));
		assertEquals(Phone.money(25.0), phone.text("tvTotMese"));

		// Calendar months count from 0. In May (4) this is 16, and 16 months back from May is
		// January of last year. One fewer lands on February.
		int monthsToLastJanuary = Phone.day(0, 1).get(java.util.Calendar.MONTH) + 12;
		phone.add(1, "Job", "cat_job", monthsToLastJanuary, 5);
		phone.add(2, "Job", "cat_job", monthsToLastJanuary - 1, 10);
		phone.add(4, "Job", "cat_job", monthsToLastJanuary, 20);
		// fl2 on page 3 switches the list to a year view. ivLeftPad then steps back to last year,
		// where the three Job movements sit.
		phone.steps("page 3; tap fl2; page 1; tap ivLeftPad");
		List<DatiOperazioni.OperazioniGroup> months = ((FragmentListaOperazioni) phone.main().fragments.get(1)).la.datiOperazioni.gruppi;
		assertEquals(2, months.size());
		// January holds 1 + 4 = 5, and February holds 2.
		assertEquals(5.0, months.get(0).totale, 0.001);
		assertEquals(2.0, months.get(1).totale, 0.001);
		assertEquals(months.get(0).data, new SimpleDateFormat("MMMM", Locale.getDefault()).format(Phone.day(monthsToLastJanuary, 1).getTime()));
	}

	@Test
	public void categoryTotalsShowEachCategoryWithItsShareOfTheMonth() throws Exception {
		phone.launchApp();
		// Expenses: Food -30 - 10 = -40 and Sport -60, so out of -100 they are 40% and 60%. The
		// Salary income stays apart from them.
		phone.add(-30, "Food", "cat_food", 0, 2);
		phone.add(-10, "Food", "cat_food", 0, 4);
		phone.add(-60, "Sport", "cat_sport", 0, 3);
		phone.add(100, "Salary", "cat_salary", 0, 1);
		phone.steps("page 2");
		String shown = Phone.texts(phone.find("lvOper"));
		assertEquals("Food (40.00%)\n" + Phone.money(-40.0) + "\nSport (60.00%)\n"
				+ Phone.money(-60.0) + "\n", shown);
		phone.steps("tap tvIn");
		assertEquals("Salary (100.00%)\n" + Phone.money(100.0) + "\n", Phone.texts(phone.find("lvOper")));
	}

	@Test
	public void monthStepsFromTheThirtyFirstLandOnTheShorterMonths() throws Exception {
		phone.launchApp().steps("page 1");
		// Each fragment gets its own clone, so stepping one page's month leaves the other's alone.
		Calendar march31 = new GregorianCalendar(2026, Calendar.MARCH, 31);
		((FragmentListaOperazioni) phone.main().fragments.get(1)).c = (Calendar) march31.clone();
		((FragmentListaTotaliCategorie) phone.main().fragments.get(2)).c = (Calendar) march31.clone();
		phone.steps("tap ivLeftPad");
		// Stepping back from 31 March lands in February, not in early March.
		assertEquals("February 2026", phone.text("tvTitoloLista"));
		phone.steps("page 2; tap ivRightPad");
		// Stepping forward from 31 March lands in April.
		assertEquals("April 2026", phone.text("tvTitoloLista2"));
	}
}
