package com.torneno;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import budgetservice.BackupService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: it asserts nothing, and the README's test command does not run it. It
 * starts the backup-service stand-in (stubs/), launches the app on a Phone as its launcher does,
 * carries out the user's steps given in -Dsteps (see the README), prints what happens and the
 * texts each screen shows, and writes a PNG of the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorneNoLauncher {
	final Phone phone = new Phone();

	@Test
	public void launch() throws Exception {
		BackupService.start();
		phone.launchApp();
		show();
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isBlank())
				continue;
			System.out.println("\n> " + step.trim());
			phone.steps(step);
			show();
		}
		View screen = phone.screen();
		if (screen == null)
			return;
		File png = new File("target/screen.png");
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\nScreen written to " + png);
	}

	void show() {
		phone.events.forEach(System.out::println);
		phone.events.clear();
		print(phone.screen(), "");
	}

	/** Prints the texts shown, with their view's id name; of the pager only the page shown. */
	void print(View v, String indent) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ViewPager) {
			ViewPager pager = (ViewPager) v;
			System.out.println("[page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + "]");
			v = Phone.page(pager);
		}
		if (v instanceof TextView && ((TextView) v).length() > 0) {
			String name = (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
			System.out.println(indent + name + ((TextView) v).getText() + (shadowOf(v).getAnimations().isEmpty() ? "" : " (shaken)"));
			shadowOf(v).clearAnimations();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + (v instanceof AdapterView ? "  " : ""));
	}
}
