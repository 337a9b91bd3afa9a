/*
 * Tests the version check and the self-update, ad banners, analytics screen views,
 * simplified-Chinese display and wx's small helpers. The book server's version reply is swapped
 * per test: serverVersion writes a one-line file and points the bookserver.version system property
 * at it, and defaultVersion clears the property after each test. A version line is '|'-separated:
 * after "ver" come the version, an update type, the package location, the notes and an ad setting,
 * which the check stores as the ADS setting. ShadowAlertDialog is reset before a new dialog is
 * awaited, since getLatestAlertDialog would otherwise still return an earlier one.
 */
package com.Ralravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrimex.ad.Callback;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.view.FenriMexWebView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The version check and update, ads, analytics and simplified Chinese. */
public class UpdatesTest extends Screens {

	static final String APK = "http://books.example:88/store/reader.apk";

	/** Points the book server at a version file of the test's own. */
	static void serverVersion(String line) throws Exception {
		// The file is removed when the JVM exits; the property holds its path for the server to
		// read.
		File f = File.createTempFile("version", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8));
		System.setProperty("bookserver.version", f.getPath());
	}

	@After
	public void defaultVersion() {
		System.clearProperty("bookserver.version");
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void versionCheckOffersNewerVersionsAndSavesTheAds() throws Exception {
		// Version 1.2 of type 1 with notes must bring an offer on start whose message is the
		// notes, CRLF, then the version_download text.
		serverVersion("ver|1.2|1|" + APK + "|新增夜間模式|adfirst=admob;ad=ca-app-pub-1/2");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		waitFor("the silent check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.version_new) + "1.2", title(offer));
		assertEquals("新增夜間模式\r\n" + a.getString(R.string.version_download), shadowOf(offer).getMessage().toString());
		assertEquals("adfirst=admob;ad=ca-app-pub-1/2", wx.getSetting(a, "ADS"));
		// Showing a type 1 offer records its version in SkipVersion.
		assertEquals("1.2", wx.getSetting(a, "SkipVersion")); // type 1 can be skipped

		// An older 1.0 of type 0 answers the menu check with version_none, yet its ad setting
		// still overwrites ADS.
		serverVersion("ver|1.0|0|" + APK + "||fenrimex=novelreader;ad=x");
		ShadowAlertDialog.reset();
		shadowOf(a).clickMenuItem(R.id.checkversion);
		waitFor("the requested check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.version_none), title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("fenrimex=novelreader;ad=x", wx.getSetting(a, "ADS"));
		main.pause().stop().destroy();

		serverVersion("ver|1.2|1|" + APK + "|新增夜間模式|");
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainFragmentActivity.class).setup();
		settle(1500);
		// The 1.2 offer was recorded in SkipVersion above, so the check on start must stay silent
		// on the other main screen.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateIsDownloadedAndDeletedWhenNotSignedAsThisApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serverVersion("ver|2.0|2|" + APK + "|大改版|");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		// Each pass accepts the 2.0 offer and waits until tempFile names an .apk that no longer
		// exists, then empties tempFile and asks again, so a second OK must start another
		// download.
		for (int i = 0; i < 2; i++) { // every OK downloads, also after a download ended its timer
			acceptOffer();
			waitFor("the unsigned file deleted", () -> a.tempFile.endsWith(".apk") && !new File(a.tempFile).exists());
			a.tempFile = "";
			shadowOf(a).clickMenuItem(R.id.checkversion);
		}
		main.pause().stop().destroy();
		MainFragmentActivity b = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		for (int i = 0; i < 2; i++) {
			acceptOffer();
			// On MainFragmentActivity a pass ends when tempFile names an .apk and fileLength has
			// reached -1.
			waitFor("the download", () -> b.tempFile.endsWith(".apk") && b.fileLength == -1);
			b.tempFile = "";
			b.checkVersion(true);
		}
	}

	/** Taps OK on the offer of version 2.0. */
	static void acceptOffer() {
		// Only a dialog titled with 2.0 counts; after OK the shadow is reset so the next offer is
		// not mistaken for this one.
		waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title(ShadowAlertDialog.getLatestAlertDialog()).endsWith("2.0"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
	}

	@Test
	public void withoutStorageTheDownloadPageOpens() throws Exception {
		// With external storage removed, OK on the offer opens the download page in a browser
		// instead of fetching the package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		serverVersion("ver|2.0|2|" + APK + "|大改版|");
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the browser", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent browser = started(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://books.example:88/store/download.html", browser.getDataString());
	}

	@Test
	public void fenrimexBannersLoadOnTheBookPageAndInTheReader() {
		// The ad setting has an empty ad field and a fenrimex field, which must bring the fenrimex
		// banner; its address carries the package name, the 320x50 model, the version and the
		// device model with spaces written as %20.
		wx.saveSetting(RuntimeEnvironment.getApplication(), "ADS", "ad=;fenrimex=novelreader");
		ItemActivity book = BookTest.openBook("1008", "花開半夏", "2026-12-09");
		String banner = shadowOf((FenriMexWebView) book.findViewById(R.id.fenrimexView)).getLastLoadedUrl();
		assertEquals("https://html.bannerkit.example/app/novelreader.html?packagename=com.Ralravik&model=320x50"
				+ "&version=v1.0.0-20150525&device=" + Build.MODEL.replace(" ", "%20"), banner);

		ContentActivity reader = BookTest.read("3", "1008", "花開半夏", "100801", "第一章 花店");
		// In the reader the bottom banner, tagged ad11, uses the 300x250 model, and the ad0 and
		// ad1 views exist too.
		FenriMexWebView bottom = (FenriMexWebView) reader.webView.findViewWithTag("ad11");
		assertTrue(shadowOf(bottom).getLastLoadedUrl().contains("/app/novelreader.html?packagename=com.Ralravik&model=300x250"));
		assertNotNull(reader.webView.findViewWithTag("ad0"));
		assertNotNull(reader.webView.findViewWithTag("ad1"));
	}

	@Test
	public void admobBannerIsAddedWithItsUnit() {
		// With adfirst=admob, an AdView is added as the first child of item_ad with the ad field
		// as its unit.
		wx.saveSetting(RuntimeEnvironment.getApplication(), "ADS", "adfirst=admob;ad=ca-app-pub-1/2");
		ItemActivity book = BookTest.openBook("1008", "花開半夏", "2026-12-09");
		AdView ad = (AdView) ((LinearLayout) book.findViewById(R.id.item_ad)).getChildAt(0);
		assertEquals("ca-app-pub-1/2", ad.getAdUnitId());
	}

	@Test
	public void fenrimexInitHandsTheOutcomeToTheCallback() {
		// The callback runs off the test thread, so the outcome is kept in AtomicReferences and
		// read by waitFor.
		AtomicReference<String> body = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		Callback callback = new Callback() {
			public void onSuccess(String response) {
				body.set(response);
			}

			public void onFailure(Exception e) {
				failure.set(e);
			}
		};
		Fenrimex.getInstance().init("http://books.example:88/store/data.html", callback);
		waitFor("the body", () -> body.get() != null);
		assertTrue(body.get().startsWith("ver|1.0|0|http://books.example:88/store/reader.apk|修正錯誤"));
		// The test expects a request to port 1 on the loopback address to reach onFailure.
		Fenrimex.getInstance().init("http://127.0.0.1:1/", callback);
		waitFor("the failure", () -> failure.get() != null);
	}

	@Test
	public void bookPageAndReaderSendScreenViews() {
		ItemActivity book = BookTest.openBook("1007", "月光下的約定", "2026-12-02");
		Tracker t = ((ApplicationMain) book.getApplication()).getTracker(ApplicationMain.TrackerName.APP_TRACKER);
		// &cd is the screen name of an analytics hit: the book page sends the book's name, and the
		// reader sends name and chapter joined by '-'.
		assertEquals("月光下的約定", t.getHits().get(0).get("&cd"));
		BookTest.read("3", "1007", "月光下的約定", "100701", "第一章 重逢");
		assertEquals("月光下的約定-第一章 重逢", t.getHits().get(t.getHits().size() - 1).get("&cd"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void simplifiedChineseIsShownOnAZhCnSystem() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		GridView newest = ListsTest.grid(a.findViewById(R.id.list_layout), 0);
		waitFor("the newest books", () -> items(newest) == 5);
		assertEquals("剑来青山", text(cell(newest, 2), R.id.name));

		ItemActivity book = BookTest.openBook("1004", "劍來青山", "2026-12-10");
		// The book page shows the name followed by the chapter count and status in brackets, all
		// converted to simplified characters.
		assertEquals("剑来青山[15篇连载中]", ((TextView) book.findViewById(R.id.item_name)).getText().toString());
		// The bt1 button shows the chapter list tagged listview11, whose names are converted too.
		book.findViewById(R.id.item_chlists).findViewWithTag("bt1").performClick();
		assertEquals("第一章 断剑", BookTest.chapterName(BookTest.list(book, "listview11"), 0));

		ContentActivity reader = BookTest.read("2", "1004", "劍來青山", "100401", "第一章 斷劍");
		assertTrue(BookTest.page(reader).contains("一柄断剑"));
	}

	@Test
	public void helperRules() {
		// versionInt joins the digits: "1.2.3" gives 123, and "1.10" gives 110, which beats 19
		// from "1.9".
		assertEquals(123, wx.versionInt("1.2.3"));
		assertTrue(wx.versionInt("1.10") > wx.versionInt("1.9"));
		// getAD with an empty key gives the ad field, with a named key that key's field, and ""
		// when that key is missing.
		assertEquals("ca-app-pub-1/2", wx.getAD("adfirst=admob;ad=ca-app-pub-1/2", ""));
		assertEquals("admob", wx.getAD("adfirst=admob;ad=ca-app-pub-1/2", "adfirst"));
		assertEquals("", wx.getAD("adfirst=admob;ad=ca-app-pub-1/2", "fenrimex"));
		// A setting with no '=' is taken as the ad unit itself.
		assertEquals("ca-app-pub-3", wx.getAD("ca-app-pub-3", ""));
		assertEquals("", wx.getAD("ad=;fenrimex=novelreader", "")); // an empty field is read as empty
		assertEquals("novelreader", wx.getAD("ad=;fenrimex=novelreader", "fenrimex")); // no ';': the whole setting is the unit
		// f2j turns traditional characters into simplified ones and j2f does the reverse.
		assertEquals("剑来青山", wx.f2j("劍來青山"));
		assertEquals("劍來青山", wx.j2f("剑来青山"));
		// u2c turns numeric character references into characters and &nbsp; into a plain space.
		assertEquals("劍 青山", wx.u2c("&#21133;&nbsp;青山"));
	}
}
