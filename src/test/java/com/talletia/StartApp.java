/*
 * Starts the app once under Robolectric with native graphics and records what the main screen
 * shows. The class setup starts the server replacement once, before the test runs. The test then
 * reaches the main activity through AppStart and opens the sliding menu. It prints every visible,
 * non-empty text in view-tree order and renders the decor view at a fixed 480x800 size into a PNG
 * file.
 */
package com.talletia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.Talletia.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the server replacement, the launcher's intent, the splash, then
 * the main screen, whose texts are printed and whose picture goes to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void startServer() {
		AppStart.startServer();
	}

	@Test
	public void start() throws Exception {
		MainActivity main = AppStart.launchToMain().get();
		// The menu is opened before printing and drawing, so both the printed texts and the
		// picture show the open menu.
		main.showMenu();
		View decor = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName() + " (menu open)");
		printTexts(decor);
		// Measuring and laying out with EXACTLY specs first gives the view tree bounds that match
		// the 480x800 bitmap it is drawn into next.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE stops the walk for its whole subtree,
	 * so texts under a hidden parent are never printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
