/*
 * Drives browsing and search against the book server: the list tab of MainFragmentActivity with
 * its tab strip, swipe pager, footer paging and pull-down header; MainActivity's action bar tabs
 * over a ViewFlipper; the search tab with hot books and typed queries; and MainActivity's search
 * handing the query to SearchActivity. grid finds a page's grid by its "gridview_<page>" tag and
 * is reused by ListRulesTest and UpdatesTest. Every check reads the grid's adapter rather than
 * laid-out children, and screens that were opened are read from the intent Robolectric recorded as
 * started.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Browsing by category on both main screens, and search. */
public class ListsTest extends Screens {

	/**
	 * Searches the whole tree under root for the page's tag, so it works on the fragment's layout
	 * and on MainActivity's ViewFlipper alike; it gives null when no view carries the tag.
	 */
	static GridView grid(View root, int page) {
		return (GridView) root.findViewWithTag("gridview_" + page);
	}

	@Test
	public void listTabBrowsesByCategory() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		LinearLayout tabs = (LinearLayout) a.findViewById(R.id.list_tabs);
		// The tab strip has one tab per entry of the mainmenu string array.
		assertEquals(a.getResources().getStringArray(R.array.mainmenu).length, tabs.getChildCount());
		assertEquals("新進書庫", ((TextView) tabs.getChildAt(0)).getText());
		View root = a.findViewById(R.id.list_layout);
		GridView newest = grid(root, 0);
		waitFor("the newest books", () -> items(newest) == 5);
		assertEquals("星辰法典", text(cell(newest, 0), R.id.name));
		// The chapter cell joins the chapter count and the status, as in 5篇連載中.
		assertEquals("5篇連載中", text(cell(newest, 0), R.id.ch));
		assertEquals("2026-12-11", text(cell(newest, 0), R.id.lastupdate));
		// The first page is also saved as the list cache, starting with the first book's
		// comma-separated record.
		assertTrue(wx.getfile(a.getCacheDir() + "/list/n.html").startsWith("1001,星辰法典"));

		// Covers are fetched in the background and stored under pics by book id.
		waitFor("the covers", () -> new java.io.File(a.getCacheDir(), "pics/1001.jpe").exists());

		cell(newest, 4).performClick(); // the footer cell appends page 2
		waitFor("page 2", () -> items(newest) == 10); // 8 books, padded to full rows of 3

		// a swipe on the pages snaps to the next page, and its tab follows
		HScroll pager = (HScroll) a.findViewById(R.id.list_scroll);
		long t = SystemClock.uptimeMillis();
		// A drag from x 300 to x 100 through one down, two moves and an up, the up 300 ms after
		// the down, is a leftward swipe; the pager must snap to page 1 and select its tab.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor("the snap", () -> tabs.getChildAt(1).isSelected());

		// Tapping the tab that the snap already selected keeps it selected and loads that page's
		// books.
		tabs.getChildAt(1).performClick();
		assertTrue(tabs.getChildAt(1).isSelected());
		GridView recommended = grid(root, 1);
		waitFor("the recommended books", () -> items(recommended) == 5);

		// The third cell is 劍來青山, so the intent carries its id, name and update date as extras.
		newest.performItemClick(cell(newest, 2), 2, 2);
		Intent opened = started(a);
		assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1004", opened.getStringExtra("itemid"));
		assertEquals("劍來青山", opened.getStringExtra("itemname"));
		assertEquals("2026-12-10", opened.getStringExtra("itemupdate"));
	}

	@Test
	public void pullingTheListHeaderReloads() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		View root = a.findViewById(R.id.list_layout);
		GridView newest = grid(root, 0);
		waitFor("the newest books", () -> items(newest) == 5);
		long t = SystemClock.uptimeMillis();
		// A move from y 10 to y 800 pulls the header far down; on release it must show the loading
		// text, meaning a reload began.
		newest.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		newest.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 800, 0));
		newest.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 800, 0));
		View header = root.findViewWithTag("header_0");
		assertEquals(a.getString(R.string.loading), text(header, R.id.refresh_text));
	}

	@Test
	public void mainScreenBrowsesByCategory() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = first.get();
		ActionBar bar = a.getSupportActionBar();
		// MainActivity shows its categories as 16 action bar tabs.
		assertEquals(16, bar.getTabCount());
		ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.main_viewflipper);
		GridView newest = grid(pages, 0);
		waitFor("the newest books", () -> items(newest) == 5);

		bar.getTabAt(5).select(); // 魔法異界: six books on two pages
		// Selecting a tab flips the ViewFlipper to the page of the same index straight away.
		assertEquals(5, pages.getDisplayedChild());
		GridView magic = grid(pages, 5);
		waitFor("the first page of 魔法異界", () -> items(magic) == 5);
		// The footer is the fifth item of the first page, and its tap brings the second page.
		cell(magic, 4).performClick();
		waitFor("its second page", () -> items(magic) == 7);

		magic.performItemClick(cell(magic, 0), 0, 0);
		Intent opened = started(a);
		assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1001", opened.getStringExtra("itemid"));

		// a swipe to the left shows the next category, and its tab follows
		long t = SystemClock.uptimeMillis();
		// A down at x 300 and an up at x 100 20 ms later, with no move between, counts as a
		// leftward fling on this screen: the next page shows and the selected tab follows it.
		magic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		magic.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(6, pages.getDisplayedChild());
		assertEquals(6, bar.getSelectedNavigationIndex());


		// a later start shows the cached list at once
		first.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView cached = grid(again.findViewById(R.id.main_viewflipper), 0);
		// The count is read right after setup with no waiting, so the five items must come from
		// the cache file written by the first start.
		assertEquals(5, items(cached));
	}

	@Test
	public void searchTabShowsHotBooksAndResults() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		((RadioButton) a.findViewById(R.id.tab2)).setChecked(true);
		settle(100);
		GridView result = (GridView) a.findViewById(R.id.search_result);
		// Opening the search tab shows ten hot books in the result grid, in a cell layout with its
		// own name view.
		waitFor("the hot books", () -> items(result) == 10);
		View hottest = cell(result, 0);
		assertEquals("星辰法典", text(hottest, R.id.keywordname));
		result.performItemClick(hottest, 0, 0);
		assertEquals("1001", started(a).getStringExtra("itemid"));

		SearchView box = (SearchView) a.findViewById(R.id.search_view);
		box.requestFocus();
		// The query is typed, not submitted; results for the prefix appear as the text changes.
		box.setQuery("星", false);
		waitFor("books starting with 星", () -> items(result) == 2);
		assertEquals("星辰法典", text(cell(result, 0), R.id.name));
		assertEquals("星海歸途", text(cell(result, 1), R.id.name));
		box.clearFocus(); // the results stay when the box loses focus
		assertEquals(2, items(result));

		// Submitting a query that matches nothing leaves a toast with the search_notfound text.
		box.setQuery("不存在的書", true);
		waitFor("the not-found toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.search_notfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotBooksArrivingAfterTheSearchBeganAreNotShown() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		((RadioButton) a.findViewById(R.id.tab2)).setChecked(true);
		settle(100);
		GridView result = (GridView) a.findViewById(R.id.search_result);
		waitFor("the hot books", () -> items(result) == 10);
		((SearchView) a.findViewById(R.id.search_view)).requestFocus();
		SearchFragment search = (SearchFragment) a.getSupportFragmentManager().findFragmentByTag("1");
		search.loadKeyThread(); // a slow keyword load that ends after the focus
		settle(300);
		// Once the box has focus the ten hot books are gone, and the keyword load that ends
		// afterwards must not put them back.
		assertEquals(0, items(result));
		((SearchView) a.findViewById(R.id.search_view)).setQuery("x", false); // no book starts with x
		settle(300);
		// A query with no match leaves the grid empty rather than falling back to the hot books.
		assertEquals(0, items(result));
	}

	@Test
	public void mainScreenSearchOpensResults() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Submitting on the main screen does not search there; it starts SearchActivity with the
		// query in the "key" extra.
		main.searchView.setQuery("月光", true);
		Intent search = started(main);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("月光", search.getStringExtra("key"));

		// SearchActivity is built from the recorded intent, so it starts with the same query.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		GridView result = (GridView) a.findViewById(R.id.search_result);
		waitFor("the results for 月光", () -> items(result) == 1);
		assertEquals("月光下的約定", text(cell(result, 0), R.id.name));
		assertEquals("3篇已完結", text(cell(result, 0), R.id.ch));

		// A second query is run inside SearchActivity; the first cell's name is polled because the
		// grid already holds one item from the first search.
		a.searchView.setQuery("白夜", true); // an author
		waitFor("the results for 白夜", () -> text(cell(result, 0), R.id.name).equals("龍之契約"));
		assertEquals(1, items(result));

		// The up button finishes the screen with the infromleft enter animation.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertEquals(R.anim.infromleft, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
	}
}
