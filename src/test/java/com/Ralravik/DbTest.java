package com.Ralravik;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of db that the lists, the book page and the downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

	/**
	 * The counts below assume each test starts with no rows of its own.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void bookmarksKeepOneRowPerBook() {
		db.addBookmark(ctx, "1001", "星辰法典");
		// A second add of the same id must not add a row, so two distinct books give 2.
		db.addBookmark(ctx, "1001", "星辰法典");
		db.addBookmark(ctx, "1002", "龍之契約");
		assertEquals(2, db.getBookmark(ctx).size());
		// The check is handed a "list>" prefix and still finds 1001.
		assertTrue(db.checkBookmark(ctx, "list>1001"));
		db.updateBookmark(ctx, "1003", "鍊金術師的學徒"); // only refreshes a bookmark that exists
		assertFalse(db.checkBookmark(ctx, "1003"));
		db.delBookmark(ctx, "1001");
		assertEquals("1002", db.getBookmarks(ctx));
	}

	@Test
	public void historyKeepsOneRowPerChapter() {
		db.addHistory(ctx, "1004", "劍來青山", "100401", "第一章", 0);
		db.addHistory(ctx, "1004", "劍來青山", "100405", "第五章", 0);
		db.addHistory(ctx, "1004", "劍來青山", "100401", "第一章", 0);
		db.addHistory(ctx, "1004", "劍來青山", "0", " ", 0); // the visit of the book page
		// A repeated chapter moves behind the others, so 100401 follows 100405. Each id is wrapped
		// in commas, so a lookup can match ",id," whole.
		assertEquals(",100405,100401,0,", db.getHistorys(ctx, "1004"));
		// The book-page visit 0 does not count as a chapter, so the last chapter is 100401. A book
		// never opened gives 0.
		assertEquals(100401, db.getLastVisitCh(ctx, "1004"));
		assertEquals(0, db.getLastVisitCh(ctx, "1005"));
	}

	@Test
	public void downloadStatusesCountAndClear() {
		db.addDownload(ctx, "1", "a"); // 0: queued
		db.addDownload(ctx, "2", "b");
		db.saveDownload(ctx, "2", 1, 4, 2); // running
		db.addDownload(ctx, "3", "c");
		db.saveDownload(ctx, "3", 4, 4, 1); // downloaded
		db.addDownload(ctx, "4", "d");
		db.saveDownload(ctx, "4", 2, 4, 3); // paused
		// Queued and running rows count here, paused and downloaded ones do not. The id passed is
		// left out, so passing 2 gives 1.
		assertEquals(2, db.getDownloading(ctx, "9"));
		assertEquals(1, db.getDownloading(ctx, "2"));
		assertEquals(3, db.getDownloaded(ctx, "9"));
		// Passing -1 for both counts keeps the stored 2 of 4.
		db.saveDownload(ctx, "4", -1, -1, 3);
		assertEquals("已下载2/4篇", db.getDownload(ctx).get(0).get("status"));

		db.clearQueue(ctx); // keeps only the paused (3) and cleared (8) rows
		assertEquals(-1, db.checkDownload(ctx, "1"));
		assertEquals(-1, db.checkDownload(ctx, "3"));
		db.clearDownload(ctx); // paused rows become 8 and stay until a later day
		assertEquals(8, db.checkDownload(ctx, "4"));
	}
}
