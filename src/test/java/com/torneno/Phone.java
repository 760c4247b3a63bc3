/*
 * Keeps the started activities as a stack of Robolectric controllers. Each entry is matched by an
 * entry in requests, holding the intent to answer or null. Steps act on the dialog shown, else the
 * pager's current page, else the top activity or the widget. After each step, settle runs the main
 * looper and the app's threads. It starts, finishes and resumes activities as follow finds them,
 * until nothing is left to do.
 */
package com.torneno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a phone under Robolectric, for the start (TorneNoLauncher) and the tests: it
 * launches the app as the launcher does, carries out a user's steps on the screen shown, starts the
 * activities the app asks for, hands their results back, and notes what the user would see happen
 * (activities started, toasts, the app closing) in events.
 */
public class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The top activity is at the head. The launched one is at the tail, where main() reads it.
	 */
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Pushed and popped together with stack in start and finishTop. Null marks an activity that
	 * was not started for a result.
	 */
	final Deque<Intent> requests = new LinkedList<>();
	final List<String> events = new ArrayList<>();
	/**
	 * Set by the widget step. screen() falls back to it when no activity is left, and follow's
	 * closing message depends on it.
	 */
	View widget;
	/**
	 * How many toasts settle has already seen, so each new one is recorded once.
	 */
	int toasts;

	Phone launchApp() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
		settle();
		return this;
	}

	/** Carries out steps such as "tap tvButIn; item gvCategorie 2", separated by ';'. */
	Phone steps(String steps) throws Exception {
		// Blank parts are skipped. Each step splits into at most three parts, so text for type
		// keeps its spaces.
		for (String step : steps.split(";"))
			if (!step.isBlank()) {
				perform(step.trim().split(" ", 3));
				settle();
			}
		return this;
	}

	void perform(String[] s) throws Exception {
		String arg = s.length > 1 ? s[1] : "";
		// Taken before the step acts, so choose, button, date and back work on the dialog shown
		// when the step begins.
		Dialog dialog = dialog();
		switch (s[0]) {
			case "tap": find(arg).performClick(); break;
			case "long": find(arg).performLongClick(); break;
			case "type": type((TextView) find(arg), s.length > 2 ? s[2] : ""); break;
			// false turns off the smooth scroll, so the page changes at once.
			case "page": ((ViewPager) find("pager")).setCurrentItem(Integer.parseInt(arg), false); break;
			case "item":
			case "longitem": {
				AdapterView<?> list = (AdapterView<?>) find(arg);
				int pos = Integer.parseInt(s[2]);
				// Rows exist only for the visible range. For a row off screen, setSelection
				// scrolls to it, and idling the looper lays the row out before getChildAt.
				if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
					list.setSelection(pos);
					shadowOf(Looper.getMainLooper()).idle();
				}
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (s[0].equals("item"))
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				else
					row.performLongClick();
				break;
			}
			case "choose": chooseRow(dialog.getWindow().getDecorView(), arg); break;
			case "button":
				((AlertDialog) dialog).getButton(arg.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "date": {
				// The date comes as yyyy-mm-dd, and the picker's months count from 0. For example,
				// 2026-03-03 becomes updateDate(2026, 2, 3).
				String[] d = arg.split("-");
				((DatePickerDialog) dialog).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
				((DatePickerDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				break;
			}
			case "back":
				if (dialog != null)
					dialog.cancel();
				else
					stack.peek().get().onBackPressed();
				break;
			case "home":
				// Every shown dialog is closed and the activities are finished from the top down,
				// without onBackPressed.
				for (Dialog d : ShadowDialog.getShownDialogs())
					d.dismiss();
				while (!stack.isEmpty())
					finishTop();
				break;
			case "restart":
				perform(new String[] { "home" });
				launchApp();
				break;
			case "widget": {
				AppWidgetManager awm = AppWidgetManager.getInstance(app);
				int id = shadowOf(awm).createWidget(InserimentoOperazioneWidget.class, R.layout.insope_widget);
				widget = shadowOf(awm).getViewFor(id);
				// The widget's view gets an exact size and a layout, so its children have bounds
				// before they are tapped.
				widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
				widget.layout(0, 0, 320, 80);
				break;
			}
			default: throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** Clears the field, then types the text a key at a time, as a user does. */
	static void type(TextView field, String text) {
		// Text is added one character at a time to the cleared field, so listeners on the field
		// see every key.
		if (field.length() > 0)
			field.getEditableText().clear();
		for (char c : text.toCharArray())
			field.getEditableText().append(c);
	}

	/** Runs the main thread and the app's own threads until both are done, following activities. */
	void settle() throws Exception {
		// At most 2000 rounds with 10 ms sleeps. Whenever follow changes something, the next round
		// starts at once.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (follow())
				continue;
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.isAlive() && t.getClass().getName().startsWith("com.torneno.");
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
				break;
			Thread.sleep(10);
		}
		// Only the latest toast's text is recorded, even when several were shown during one
		// settle.
		if (ShadowToast.shownToastCount() > toasts)
			events.add("Toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	/** Starts what the app asked for and ends what finished; true when something changed. */
	boolean follow() throws Exception {
		if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			// The finishing activity's shadow and its request are read before finishTop pops them.
			ShadowActivity done = shadowOf(stack.peek().get());
			Intent request = requests.peek();
			finishTop();
			if (!stack.isEmpty()) {
				if (request != null)
					shadowOf(stack.peek().get()).receiveResult(request, done.getResultCode(), done.getResultIntent());
				stack.peek().resume();
			} else
				events.add(widget == null ? "The app closed." : "Back on the home screen.");
			return true;
		}
		ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		// Only one start is taken per call. Any other starts queued in the same round are cleared
		// and never run.
		shadowOf(app).clearNextStartedActivities();
		if (next == null)
			return false;
		// Intents with no component or another package's component are recorded, not started. A
		// chooser's wrapped EXTRA_INTENT is unwrapped first.
		if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
			Intent inner = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			Intent shown = inner == null ? next.intent : inner;
			events.add("Started outside the app" + (inner == null ? ": " : ", through a chooser: ") + shown.getAction()
					+ (shown.getData() == null ? "" : " " + shown.getData()) + (shown.getExtras() == null ? "" : " " + shown.getExtras()));
			Uri attached = shown.getParcelableExtra(Intent.EXTRA_STREAM);
			// An attached local file's contents are recorded, decoded as UTF-8.
			if (attached != null && new File(attached.getPath()).isFile())
				events.add("The attached " + attached + " holds:\n" + new String(Files.readAllBytes(new File(attached.getPath()).toPath()), "UTF-8"));
			return true;
		}
		// A request code of 0 or more marks a start for a result, and the intent is kept so
		// receiveResult can be given it later.
		start(next.intent, next.requestCode >= 0 ? next.intent : null);
		return true;
	}

	void start(Intent intent, Intent request) throws Exception {
		// The class comes from the intent's component, so every intent started here must name an
		// explicit component.
		if (!stack.isEmpty())
			stack.peek().pause();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		events.add("Started " + cls.getSimpleName() + " (" + intent.getAction() + ")");
		requests.push(request);
		// setup takes the new activity through creation and on to resumed.
		stack.push(Robolectric.buildActivity(cls, intent).setup());
	}

	void finishTop() {
		stack.pop().pause().stop().destroy();
		requests.pop();
	}

	TorneNoActivity main() {
		// Cast fails when the bottom activity is not TorneNoActivity, as after the widget started
		// the editor alone.
		return (TorneNoActivity) stack.peekLast().get();
	}

	SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences("settings", 0);
	}

	/** Stores a movement through the app's Database, as the editor does, and refreshes the views. */
	void add(float importo, String categoria, String icona, int monthsBack, int day) {
		// Inserts with 0 as its first argument.
		main()._db.insertMovimento(0, importo, categoria, "", icona, day(monthsBack, day));
		main().aggiornaDati();
	}

	/** An amount as the app shows it: two decimals and the currency symbol. */
	static String money(double v) {
		// The default locale must have a country, or Currency.getInstance throws
		// IllegalArgumentException. In the US locale, money(550.0) gives 550.00 $.
		return String.format("%.2f %s", v, Currency.getInstance(Locale.getDefault()).getSymbol());
	}

	static Calendar day(int monthsBack, int day) {
		Calendar c = Calendar.getInstance();
		// Moving to the 1st before going back keeps month arithmetic from overflowing. For
		// example, on 31 March, one month back gives 1 February, not 3 March.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsBack);
		// Calendar is lenient by default, so a day past the month's end rolls into the next month.
		c.set(Calendar.DAY_OF_MONTH, day);
		return c;
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	Dialog dialog() {
		// Only the most recent dialog counts, and only while it is shown.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	View screen() {
		if (dialog() != null)
			return dialog().getWindow().getDecorView();
		// With no activity left, the widget's view is the screen, or null when there is none.
		return stack.isEmpty() ? widget : top().getWindow().getDecorView();
	}

	/** A view by its id name: in the dialog shown, else the pager's page shown, else the screen. */
	View find(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		// The decor view can hold pages beside the current one with the same ids, so a match on
		// the current page takes the place of the first match found here.
		View v = screen().findViewById(id);
		ViewPager pager = stack.isEmpty() ? null : (ViewPager) top().findViewById(R.id.pager);
		if (dialog() == null && pager != null) {
			View page = page(pager);
			if (page != null && page.findViewById(id) != null)
				v = page.findViewById(id);
		}
		if (v == null)
			throw new IllegalArgumentException("no view " + name + " on this screen");
		return v;
	}

	String text(String name) {
		return ((TextView) find(name)).getText().toString();
	}

	static View page(ViewPager pager) {
		// Null when the current page's fragment has no view yet.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	void chooseRow(View root, String text) {
		if (root instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) root;
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text)) {
					// Positions count from the first visible row, because children exist only for
					// visible rows.
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
					return;
				}
		} else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				chooseRow(((ViewGroup) root).getChildAt(i), text);
	}

	/** The texts of the views shown under v, one a line. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// A hidden view and everything under it give nothing, and empty text views are skipped.
		// Text is collected depth first.
		if (v == null || v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).length() > 0)
			b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
