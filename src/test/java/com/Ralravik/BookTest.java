/*
 * Robolectric tests for a book's page, its bookmark and download buttons, and the chapter reader.
 * openBook and read build the screens from the intent extras the app's launchers pass. They return
 * once catid or webView is set, which the tests take as the point where the loaded page is ready.
 * Download state is read back as a number: the tests treat 1 as finished, 2 as running, 3 as
 * paused and -1 as absent. Some tests poll with real sleeps because the download runs while the
 * main looper is not advanced. Chapter files are checked under
 * texts/<category>/<book>/<chapter>.html in the cache.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A book's page, its bookmark and download, reading a chapter and the reader's settings. */
public class BookTest extends Screens {

	/**
	 * Returns once catid is set. Callers do not pass a category, so catid comes from the loaded
	 * book.
	 */
	static ItemActivity openBook(String id, String name, String update) {
		new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "pics").mkdirs(); // as the launchers do
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class);
		it.putExtra("itemid", id).putExtra("itemname", name).putExtra("itemupdate", update);
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, it).setup().get();
		waitFor("the book page", () -> a.catid != null);
		return a;
	}

	static ContentActivity read(String catid, String id, String name, String cid, String chapter) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class);
		it.putExtra("catid", catid).putExtra("itemid", id).putExtra("itemname", name).putExtra("chapterid", cid)
				.putExtra("chaptername", chapter);
		ContentActivity a = Robolectric.buildActivity(ContentActivity.class, it).setup().get();
		// A non-null webView is taken as the sign that the chapter's HTML has been loaded.
		waitFor("the chapter", () -> a.webView != null);
		return a;
	}

	/**
	 * Returns the HTML last given to loadData, which holds the chapter text and its navigation
	 * links.
	 */
	static String page(ContentActivity a) {
		return shadowOf(a.webView).getLastLoadData().data;
	}

	/**
	 * The bookmark and download buttons live in the action bar's custom view and are found by tag.
	 */
	static Button barButton(ItemActivity a, String tag) {
		return (Button) a.getSupportActionBar().getCustomView().findViewWithTag(tag);
	}

	/**
	 * The last digit of the tag matches the group button: bt1 shows listview11 and listview21, and
	 * bt3 shows listview13.
	 */
	static ListView list(ItemActivity a, String tag) {
		return (ListView) a.findViewById(R.id.item_chlists).findViewWithTag(tag);
	}

	static String chapterName(ListView lv, int position) {
		return text(lv.getAdapter().getView(position, null, lv), R.id.chname);
	}

	@Test
	public void bookPageShowsTheBookAndItsChapters() {
		// A history entry for chapter 100402 gives "continue reading" a target and makes that
		// chapter grey.
		db.addHistory(RuntimeEnvironment.getApplication(), "1004", "劍來青山", "100402", "第二章 山門", 0);
		ItemActivity a = openBook("1004", "劍來青山", "2026-12-10");
		// The title adds the chapter count and whether the book is still running or complete.
		assertEquals("劍來青山[15篇連載中]", text(a.findViewById(android.R.id.content), R.id.item_name));
		assertEquals("孤舟", ((TextView) a.findViewById(R.id.item_author)).getText().toString());
		assertEquals("仙武異能", ((TextView) a.findViewById(R.id.item_category)).getText().toString());
		assertEquals("2026-12-10", ((TextView) a.findViewById(R.id.item_lastupdate)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.item_info)).getText().toString().startsWith("山村少年拾得一柄斷劍"));
		// The cover is cached as pics/<itemid>.jpe, which is why openBook creates pics first.
		waitFor("the cover", () -> wx.loadImageFile(a.getCacheDir() + "/pics/1004.jpe") != null);

		// two volumes: groups of ten, 1-10 and 11-12, then 13-15
		assertNotNull(a.findViewById(R.id.item_chlists).findViewWithTag("bt3"));
		// Fifteen chapters in tens would need only two groups. A fourth button is absent and three
		// appear because the second volume starts its own group.
		assertNull(a.findViewById(R.id.item_chlists).findViewWithTag("bt4"));
		a.findViewById(R.id.item_chlists).findViewWithTag("bt1").performClick();
		ListView first = list(a, "listview11"), second = list(a, "listview21");
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(10, first.getAdapter().getCount() + second.getAdapter().getCount());
		assertEquals("第一章 斷劍", chapterName(first, 0));
		assertEquals("第十章 妖怪", chapterName(second, second.getAdapter().getCount() - 1));
		TextView read = (TextView) first.getAdapter().getView(1, null, first).findViewById(R.id.chname);
		// Row 1 of the first column is chapter 2, the one in the history, so it is drawn in light
		// grey.
		assertEquals(Color.LTGRAY, read.getCurrentTextColor());
		TextView unread = (TextView) first.getAdapter().getView(2, null, first).findViewById(R.id.chname);
		assertNotEquals(Color.LTGRAY, unread.getCurrentTextColor());

		// the visit is in the history
		List<Map<String, ?>> history = db.getHistory(a);
		// The visit is stored as this book's history entry.
		assertEquals("1004", history.get(0).get("itemid"));

		// the newest button opens the last group
		a.findViewById(R.id.item_bt2).performClick();
		// The newest button opens the last group and makes its lists visible.
		settle(300);
		assertEquals(View.VISIBLE, list(a, "listview23").getVisibility());
		assertEquals("第十五章 江上", chapterName(list(a, "listview23"), 1));

		// continue reading opens the last chapter read
		a.findViewById(R.id.item_bt1).performClick();
		waitFor("the reader", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent reader = started(a);
		assertEquals(ContentActivity.class.getName(), reader.getComponent().getClassName());
		// The category "2" comes from the loaded book, not from openBook's intent, which carried
		// none.
		assertEquals("100402", reader.getStringExtra("chapterid"));
		assertEquals("2", reader.getStringExtra("catid"));
	}

	@Test
	public void pullingTheBookPageReloadsIt() {
		ItemActivity a = openBook("1007", "月光下的約定", "2026-12-02");
		Refresh refresh = (Refresh) a.findViewById(R.id.item_refreshview);
		long t = SystemClock.uptimeMillis();
		// Pulling 690 px down from y = 10 and releasing triggers the reload.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 700, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 700, 0));
		View header = refresh.getChildAt(0);
		// The first child of Refresh is the header, which shows the loading text while the page
		// reloads.
		assertEquals(a.getString(R.string.loading), text(header, R.id.refresh_text));
		waitFor("the reloaded page", () -> header.findViewById(R.id.refresh_pb).getVisibility() == View.GONE);
		// The title line is rebuilt from the reloaded data.
		assertEquals("月光下的約定[3篇已完結]", ((TextView) a.findViewById(R.id.item_name)).getText().toString());
	}

	@Test
	public void bookmarkButtonAddsAndRemoves() {
		ItemActivity a = openBook("1008", "花開半夏", "2026-12-09");
		Button bookmark = barButton(a, "btbookmark");
		assertEquals(a.getString(R.string.bookmark), bookmark.getText().toString());
		bookmark.performClick();
		// The first tap adds the bookmark and the second removes it; each tap changes the label
		// and shows its own toast.
		assertTrue(db.checkBookmark(a, "1008"));
		assertEquals(a.getString(R.string.bookmarked), bookmark.getText().toString());
		assertEquals(a.getString(R.string.bookmarkadd), ShadowToast.getTextOfLatestToast());
		bookmark.performClick();
		assertFalse(db.checkBookmark(a, "1008"));
		assertEquals(a.getString(R.string.bookmark), bookmark.getText().toString());
		assertEquals(a.getString(R.string.bookmarkdel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadButtonFetchesEveryChapterAndDeletesThem() {
		ItemActivity a = openBook("1008", "花開半夏", "2026-12-09");
		Button download = barButton(a, "btdownload");
		download.performClick();
		// The download is queued first, then the test waits for state 1 and for the button label.
		assertEquals(a.getString(R.string.queued), ShadowToast.getTextOfLatestToast());
		waitFor("the download", () -> db.checkDownload(a, "1008") == 1);
		waitFor("the label", () -> download.getText().toString().equals(a.getString(R.string.downloaded)));
		for (int c = 1; c <= 4; c++)
			assertTrue(wx.getfile(a.getCacheDir() + "/texts/3/1008/10080" + c + ".html").contains("花開半夏"));
		// The status string counts downloaded chapters out of all chapters.
		assertEquals("已下载4/4篇", db.getDownload(a).get(0).get("status"));

		download.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.deldwonloadtitle), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		// After the delete, reading a chapter file gives an empty string.
		assertEquals("", wx.getfile(a.getCacheDir() + "/texts/3/1008/100801.html"));
		assertEquals(-1, db.checkDownload(a, "1008"));
		assertEquals(a.getString(R.string.download), download.getText().toString());
	}

	@Test
	public void downloadCountsTheChaptersOfEveryVolume() {
		ItemActivity a = openBook("1004", "劍來青山", "2026-12-10");
		Button download = barButton(a, "btdownload");
		download.performClick();
		waitFor("the label", () -> download.getText().toString().equals(a.getString(R.string.downloaded)));
		assertEquals(1, db.checkDownload(a, "1004"));
		// 15/15 shows that chapters from both volumes are counted. 100415, the last chapter, is
		// saved under category 2.
		assertEquals("已下载15/15篇", db.getDownload(a).get(0).get("status"));
		assertTrue(wx.getfile(a.getCacheDir() + "/texts/2/1004/100415.html").contains("江上"));
	}

	@Test
	public void aDownloadResumedAtOpenSavesItsChaptersUnderTheBooksCategory() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		db.addDownload(ctx, "1008", "花開半夏");
		db.saveDownload(ctx, "1008", 1, 4, 2); // still downloading when the app last stopped
		Intent it = new Intent(ctx, ItemActivity.class);
		it.putExtra("itemid", "1008").putExtra("itemname", "花開半夏").putExtra("itemupdate", "2026-12-09");
		Robolectric.buildActivity(ItemActivity.class, it).create(); // the page is not drawn: the looper is not run
		// Waits up to 15 s with real sleeps. Because the looper is never run, finishing here means
		// the resumed download works off the main thread.
		for (long end = System.currentTimeMillis() + 15000; db.checkDownload(ctx, "1008") != 1
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The last chapter lands under category 3, although the intent carried no category.
		assertTrue(wx.getfile(ctx.getCacheDir() + "/texts/3/1008/100804.html").contains("花開半夏"));
	}

	@Test
	public void returningToADownloadingBookStartsNoSecondDownload() throws Exception {
		ItemActivity a = openBook("1004", "劍來青山", "2026-12-10");
		barButton(a, "btdownload").performClick();
		for (long end = System.currentTimeMillis() + 15000; db.checkDownload(a, "1004") != 2;) {
			// Fails if time runs out or the download finishes (state 1) before it is seen running,
			// since then resume could not be tested.
			assertTrue("the download to run", System.currentTimeMillis() < end && db.checkDownload(a, "1004") != 1);
			Thread.sleep(2);
		}
		// Resuming the page while the download is still running is the case under test.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // back from a chapter
		waitFor("the download", () -> db.checkDownload(a, "1004") == 1);
		// After a further second the state is still 1, and the count stays 15/15, so no second
		// download ran.
		settle(1000);
		assertEquals(1, db.checkDownload(a, "1004"));
		assertEquals("已下载15/15篇", db.getDownload(a).get(0).get("status"));
	}

	@Test
	public void aNewVolumeStaysOutOfChapterNamesAndReadChaptersTurnGrey() {
		ItemActivity book = openBook("1004", "劍來青山", "2026-12-10");
		book.findViewById(R.id.item_chlists).findViewWithTag("bt3").performClick(); // 13-15, the second volume
		settle(100);
		ListView col = list(book, "listview13");
		col.performItemClick(col.getAdapter().getView(0, null, col), 0, 0);
		ContentActivity a = Robolectric.buildActivity(ContentActivity.class, started(book)).setup().get();
		waitFor("the chapter", () -> a.webView != null);
		// The previous link points to chapter 12, the last of the first volume, and its text is
		// the chapter name alone.
		assertTrue(page(a).contains("href='go://100412/第十二章 回山'"));

		// back on the book page, the chapter just read is grey in the open group
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
		settle(100);
		// Rows are tagged "ch" plus the chapter id; the resume refreshes the open group's colours.
		assertEquals(Color.LTGRAY, ((TextView) col.findViewWithTag("ch100413")).getCurrentTextColor());
	}

	@Test
	public void downloadRulesPauseAndLimits() {
		ItemActivity a = openBook("1009", "等風也等你", "2026-11-15");
		Button download = barButton(a, "btdownload");
		// a running download pauses on a tap
		db.addDownload(a, "1009", "等風也等你");
		// State 2 marks 1009 as running, so the tap pauses it (state 3) and the label changes to
		// pause.
		db.saveDownload(a, "1009", 1, 2, 2);
		download.performClick();
		assertEquals(3, db.checkDownload(a, "1009"));
		assertEquals(a.getString(R.string.pause), download.getText().toString());
		// The entry is removed so that the limit checks below start clean.
		db.delDownload(a, "1009");
		// more than four running: a toast, nothing queued
		for (int i = 1; i <= 5; i++)
			db.addDownload(a, "200" + i, "書" + i);
		download.performClick();
		assertEquals(a.getString(R.string.overdownloading), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, db.checkDownload(a, "1009"));
		// five downloaded: the quota dialog
		for (int i = 1; i <= 5; i++)
			db.saveDownload(a, "200" + i, 3, 3, 1);
		download.performClick();
		assertEquals(a.getString(R.string.overquota), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void unknownBookClosesItsPage() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class);
		it.putExtra("itemid", "9999").putExtra("itemname", "無").putExtra("itemupdate", "");
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, it).setup().get();
		// Id 9999 is one the server does not know, so the page closes itself.
		waitFor("the page to close", a::isFinishing);
	}

	@Test
	public void readerShowsTheChapterAndMovesOn() {
		ItemActivity book = openBook("1008", "花開半夏", "2026-12-09");
		ListView col = list(book, "listview21");
		col.performItemClick(col.getAdapter().getView(0, null, col), 0, 0);
		Intent it = started(book);
		// Row 0 of listview21 is chapter 100802.
		assertEquals("100802", it.getStringExtra("chapterid"));
		ContentActivity a = Robolectric.buildActivity(ContentActivity.class, it).setup().get();
		waitFor("the chapter", () -> a.webView != null);
		String html = page(a);
		assertTrue(html.contains("<b>第二章 作家</b>"));
		assertTrue(html.contains("有一位客人每個星期三都來買一束白色的花"));
		assertTrue(html.contains("href='go://100801/第一章 花店'"));
		assertTrue(html.contains("href='go://100803/第三章 星期三'"));
		// The history list is comma-separated, so matching ",100802," avoids partial id matches.
		assertTrue(db.getHistorys(a, "1008").contains(",100802,"));

		// the next link opens the next chapter, which goes into the history too
		shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, "go://100803/第三章 星期三");
		// Intercepting the next link loads the chapter into the same WebView.
		waitFor("the next chapter", () -> page(a).contains("<b>第三章 星期三</b>"));
		assertTrue(db.getHistorys(a, "1008").contains(",100803,"));

		// the percent button shows the menu
		a.findViewById(R.id.content_percent).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_menu).getVisibility());

		// go up closes
		shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, "go://up");
		assertTrue(a.isFinishing());
	}

	@Test
	public void swipingRightClosesTheReaderAndStopsItsAutoScroll() throws Exception {
		// "1 30 30" turns auto-scroll on before the reader opens, so a scroll step is scheduled.
		wx.saveSetting(RuntimeEnvironment.getApplication(), "AutoScroll", "1 30 30");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class);
		it.putExtra("catid", "3").putExtra("itemid", "1008").putExtra("itemname", "花開半夏")
				.putExtra("chapterid", "100801").putExtra("chaptername", "第一章 花店");
		ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, it).setup();
		ContentActivity a = c.get();
		waitFor("the chapter", () -> a.webView != null);
		long t = SystemClock.uptimeMillis();
		// A 290 px drag to the right across the WebView closes the reader.
		a.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		a.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		a.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		settle(50);
		// A real 300 ms pause gives any delayed step time to be posted before the check.
		Thread.sleep(300);
		assertFalse(a.handler.hasMessages(2)); // no scroll step for the closed reader
	}

	@Test
	public void readerSettingsAreSavedAndUsedNextTime() {
		ContentActivity a = read("3", "1008", "花開半夏", "100801", "第一章 花店");
		a.findViewById(R.id.content_percent).performClick();
		((LinearLayout) a.findViewById(R.id.content_fg)).findViewWithTag("996600").performClick();
		((LinearLayout) a.findViewById(R.id.content_bg)).findViewWithTag("ffffcc").performClick();
		((SeekBar) a.findViewById(R.id.content_seekbar)).setProgress(30);
		a.findViewById(R.id.content_big).performClick();
		// Each tapped colour is saved by its tag value.
		assertEquals("996600", wx.getSetting(a, "TextColor"));
		assertEquals("ffffcc", wx.getSetting(a, "BgColor"));
		// The big button makes the text size 32.
		assertEquals("32", wx.getSetting(a, "TextSize"));
		assertEquals("1 30 30", wx.getSetting(a, "AutoScroll"));

		ContentActivity next = read("3", "1008", "花開半夏", "100802", "第二章 作家");
		String html = page(next);
		// The next chapter's HTML uses the saved size and text colour.
		assertTrue(html.contains("fontSize='32px'"));
		assertTrue(html.contains("color='#996600'"));
		// The next reader's seek bar also starts at the saved value.
		assertEquals(30, ((SeekBar) next.findViewById(R.id.content_seekbar)).getProgress());
	}

	@Test
	public void cachedChapterIsReadFromTheCacheAndShownAsText() {
		String text = "　　這是已經下載到手機裡的章節。".repeat(8) + "<br>　　黑板上寫著 3<5 和 7>2。";
		// The chapter is written into the cache before the reader opens, so it is read from there.
		wx.saveHtml(RuntimeEnvironment.getApplication().getCacheDir() + "/texts/3/1008/100804.html", text);
		ContentActivity a = read("3", "1008", "花開半夏", "100804", "第四章 信");
		assertTrue(page(a).contains("這是已經下載到手機裡的章節"));
		// The < and > in the cached text are escaped, so the stored chapter is shown as text, not
		// markup.
		assertTrue(page(a).contains("黑板上寫著 3&lt;5 和 7&gt;2。"));
	}
}
