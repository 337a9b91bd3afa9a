/*
 * Checks the edge rules of the book lists on both main screens: a cap on appended pages, replies
 * that carry no list, how the age of a cached list file decides between showing it and fetching
 * again, which tab a late reply lands in, the category tab, the header's easing timer and the
 * footer cell. Each test builds an activity with Robolectric and lets the app's threads talk to
 * the book server while waitFor or settle idles the main looper. Several tests write a list cache
 * with wx.saveHtml before the screen starts and set its modification time, so the file's age is
 * chosen by the test. Grids are found through ListsTest.grid and read through their adapters.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/** The rules the lists rest on: paging, non-list replies, the cache's age, the footer cell. */
public class ListRulesTest extends Screens {

	/**
	 * Finds the list fragment by the tag "0" in the support fragment manager; the cast throws if a
	 * fragment of another class holds that tag.
	 */
	static ListFragment listTab(MainFragmentActivity a) {
		return (ListFragment) a.getSupportFragmentManager().findFragmentByTag("0");
	}

	@Test
	public void noMoreThanTenPagesAreAppended() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListFragment list = listTab(a);
		GridView newest = ListsTest.grid(list.layout, 0);
		// Five adapter items is the first page as served, and the last of them is the footer cell,
		// as aRecycledFooterIsNeverTakenForARow shows.
		waitFor("the newest books", () -> items(newest) == 5);
		// With the index already at 10, the footer tap asks for a page past the cap; the test
		// expects the index to move on to 11 while no rows are added.
		list.pageindexs[0] = 10;
		cell(newest, 4).performClick();
		waitFor("the append", () -> list.pageindexs[0] == 11);
		// There is nothing to wait for, so 300 ms of looper time gives a late append the chance to
		// land; a count still at 5 then means nothing was added, not that the rows were slow.
		settle(300);
		assertEquals(5, items(newest));
	}

	@Test
	public void replyWithoutAListLeavesTheGridAndCache() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.getSupportActionBar().getTabAt(12).select(); // 動漫日輕: no book on the server
		GridView empty = ListsTest.grid(a.findViewById(R.id.main_viewflipper), 12);
		// An empty reply gives nothing to poll for, so a fixed 1.5 s lets the request end before
		// the test checks that the grid has no items and that no cache file was written for this
		// tab.
		settle(1500);
		assertEquals(0, items(empty));
		assertFalse(new File(a.getCacheDir(), "list/c9.html").exists());
	}

	@Test
	public void aFreshCacheIsShownWithoutReloadingAndAnOldOneIsReloaded() {
		String cache = RuntimeEnvironment.getApplication().getCacheDir() + "/list/n.html";
		// Each '|'-separated record is a comma-separated row whose second field is the name shown
		// in the grid; the file was just written, so the first screen must show 舊的書 from it rather
		// than the server's list.
		wx.saveHtml(cache, "9001,舊的書,1,連載中,0,2026-01-01|9002,另一本舊書,1,連載中,0,2026-01-01");
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = ListsTest.grid(first.get().findViewById(R.id.main_viewflipper), 0);
		settle(1000);
		assertEquals("舊的書", text(cell(grid, 0), R.id.name));
		// The first activity is torn down before the second is built, so only one MainActivity is
		// alive when the aged file is read.
		first.pause().stop().destroy();

		// 3 * 24 * 3600 * 1000L is 259,200,000 ms, three days back; a file that old must be
		// replaced by the server's list, whose first book is 星辰法典.
		new File(cache).setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView reloaded = ListsTest.grid(b.findViewById(R.id.main_viewflipper), 0);
		waitFor("the reload", () -> text(cell(reloaded, 0), R.id.name).equals("星辰法典"));
	}

	@Test
	public void aTabTapShowsItsFreshCachedList() {
		wx.saveHtml(RuntimeEnvironment.getApplication().getCacheDir() + "/list/c1.html",
				"9001,舊的書,1,連載中,0,2026-01-01|9002,另一本舊書,1,連載中,0,2026-01-01");
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListFragment list = listTab(a);
		waitFor("the newest books", () -> items(ListsTest.grid(list.layout, 0)) == 5);
		((android.widget.LinearLayout) a.findViewById(R.id.list_tabs)).getChildAt(5).performClick(); // 魔法異界
		GridView magic = ListsTest.grid(list.layout, 5);
		// Three items are the two cached books plus the footer cell at index 2; a fresh cache is
		// shown on the tab tap without waiting for the server.
		waitFor("the cached list", () -> items(magic) == 3);
		assertEquals("舊的書", text(cell(magic, 0), R.id.name));
		cell(magic, 2).performClick(); // the footer appends the server's page 2
		// The footer appends the server's second page after the cached rows, so the first new book
		// sits at index 3.
		waitFor("page 2", () -> items(magic) == 5);
		assertEquals("精靈森林", text(cell(magic, 3), R.id.name));
	}

	@Test
	public void aCachedListOverAnHourOldIsFetchedAgain() {
		String cache = RuntimeEnvironment.getApplication().getCacheDir() + "/list/c1.html";
		wx.saveHtml(cache, "9001,舊的書,1,連載中,0,2026-01-01|9002,另一本舊書,1,連載中,0,2026-01-01");
		// 2 * 3600 * 1000L is 7,200,000 ms, two hours back, which is over the hour the test is
		// named for; the tab must then show the server's five items headed by 星辰法典, not 舊的書.
		new File(cache).setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListFragment list = listTab(a);
		waitFor("the newest books", () -> items(ListsTest.grid(list.layout, 0)) == 5);
		((LinearLayout) a.findViewById(R.id.list_tabs)).getChildAt(5).performClick(); // 魔法異界
		GridView magic = ListsTest.grid(list.layout, 5);
		waitFor("the server's list", () -> items(magic) == 5);
		assertEquals("星辰法典", text(cell(magic, 0), R.id.name));
	}

	@Test
	public void aListGoesToTheTabItWasLoadedForOnBothScreens() {
		ActivityController<MainFragmentActivity> first = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		MainFragmentActivity a = first.get();
		ListFragment list = listTab(a);
		waitFor("the newest books", () -> items(ListsTest.grid(list.layout, 0)) == 5);
		LinearLayout tabs = (LinearLayout) a.findViewById(R.id.list_tabs);
		tabs.getChildAt(5).performClick(); // 魔法異界
		tabs.getChildAt(6).performClick(); // 仙武異能, before the first list is in
		GridView magic = ListsTest.grid(list.layout, 5), wuxia = ListsTest.grid(list.layout, 6);
		// Each grid's count and first name belong to its own category, although the second tap
		// came before the first reply; a reply written into the tab selected at arrival time would
		// put both lists in one grid.
		waitFor("both lists", () -> items(magic) == 5 && items(wuxia) == 4);
		assertEquals("星辰法典", text(cell(magic, 0), R.id.name));
		assertEquals("劍來青山", text(cell(wuxia, 0), R.id.name));
		first.pause().stop().destroy();

		new File(a.getCacheDir(), "list/c1.html").delete(); // MainActivity would show them cached
		new File(a.getCacheDir(), "list/c2.html").delete();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View pages = main.get().findViewById(R.id.main_viewflipper);
		waitFor("the newest books", () -> items(ListsTest.grid(pages, 0)) == 5);
		// The same two taps in a row on MainActivity's action bar, after the cache files were
		// removed so both lists come from the server.
		main.get().getSupportActionBar().getTabAt(5).select();
		main.get().getSupportActionBar().getTabAt(6).select();
		waitFor("both lists", () -> items(ListsTest.grid(pages, 5)) == 5 && items(ListsTest.grid(pages, 6)) == 4);
		assertEquals("星辰法典", text(cell(ListsTest.grid(pages, 5), 0), R.id.name));
		main.pause().stop().destroy();
	}

	@Test
	public void aCategoryIsShownInTheLastTab() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListFragment list = listTab(a);
		waitFor("the newest books", () -> items(ListsTest.grid(list.layout, 0)) == 5);
		TextView category = new TextView(a);
		// The category is handed over as the view's tag and its label as the view's text; tag 2 is
		// expected to give the same four books as the 仙武異能 tab above.
		category.setTag(2);
		category.setText("仙武異能");
		list.showCat(category);
		// The last tab, index menus.length - 1, is the one that takes the category's label and
		// becomes selected.
		int last = list.menus.length - 1;
		LinearLayout tabs = (LinearLayout) a.findViewById(R.id.list_tabs);
		assertEquals("仙武異能", ((TextView) tabs.getChildAt(last)).getText().toString());
		assertTrue(tabs.getChildAt(last).isSelected());
		GridView shown = ListsTest.grid(list.layout, last);
		waitFor("the category's books", () -> items(shown) == 4);
		assertEquals("劍來青山", text(cell(shown, 0), R.id.name));
	}

	@Test
	public void theHeaderEasesBackAndStopsOnBothScreens() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().getSupportActionBar().getTabAt(0).select(); // reselecting reloads and eases the header
		waitFor("the newest books", () -> items(ListsTest.grid(main.get().findViewById(R.id.main_viewflipper), 0)) == 5);
		// Two seconds of looper time let the header's easing run out; no message 1 may then remain
		// queued on refreshHandler, which would mean the timer keeps posting itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(main.get().refreshHandler.hasMessages(1));
		main.pause().stop().destroy();

		ListFragment list = listTab(Robolectric.buildActivity(MainFragmentActivity.class).setup().get());
		waitFor("the newest books", () -> items(ListsTest.grid(list.layout, 0)) == 5);
		// The same check on the fragment screen, whose easing timer uses message 11 on the
		// fragment's handler.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(list.handler.hasMessages(11));
	}

	@Test
	public void aRecycledFooterIsNeverTakenForARow() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		GridView newest = ListsTest.grid(listTab(a).layout, 0);
		waitFor("the newest books", () -> items(newest) == 5);
		View footer = cell(newest, 4);
		assertTrue(footer instanceof FooterView);
		// The footer is passed back as the recycled view for position 0; the adapter must build a
		// new row instead of filling the footer, so the result is another view and shows the first
		// book's name.
		View row = newest.getAdapter().getView(0, footer, newest);
		assertNotSame(footer, row);
		assertEquals("星辰法典", text(row, R.id.name));
	}
}
