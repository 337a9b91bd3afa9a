/*
 * Runs each launcher activity of the app under Robolectric and prints what its first screen shows.
 * Before anything runs, `main` makes sure the book server is up. It then runs `Launchers` through
 * JUnit so that Robolectric can build its Android environment. For each activity, the test runs
 * the main looper until the grid holds a list or 15 seconds pass. It then prints the title, the
 * tab labels and up to six rows of the grid.
 */
package com.Ralravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import bookserver.BookServer;

/**
 * The start: runs the book server, then opens each launcher activity of the app in Robolectric as
 * Android would (its MAIN/LAUNCHER intent), lets the first list arrive and prints what the screen
 * shows. Not part of the test suite.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		BookServer.ensureRunning();
		// Running `Launchers` through JUnitCore is what lets RobolectricTestRunner set up the
		// simulated application that `start` reads.
		Result result = JUnitCore.runClasses(Launchers.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		// The exit status is 0 only when the run had no failures, and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launchers {

		@Test
		public void start() throws Exception {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			// This builds the home-screen intent and limits it to this package, so only this app's
			// launcher activities are found.
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0);
			for (ResolveInfo ri : launchers) {
				Intent intent = new Intent(main).setClassName(pkg, ri.activityInfo.name);
				// Each activity gets a copy of the launcher intent aimed at it by class name.
				// `setup()` then takes it through create, start, resume and visible.
				Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class),
						intent).setup().get();
				System.out.println("== " + ri.activityInfo.name);
				// Each launcher activity must contain a `GridView` tagged `gridview_0`.
				GridView grid = (GridView) a.getWindow().getDecorView().findViewWithTag("gridview_0");
				long end = System.currentTimeMillis() + 15000;
				// Idling the main looper runs the tasks posted to it, and the sleep gives
				// background work time to post them. The loop stops once the grid holds two or
				// more items.
				while ((grid.getAdapter() == null || grid.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(50);
				}
				if (a instanceof ActionBarActivity) {
					android.support.v7.app.ActionBar bar = ((ActionBarActivity) a).getSupportActionBar();
					System.out.println("title: " + a.getTitle());
					StringBuilder tabs = new StringBuilder();
					for (int i = 0; i < bar.getTabCount(); i++)
						tabs.append(' ').append(bar.getTabAt(i).getText());
					System.out.println("tabs:" + tabs);
				} else {
					View bar = a.getActionBar().getCustomView();
					System.out.println("title: " + ((TextView) bar.findViewById(R.id.actionbar_title)).getText());
					LinearLayout ll = (LinearLayout) a.findViewById(R.id.list_tabs);
					StringBuilder tabs = new StringBuilder();
					for (int i = 0; i < ll.getChildCount(); i++)
						tabs.append(' ').append(((TextView) ll.getChildAt(i)).getText());
					System.out.println("tabs:" + tabs);
				}
				// The last adapter item is left out. For example, a count of 5 prints rows 0 to 3,
				// and no more than six rows are ever printed.
				int n = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount() - 1;
				for (int i = 0; i < n && i < 6; i++) {
					View cell = grid.getAdapter().getView(i, null, grid);
					System.out.println("  " + text(cell, R.id.name) + "  " + text(cell, R.id.ch) + "  " + text(cell, R.id.lastupdate));
				}
				// This only fires when `n` is exactly 0, which happens with no adapter or with one
				// item. An empty adapter gives -1 and prints nothing.
				if (n == 0)
					System.out.println("  (the list did not arrive)");
			}
		}

		/**
		 * The view with `id` must be a `TextView` inside `cell`.
		 */
		static String text(View cell, int id) {
			return ((TextView) cell.findViewById(id)).getText().toString();
		}
	}
}
