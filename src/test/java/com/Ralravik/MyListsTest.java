/*
 * Covers the reader's bookmarks, reading history and downloads, shown in MainFragmentActivity's
 * third bottom tab and in MyActivity, with rows seeded through db and wx before each screen is
 * built. The flow logs in through LoginRegActivity, then expects the server's bookmarks merged
 * into the local table, a sync that marks books updated since they were bookmarked, deletes that
 * reach the server, and confirmations before history or downloads are cleared. Rows are read by
 * calling the ListView adapter's getView with no recycled view, so no layout pass is needed.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reader's own lists, in the third bottom tab and in MyActivity. */
public class MyListsTest extends Screens {

	/** Logs in through the login screen, as the bookmarks page sends the reader there. */
	static void login(String name, String password) {
		// The login is taken as done once the screen finishes itself; the controller is then
		// paused, stopped and destroyed so it does not stay alive beside the screens built later.
		ActivityController<LoginRegActivity> c = Robolectric.buildActivity(LoginRegActivity.class).setup();
		LoginRegActivity a = c.get();
		((EditText) a.findViewById(R.id.loginuseret)).setText(name);
		((EditText) a.findViewById(R.id.loginpasswordet)).setText(password);
		a.findViewById(R.id.loginbt).performClick();
		waitFor("the login", a::isFinishing);
		c.pause().stop().destroy();
	}

	/**
	 * Returns the ListView with the given id in a; null if a has none.
	 */
	static ListView row(Activity a, int list) {
		return (ListView) a.findViewById(list);
	}

	@Test
	public void myTabListsSyncsAndClears() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		db.addBookmark(ctx, "1018", "山河志");
		db.addBookmark(ctx, "1004", "劍來青山"); // also on the server: the merge skips it
		wx.saveSetting(ctx, "ClearHistory", "1"); // not the first start, which clears the history once
		db.addHistory(ctx, "1007", "月光下的約定", "100702", "第二章 約定", 0);
		db.addDownload(ctx, "1009", "等風也等你");
		// The 1 and 2 show up as the row's 1/2 progress, and 3 is the paused status that DbTest
		// checks.
		db.saveDownload(ctx, "1009", 1, 2, 3);
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		MainFragmentActivity a = c.get();
		((RadioButton) a.findViewById(R.id.tab3)).setChecked(true);
		settle(200);
		LinearLayout tabs = (LinearLayout) a.findViewById(R.id.my_tabs);
		// The my_tabs strip has four pages, the first of them the bookmarks.
		assertEquals(4, tabs.getChildCount());
		assertEquals("書籤", ((TextView) tabs.getChildAt(0)).getText());
		ListView bookmarks = row(a, R.id.my_bookmark);
		// Position 1 of the local list holds 山河志, one of the two bookmarks seeded above.
		assertEquals("山河志", text(bookmarks.getAdapter().getView(1, null, bookmarks), R.id.my_bookmarkname));
		ListView history = row(a, R.id.my_history);
		assertEquals("第二章 約定", text(history.getAdapter().getView(0, null, history), R.id.my_historychname));
		ListView downloads = row(a, R.id.my_download);
		assertEquals("已下载1/2篇", text(downloads.getAdapter().getView(0, null, downloads), R.id.my_downloadstatus));

		// logged out, the top button of the bookmarks page asks for a login
		Button top = (Button) a.getActionBar().getCustomView().findViewById(R.id.actionbar_bt);
		// Logged out, the top button reads loginsync and opens LoginRegActivity.
		assertEquals(a.getString(R.string.loginsync), top.getText().toString());
		top.performClick();
		assertEquals(LoginRegActivity.class.getName(), started(a).getComponent().getClassName());
		MyFragment my = (MyFragment) a.getSupportFragmentManager().findFragmentByTag("2");
		// After the screen stops and its queued work runs, more than a second passes, and message
		// 2 of the refresh timer must not be queued on the fragment's handler.
		c.pause().stop();
		settle(50);
		Thread.sleep(1200);
		assertFalse(my.handler.hasMessages(2)); // the refresh timer stops with the screen
		login("reader01", "123456");

		// back on the tab after the login: the server's bookmarks are merged once
		c.destroy();
		// A new activity stands for the return to the tab after the login; the merge counts 4
		// rows, so the server's copy of 1004 did not add a second row.
		c = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		a = c.get();
		((RadioButton) a.findViewById(R.id.tab3)).setChecked(true);
		MainFragmentActivity shown = a;
		waitFor("the merged bookmarks", () -> db.getBookmark(shown).size() == 4);
		// The LoadBookmark setting is emptied once the merge is done.
		assertEquals("", wx.getSetting(a, "LoadBookmark"));

		// sync: a book updated since it was bookmarked is marked and comes first
		SQLiteDatabase book = a.openOrCreateDatabase("book.db", 0, null);
		// The bookmark's stored date is moved back in book.db directly, so the book's date on the
		// server is newer than the bookmark.
		book.execSQL("update Bookmark set adddate='2026-11-01 08:00:00' where itemid='1010'");
		book.close();
		top = (Button) a.getActionBar().getCustomView().findViewById(R.id.actionbar_bt);
		// Logged in, the top button reads sync instead of loginsync.
		assertEquals(a.getString(R.string.sync), top.getText().toString());
		top.performClick();
		ListView synced = row(a, R.id.my_bookmark);
		waitFor("the sync", () -> text(synced.getAdapter().getView(0, null, synced), R.id.my_bookmarkid).equals("1010"));
		TextView date = (TextView) synced.getAdapter().getView(0, null, synced).findViewById(R.id.my_bookmarkdate);
		// The updated book comes first, shows the book's newer date, and is painted red; a
		// bookmark without news stays gray.
		assertTrue(date.getText().toString().endsWith("2026-12-07"));
		assertEquals(Color.RED, date.getCurrentTextColor());
		TextView unchanged = (TextView) synced.getAdapter().getView(1, null, synced).findViewById(R.id.my_bookmarkdate);
		assertEquals(Color.GRAY, unchanged.getCurrentTextColor());

		// deleting a bookmark deletes it on the server too
		synced.getAdapter().getView(0, null, synced).findViewById(R.id.my_bookmarkdel).performClick();
		assertFalse(db.checkBookmark(a, "1010"));
		// The user's bookmark list is read back from the server through wx.geturl until 1010's
		// record is gone from it.
		waitFor("the server's delete", () -> !wx.geturl(wx.baseUrl + "/user/appbookmark.aspx?id=10001").contains("1010|"));

		// a row opens its book
		synced.performItemClick(synced.getAdapter().getView(0, null, synced), 0, 0);
		Intent opened = started(a);
		assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());

		// the history page is cleared after the confirmation
		tabs = (LinearLayout) a.findViewById(R.id.my_tabs);
		tabs.getChildAt(1).performClick();
		// On the history page the same top button turns into a visible clear button.
		assertEquals(a.getString(R.string.clear), top.getText().toString());
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		// Clearing asks first; only the dialog's positive button empties the history table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertTrue(db.getHistory(a).isEmpty());
	}

	@Test
	public void myActivityListsAndDeletes() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		db.addBookmark(ctx, "1002", "龍之契約");
		db.addDownload(ctx, "1003", "鍊金術師的學徒");
		// Per DbTest status 1 marks a downloaded book, and a chapter file is written under the
		// book's folder so the delete below has files to remove.
		db.saveDownload(ctx, "1003", 2, 2, 1);
		String folder = ctx.getCacheDir() + "/texts/1/1003";
		wx.saveHtml(folder + "/100301.html", "第一章");
		login("bookworm", "654321");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.bookmark);
		// The bookmark menu item opens MyActivity with type "1", which shows page 1 of its
		// ViewFlipper.
		Intent it = started(main);
		assertEquals("1", it.getStringExtra("type"));
		MyActivity a = Robolectric.buildActivity(MyActivity.class, it).setup().get();
		ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.my_viewflipper);
		assertEquals(1, pages.getDisplayedChild());
		// The login above makes MyActivity merge the server's bookmarks, which bring in 1007; the
		// list is then awaited at two rows.
		waitFor("the merged bookmarks", () -> db.checkBookmark(a, "1007"));
		ListView bookmarks = row(a, R.id.my_bookmark);
		waitFor("the list", () -> bookmarks.getAdapter().getCount() == 2);

		bookmarks.getAdapter().getView(0, null, bookmarks).findViewById(R.id.my_bookmarkdel).performClick();
		// Deleting a bookmark drops its row at once, without a confirmation.
		assertEquals(1, row(a, R.id.my_bookmark).getAdapter().getCount());

		ListView downloads = row(a, R.id.my_download);
		downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.my_downloaddel).performClick();
		// Deleting a download needs the dialog's OK; afterwards the row is gone from the table and
		// the book's folder of chapter files is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals(-1, db.checkDownload(a, "1003"));
		assertFalse(new java.io.File(folder).exists());

		ListView left = row(a, R.id.my_bookmark);
		// The remaining bookmark opens its book page.
		left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
		assertEquals(ItemActivity.class.getName(), started(a).getComponent().getClassName());
	}
}
