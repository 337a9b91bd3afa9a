/*
 * Shared base for the screen tests: it runs them under Robolectric, starts the book server once
 * per test class, and offers polling helpers that idle the main looper between checks so that work
 * posted by the app's background threads gets handled.
 */
package com.Ralravik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import bookserver.BookServer;

/** What the screen tests share: the book server, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	@BeforeClass
	public static void server() throws Exception {
		BookServer.ensureRunning();
	}

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 s of wall time, idling the looper before each check; an
		// interrupted sleep is rethrown unchecked, and a timeout fails the test naming what was
		// awaited.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("waited in vain for " + what);
	}

	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static int items(GridView grid) {
		return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	static View cell(GridView grid, int position) {
		// Passing no recycled view makes the adapter build a fresh cell on each call.
		return grid.getAdapter().getView(position, null, grid);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
