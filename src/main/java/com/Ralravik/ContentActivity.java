/*
 * Shows one book chapter as an HTML page built in a WebView and runs the reader controls around
 * it. loadNew builds the chapter's URL and cache path, then fetches the text on a background
 * thread and posts it as message 1 to the main-thread handler. initView then splits the text into
 * escaped lines, adds chapter links and placeholder tables, and wires up scroll, touch, link, menu
 * and ad handling. Page script reports placeholder offsets back through returnValue into adPos,
 * which resetADS reads to move native ad views over those tables. Reader settings (text size,
 * colors, auto-scroll) are read with wx.getSetting on every build and saved by the menu controls
 * with wx.saveSetting.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.Ralravik.ApplicationMain.TrackerName;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.view.FenriMexWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("NewApi")
public class ContentActivity extends ActionBarActivity {
	Context context = this;
	ScrollWebview webView;
	Scroll scroll;
	/**
	 * Screen size is in device pixels; density converts between page (CSS) pixels and view pixels,
	 * e.g. density 2 means one page pixel is two view pixels.
	 */
	int screenWidth, screenHeight;
	String url, next, prev, filename;
	String itemid, itemname, chapterid, chaptername, catid, nextid, previd;
	Date stoptime, starttime;
	float density;
	float touchx, touchy;
	final String appUrl = "http://books.example:88";
	/**
	 * adheight is the height of each in-text placeholder table, adAtPos is the last placeholder
	 * index that ad1 was moved to, and adx is the horizontal offset of the most recently added ad
	 * view.
	 */
	int adAtPos, adCount = 0, adPosAdjust, adheight = 125, adx;
	String adPos, adfirst = "", fenrimex = "";
	int pageheight, viewheight, filesize[], loadsize[], progress = 0;
	boolean firstload = true;
	Button btprev, btnext, bt_page;
	/**
	 * Touch states for the WebView touch listener: PRESS after a finger goes down, DRAG once it
	 * moves, ZOOM when a second finger lands more than 10 px away.
	 */
	static final int NONE = 0, PRESS = 1, DRAG = 2, ZOOM = 3, ANIM = 4;
	/**
	 * autoScroll is the pixels moved per tick (0 means off), timerdelay is the milliseconds
	 * between ticks, and sbPos is the seek bar position; all three are saved together under
	 * "AutoScroll".
	 */
	int autoScroll = 0, sbPos = 0, timerdelay = 20;
	int mode = NONE;
	PointF start = new PointF(), stop = new PointF(), mid = new PointF();
	float oldDist = 1f;
	/**
	 * matrix is rebuilt from savedMatrix on every move, so drags and pinches are always measured
	 * from the state at the start of the gesture.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Built on the activity's main thread, so handleMessage runs there. Message 1 carries fetched
	 * chapter text for initView, 2 is an auto-scroll tick, 3 places ads as if scrolled to the top,
	 * and 4 is one page-scroll step.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				initView((String) msg.obj);
			}
			if (msg.what == 2) {
				AutoScroll();
			}
			if (msg.what == 3) {
				resetADS();
			}
			if (msg.what == 4) {
				ScrollPage();
			}
		}
	};

	Timer timer = null;
	TimerTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		density = this.getResources().getDisplayMetrics().density;

		// Extras identify the category, book and chapter; chaptername may arrive URL-encoded and
		// is decoded in loadNew.
		Intent it = this.getIntent();
		catid = it.getStringExtra("catid");
		itemid = it.getStringExtra("itemid");
		itemname = it.getStringExtra("itemname");
		chapterid = it.getStringExtra("chapterid");
		chaptername = it.getStringExtra("chaptername");

		// The action bar is configured for up navigation and then hidden; the layout's own back
		// and percent/menu buttons stand in for it.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(itemname + " " + chaptername);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(null);
		actionBar.setLogo(null);
		actionBar.hide();

		loadNew();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a swipe or the back key closes the reader without the buttons that stop auto-scroll
		if (timer != null) timer.cancel();
	}

	/**
	 * Shows the loading indicators, then starts the fetch on a new thread so that wx.gethtml runs
	 * off the main thread. getPrevNext runs synchronously afterwards. Because message 1 is only
	 * handled after loadNew returns to the main looper, prev and next are already set when
	 * initView uses them.
	 */
	private void loadNew() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.content_load);
		if (pb != null) pb.setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.content_loadtext);
		if (tv != null) tv.setVisibility(View.VISIBLE);

		// url and filename share the path catid/itemid/chapterid.html, one under appUrl and one
		// under the cache directory; the thread reads both fields.
		url = appUrl + "/texts/" + catid + "/" + itemid + "/" + chapterid + ".html";
		filename = this.getCacheDir() + "/texts/" + catid + "/" + itemid + "/" + chapterid + ".html";
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = wx.gethtml(url, filename);
				handler.sendMessage(msg);
			}
		}.start();

		try {
			// Only names containing '%' are decoded, e.g. "Ch%201" becomes "Ch 1"; if decoding
			// fails the name stays as it was.
			if (chaptername.indexOf("%") >= 0) chaptername = URLDecoder.decode(chaptername, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}

		// History and bookmark are written on every chapter load, including reloads through
		// resetWebView.
		db.addHistory(this, itemid, itemname, chapterid, chaptername, progress);
		db.updateBookmark(this, itemid, itemname);
		getPrevNext();
	}

	@SuppressWarnings("deprecation")
	private void initView(String text) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.content_load);
		pb.setVisibility(View.INVISIBLE);
		TextView tv = (TextView) findViewById(R.id.content_loadtext);
		tv.setVisibility(View.INVISIBLE);

		scroll = (Scroll) findViewById(R.id.scroll);
		// A fresh WebView replaces the previous one, so ad views added as children of the old page
		// are gone and initADS's tag checks create new ones.
		scroll.removeAllViews();
		webView = new ScrollWebview(this);
		scroll.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Only responses longer than 100 characters are passed to wx.saveHtml.
		if (text.length() > 100) wx.saveHtml(filename, text);

		ImageView btback = (ImageView) findViewById(R.id.content_back);
		bt_page = (Button) findViewById(R.id.content_percent);

		bt_page.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moveToLeft();
			}
		});

		btback.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (timer != null) timer.cancel();
				finish();

			}
		});

		webView.getSettings().setJavaScriptEnabled(true);

		String first = wx.getSetting(this, "First");

		if (wx.isGB(this)) {
			chaptername = wx.f2j(chaptername);
		}

		// The header is the escaped chapter title followed by the AD0 table, 90 px high, which the
		// top ad view sits over.
		String newtext = "<style>A:link,A:visited{text-decoration:none;}</style><p align=center style='height:40px;margin-top:40px;'><b>"
				+ escape(chaptername) + "</b></p>";
		newtext += "<table border=0  id='AD0' width=100% height=90 ><tr><td></td></tr></table>";

		// first visit: add a "go up" link at the top as well
		if (first == null || first.isEmpty()) {
			newtext += "<br><a href=go://up>" + getResources().getString(R.string.goup) + "</a><br><br>";
			wx.saveSetting(this, "First", "1");
		}

		// gety sums offsetTop up the offsetParent chain to get an element's page-absolute y, or ''
		// if there is no such id. getadpos always reports 12 space-separated values for AD0 to
		// AD11, using -1 for missing tables, through window.js.returnValue.
		newtext += "<script>function gety(ele) {var obj=document.getElementById(ele);if(obj==undefined) return ''; var curtop = 0;if (obj.offsetParent){while (obj.offsetParent){curtop += obj.offsetTop;obj = obj.offsetParent;}}else if (obj.y) curtop += obj.y;return curtop;} function getadpos(){var str='';for(var i=0;i<=11;i++){var s=gety('AD'+i);if(s=='') s='-1'; str+=s+' '}; window.js.returnValue(str);} </script>";

		String textsize = wx.getSetting(this, "TextSize");
		if (textsize == null || textsize.isEmpty()) textsize = "24";
		// Example: the default size of 24 gives 24, 18 gives 0, and 32 gives 56.
		adPosAdjust = (Integer.parseInt(textsize) - 18) * 4;
		newtext += "<script>document.body.style.fontSize='" + textsize + "px';</script>";

		String[] texts = text.split("<br>");
		int size = 0, line = 0;
		adCount = 0;
		for (int i = 0; i < texts.length; i++) {
			// Blank lines are skipped entirely and do not count toward size or line.
			if (texts[i].trim().isEmpty()) continue;
			// Lines containing a long run of em dashes, hyphens or equals signs are replaced by a
			// single underscore rule.
			if (texts[i].indexOf("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014") >= 0) texts[i] = "______________";
			if (texts[i].indexOf("----------") >= 0) texts[i] = "______________";
			if (texts[i].indexOf("==========") >= 0) texts[i] = "______________";

			if (wx.isGB(this)) {
				newtext += wx.f2j(escape(texts[i].trim())) + "<br>";
			} else {
				newtext += escape(texts[i].trim()) + "<br>";
			}

			// size counts the characters of the raw line before escaping.
			size += texts[i].length();
			line++;

			// insert an ad placeholder after every 700 characters or 12 lines
			if (size > 700 || line > 12) {
				size = 0;
				line = 0;
				if (adCount < 10) {
					adCount++;
					newtext += "<table border=0  id='AD" + adCount + "' width=100% height=" + adheight
							+ " style=\"margin-top:10px\"><tr><td>&nbsp;</td></tr></table>";
				}
			}
		}

		if (wx.isGB(this)) {
			if (prev != null && !prev.isEmpty()) prev = wx.f2j(prev);
			if (next != null && !next.isEmpty()) next = wx.f2j(next);
		}

		newtext += "<br><a href=go://up>" + getResources().getString(R.string.goup) + "</a><br>";
		if (prev != null && !prev.isEmpty())
			newtext += "<br><a href='go://" + escape(previd) + "/" + escape(prev) + "'>" + getResources().getString(R.string.prev) + ":"
					+ escape(prev) + "</a>";
		newtext += "<table border=0  id='AD11' width=100% height=255 style=\"margin-top:5px\"><tr><td>&nbsp;</td></tr></table>";
		if (next != null && !next.isEmpty())
			newtext += "<a href='go://" + escape(nextid) + "/" + escape(next) + "'>" + getResources().getString(R.string.next) + ":"
					+ escape(next) + "</a><br>";
		else
			newtext += "<br>";

		newtext += "<br><br><br><br><br><br>";

		String textcolor = wx.getSetting(this, "TextColor");
		if (textcolor != null && !textcolor.isEmpty()) {
			newtext += "<script>document.body.style.color='#" + textcolor + "';</script>";
		}

		String bgcolor = wx.getSetting(this, "BgColor");
		if (bgcolor != null && !bgcolor.isEmpty()) {
			// Adding 0xff000000 makes the color opaque, e.g. "f4f4f4" gives 0xfff4f4f4.
			int bg = 0xff000000 + Integer.parseInt(bgcolor, 16);
			webView.setBackgroundColor(bg);
		}

		webView.loadData(newtext, "text/html; charset=utf-8", null);
		// Registers this activity as "js", so the page's window.js.returnValue reaches the
		// @JavascriptInterface method returnValue.
		webView.addJavascriptInterface(this, "js");

		// Returning true consumes long presses, so the WebView's own long-press handling does not
		// run.
		webView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});

		// Listener for the outer Scroll: percent is 100*y/range, clamped to 0..100, e.g. range
		// 2000 and y 500 show "25%"; 0 shows the option label. The ads are then repositioned for
		// offset y.
		scroll.setScrollViewListener(new Scroll.ScrollViewListener() {
			@Override
			public void onScrollChanged(Scroll scrollView, int x, int y, int oldx, int oldy) {
				int height = scrollView.getScrollRange();
				int percent = 0;
				if (height > 0) percent = 100 * y / height;

				if (percent < 0) percent = 0;
				if (percent > 100) percent = 100;

				Button tv = (Button) findViewById(R.id.content_percent);
				if (percent > 0)
					tv.setText(percent + "%");
				else
					tv.setText(R.string.option);
				resetADS(y);
			}
		});

		webView.setOnScrollChangedCallback(new ScrollWebview.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t) {
				// Content height in page pixels times density, minus the view height, gives the
				// scrollable range in view pixels. Example: content 3000, density 2, view 1600
				// gives 4400, so t 1100 shows 25%.
				int height = (int) (webView.getContentHeight() * density) - webView.getHeight();
				int percent = 0;
				if (height > 0) percent = 100 * t / height;
				if (percent < 0) percent = 0;
				if (percent > 100) percent = 100;

				Button tv = (Button) findViewById(R.id.content_percent);
				if (percent > 0)
					tv.setText(percent + "%");
				else
					tv.setText(R.string.option);
				resetADS(t);
			}
		});

		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = PRESS;
					break;
				case MotionEvent.ACTION_POINTER_DOWN: {
					// A second finger only starts a pinch when the two are more than 10 px apart,
					// which keeps oldDist from being a tiny divisor.
					oldDist = spacing(event);
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
				}
					break;
				case MotionEvent.ACTION_POINTER_UP: {
					mode = NONE;

				}
					break;
				case MotionEvent.ACTION_MOVE: {
					if (mode == PRESS) mode = DRAG;
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							float scale = (newDist / oldDist);
							matrix.set(savedMatrix);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
						// Saves the WebView scale as a percentage on every zoom move (1.5 becomes
						// "150"), then asks the page for fresh placeholder offsets, since zoom
						// shifts them.
						int zoom = (int) (webView.getScale() * 100);
						wx.saveSetting(view.getContext(), "Zoom", zoom + "");
						resetAdPos();
					}
				}
					break;
				case MotionEvent.ACTION_UP:
					// With density 2, a right swipe needs more than 240 px horizontally and a left
					// swipe more than 120 px, both with less than 120 px vertical travel; a
					// movement under 8 px counts as a tap.
					if (mode == DRAG || mode == PRESS) {
						stop.set(event.getX(), event.getY());

						if (stop.x - start.x > 120 * density && Math.abs(stop.y - start.y) < 60 * density)
							moveToRight();
						else if (start.x - stop.x > 60 * density && Math.abs(stop.y - start.y) < 60 * density)
							moveToLeft();
						else {
							if (distance(start, stop) < 4 * density) press();
						}
					}
					break;
				}

				// Returning false leaves the event to the WebView, so its own scrolling and
				// zooming still happen.
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url1) {
				boolean ret = false;
				if (url1.startsWith("go://")) {

					ret = true;
					if (url1.startsWith("go://up")) {
						if (timer != null) timer.cancel();
						finish();
					} else if (url1.startsWith("go://menu")) {
						moveToLeft();
					} else {
						String go = url1.substring(5);
						chapterid = go.split("/")[0];
						chaptername = go.split("/")[1];
						resetWebView();
					}
				}
				return ret;

			}
		});

		// The setting holds three integers, e.g. "1 20 60" gives 1 px per tick every 20 ms with
		// the seek bar at 60; a nonzero step restarts the timer.
		String as = wx.getSetting(this, "AutoScroll");
		if (as != null && !as.isEmpty()) {
			autoScroll = Integer.parseInt(as.split(" ")[0]);
			timerdelay = Integer.parseInt(as.split(" ")[1]);
			sbPos = Integer.parseInt(as.split(" ")[2]);
			if (autoScroll > 0) SetAutoScroll(true);
		}

		// These run after the page is requested; initADS needs the new webView because it adds ad
		// views as its children.
		initADS();
		initMenu();
		initTracker();
	}

	// text from the server is shown as text: no markup or script of its own runs in the page
	private static String escape(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	/**
	 * Sends one app-view hit per page build, with the screen named "itemname-chaptername".
	 */
	public void initTracker() {
		ApplicationMain application = (ApplicationMain) getApplication();
		Tracker t = application.getTracker(TrackerName.APP_TRACKER);

		t.setScreenName(itemname + "-" + chaptername);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public void resetADS() {
		resetADS(0);
	}

	/**
	 * Moves ad1 to the first in-text placeholder near the viewport and pins ad11 to AD11; t is the
	 * scroll offset in view pixels.
	 */
	public void resetADS(int t) {

		// p and h are converted to page pixels to match the offsets that getadpos reports.
		int p = (int) (t / density);
		int h = (int) (webView.getHeight() / density);
		// The JavaScript request answers later through returnValue, so this call uses whatever
		// adPos the page last reported.
		resetAdPos();

		if (adPos == null || adPos.isEmpty()) return;

		String pos[] = adPos.split(" ");
		// Starting at 1 skips AD0, whose ad view keeps its fixed y. The first placeholder within
		// 100 page px above or below the viewport wins: with density 2, t 3000 and a view of 1600
		// gives p 1500 and h 800, so a table at 1800 falls in 1400..2400.
		for (int i = 1; i < pos.length; i++) {
			int y = Integer.parseInt(pos[i]);
			if (y >= 0 && y > p - 100 && y < p + h + 100) {

				adAtPos = i;

				// Indexes 1 to 10 move the single "ad1" view and index 11 moves "ad11", so ad1
				// jumps between placeholders as the reader scrolls.
				View adv = webView.findViewWithTag("ad" + (i > 10 ? "11" : 1));

				if (adv != null) {
					AbsoluteLayout.LayoutParams lp1 = (AbsoluteLayout.LayoutParams) adv.getLayoutParams();
					lp1.y = (int) (y * density);
					adv.setLayoutParams(lp1);
					adv.setVisibility(View.VISIBLE);
					adv.setLongClickable(true);
				}
				break;
			}
		}

		// ad11 follows AD11 on every call whatever the viewport; index 11 exists because getadpos
		// always reports 12 values.
		View ad11 = webView.findViewWithTag("ad11");
		if (ad11 != null) {
			AbsoluteLayout.LayoutParams lp11 = (AbsoluteLayout.LayoutParams) ad11.getLayoutParams();
			lp11.y = (int) (Integer.parseInt(pos[11]) * density);
			ad11.setLayoutParams(lp11);
			ad11.setVisibility(View.VISIBLE);
			ad11.setLongClickable(true);
		}
	}

	/**
	 * Adds up to three ad views as WebView children: ad1 for the in-text placeholders, ad11 for
	 * the closing rectangle, and ad0 at the top. If wx.checkNetwork(this) is false, nothing is
	 * added.
	 */
	public void initADS() {
		if (!wx.checkNetwork(this)) return;

		String ads = wx.getSetting(this, "ADS");
		String ad = wx.getAD(ads, "");
		adfirst = wx.getAD(ads, "adfirst");
		fenrimex = wx.getAD(ads, "fenrimex");

		// An empty adfirst defaults to "fenrimex"; the fenrimex key falls back to "8comic" when
		// wx.is8BookApp holds.
		if (adfirst.isEmpty()) adfirst = "fenrimex";
		if (fenrimex.isEmpty() && wx.is8BookApp(this)) fenrimex = "8comic";

		// Each slot is created only when no child has its tag, so repeated calls never duplicate
		// it. A slot uses a FenriMexWebView when adfirst is "fenrimex" and the key is non-empty,
		// otherwise a Google AdView when the ad unit is non-empty, otherwise nothing.
		if (null == webView.findViewWithTag("ad1")) {
			// FenriMex first
			if (adfirst.equals("fenrimex") && !fenrimex.isEmpty()) {

				XmlPullParser parser = getResources().getXml(R.layout.layout_fenrimex);
				AttributeSet attributes = Xml.asAttributeSet(parser);
				FenriMexWebView sm = new FenriMexWebView(this, attributes);

				sm.setTag("ad1");
				adx = 0;
				// A negative y keeps the view above the content until resetADS moves it onto a
				// placeholder.
				int y = (int) (-500 * density);
				AbsoluteLayout.LayoutParams lp11 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				webView.addView(sm, lp11);
				Fenrimex.getInstance().init(fenrimex);

				sm.run(FenriMexWebView.MODEL.M320x50);
			}
			// AdMob otherwise
			else if (!ad.isEmpty()) {
				AdView adView1 = new AdView(this);
				adView1.setAdUnitId(ad);
				adView1.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);
				adView1.setAdSize(AdSize.LARGE_BANNER);
				adView1.setTag("ad1");

				// Centers the banner: with screen 1080, density 3 and width 320, the result is 540
				// - 480 = 60.
				adx = (screenWidth / 2) - ((int) (density * AdSize.LARGE_BANNER.getWidth()) / 2);
				int y = (int) (-200 * density);
				AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				adView1.setLayoutParams(lp1);

				AdRequest ar1 = new AdRequest.Builder().build();
				adView1.loadAd(ar1);
				webView.addView(adView1);
			}

		}

		if (null == webView.findViewWithTag("ad11")) {

			// FenriMex first
			if (adfirst.equals("fenrimex") && !fenrimex.isEmpty()) {
				XmlPullParser parser = getResources().getXml(R.layout.layout_fenrimex);
				AttributeSet attributes = Xml.asAttributeSet(parser);
				FenriMexWebView sm = new FenriMexWebView(this, attributes);

				sm.setTag("ad11");
				adx = 0;
				int y = (int) (-500 * density);
				AbsoluteLayout.LayoutParams lp11 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				webView.addView(sm, lp11);
				Fenrimex.getInstance().init(fenrimex);

				sm.run(FenriMexWebView.MODEL.M300x250);
			}
			// AdMob otherwise
			else if (!ad.isEmpty()) {
				AdView adView11 = new AdView(this);
				adView11.setAdUnitId(ad);
				adView11.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);
				adView11.setAdSize(AdSize.MEDIUM_RECTANGLE);
				adView11.setTag("ad11");
				adx = (screenWidth / 2) - ((int) (density * AdSize.MEDIUM_RECTANGLE.getWidth()) / 2);
				int y = (int) (-500 * density);
				AbsoluteLayout.LayoutParams lp11 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				adView11.setLayoutParams(lp11);
				AdRequest ar1 = new AdRequest.Builder().build();
				adView11.loadAd(ar1);
				webView.addView(adView11);
			}

		}

		// ad0 sits at a fixed 120 dp over the AD0 table; resetADS never moves it.
		if (null == webView.findViewWithTag("ad0")) {

			// FenriMex first
			if (adfirst.equals("fenrimex") && !fenrimex.isEmpty()) {
				XmlPullParser parser = getResources().getXml(R.layout.layout_fenrimex);
				AttributeSet attributes = Xml.asAttributeSet(parser);
				FenriMexWebView sm = new FenriMexWebView(this, attributes);

				sm.setTag("ad0");
				adx = 0;
				int y = (int) (120 * density);
				AbsoluteLayout.LayoutParams lp0 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				sm.setLayoutParams(lp0);
				webView.addView(sm, lp0);
				Fenrimex.getInstance().init(fenrimex);

				sm.run(FenriMexWebView.MODEL.M320x50);
			}
			// AdMob otherwise
			else if (!ad.isEmpty()) {

				AdView adView0 = new AdView(this);
				adView0.setAdUnitId(ad);
				adView0.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);
				adView0.setAdSize(AdSize.BANNER);
				adView0.setTag("ad0");

				adx = (screenWidth / 2) - ((int) (density * AdSize.LARGE_BANNER.getWidth()) / 2);
				int y = (int) (120 * density);
				AbsoluteLayout.LayoutParams lp0 = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, adx, y);
				adView0.setLayoutParams(lp0);
				AdRequest ar0 = new AdRequest.Builder().build();
				adView0.loadAd(ar0);
				webView.addView(adView0);
			}
		}

		// Requests placeholder offsets so that adPos is filled before the first scroll-driven
		// resetADS.
		resetAdPos();
	}

	/**
	 * Removes the ad children and the WebView, then reloads with the current chapterid and
	 * chaptername; initView later builds a fresh WebView.
	 */
	public void resetWebView() {
		webView.removeAllViews();
		scroll.removeAllViews();
		loadNew();
	}

	// ask the page for the ad placeholder positions; the result arrives in returnValue
	public void resetAdPos() {
		webView.loadUrl("javascript:getadpos()");
	}

	@JavascriptInterface
	public void returnValue(String str) {
		adPos = str;
	}

	/**
	 * Sets nextid/next and previd/prev from the book's chapter list file, where each entry is "id
	 * name" separated by <br>.
	 */
	public void getPrevNext() {
		String html = "";

		// This local filename hides the field. The path is cache/text/itemid.html, and a file at
		// the same path under external storage is preferred when storage is mounted and the file
		// exists.
		String filename = this.getCacheDir() + "/text/" + itemid + ".html";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdf = new File(Environment.getExternalStorageDirectory(), filename);
			if (sdf.exists()) filename = sdf.toString();
		}

		File file = new File(filename);
		if (file.exists()) html = wx.getfile(filename);

		// read chapter list
		if (html.indexOf("<!----###List###---->") >= 0) {
			// 50 is the length of the full marker string, so the list starts right after it.
			String clist = html.substring(html.indexOf("<!----###List###----><br><!----###Subtitle###---->") + 50);
			String[] chs = clist.trim().split("<br>");

			// find the current chapter
			for (int i = 0; i < chs.length; i++) {
				// find its id
				if (chs[i].startsWith(this.chapterid + " ")) { // space
					// find next id
					for (int j = i + 1; j < chs.length; j++) {
						// Example: entries "9 A", "10 B", "11 C", "12 D" with chapterid "11" give
						// next "12"/"D" and prev "10"/"B"; &nbsp; is stripped from names.
						if (chs[j].indexOf(" ") > 0) {
							nextid = chs[j].split(" ")[0];
							next = chs[j].substring(nextid.length()).replace("&nbsp;", "").trim();
							break;
						}
					}
					// find previous id
					for (int j = i - 1; j > 0; j--) {
						if (chs[j].indexOf(" ") > 0) {
							previd = chs[j].split(" ")[0];
							prev = chs[j].substring(previd.length()).replace("&nbsp;", "").trim();
							break;
						}
					}

					break;
				}
			}

			Log.i("book", prev + " " + next);
		}

	}

	// *************** scroll view **********************
	private void ScrollPage() {
		if (this.pageheight > 0) {
			int step = pageheight / 10;
			pageheight = pageheight - step;
			if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()) > step) {
				webView.scrollBy(0, step);
			}
		}
		if (pageheight == 0) {
			if (timer != null) {
				timer.cancel();
				timer = null;
				task = null;
			}
		}
	}

	/**
	 * Always cancels any running timer first, so turning the feature on restarts it with the
	 * current timerdelay.
	 */
	private void SetAutoScroll(boolean on) {
		if (timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
		if (on && timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			};
			// Starts after 200 ms and then posts message 2 every timerdelay ms, so the scrolling
			// itself runs on the main thread.
			timer.schedule(task, 200, timerdelay);
		}
	}

	/**
	 * Each tick moves the Scroll by autoScroll px until the end of its range, then stops; at 1 px
	 * every 20 ms that is about 50 px per second.
	 */
	private void AutoScroll() {
		if (autoScroll > 0) {
			if (scroll.getScrollY() < scroll.getScrollRange()) {
				scroll.scrollBy(0, autoScroll);

			} else {
				SetAutoScroll(false);
			}
		}
	}

	// *************** scroll view **********************

	private void moveToRight() {
		// A right swipe closes the reader.
		Log.i("book", "move right");
		finish();
	}

	private void moveToLeft() {
		Log.i("book", "move left");
		LinearLayout ll = (LinearLayout) findViewById(R.id.content_menu);
		ll.setVisibility(View.VISIBLE);
	}

	// click
	private void press() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.content_menu);
		Log.i("book", " press " + ll.getTop() + " " + ll.getBottom() + " " + stop.y);

		if (ll.getVisibility() == View.VISIBLE) {
			if (stop.y < ll.getTop() || stop.y > ll.getBottom()) {
				ll.setVisibility(View.INVISIBLE);
			}
		}

		else if (autoScroll > 0) {
			if (timer == null)
				SetAutoScroll(true);
			else
				SetAutoScroll(false);
		} else
			Log.i("book", "press " + webView.getScrollY() + " " + webView.getContentHeight() * density);
	}

	// *************** zoom image functions ****************
	private float distance(PointF s1, PointF s2) {
		float x = s1.x - s2.x;
		float y = s1.y - s2.y;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Uses pointers 0 and 1, so it is only called while two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the two fingers into point, which is used as the pinch pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2f, y / 2f);
	}

	// *************** zoom image functions ****************

	public void initMenu() {
		// The swatch tags hold the same hex format that initView reads back from TextColor and
		// BgColor.
		String[] textcolor = { "222222", "996600", "006600", "003399", "cc0066", "336666", "666666", "FFFFFF" };
		String[] bgcolor = { "f4f4f4", "ffffcc", "eeffcc", "e0f0ff", "fff0ff", "cccccc", "888888", "000000" };

		LinearLayout lfg = (LinearLayout) findViewById(R.id.content_fg);
		// Swatches are built only when the row is empty, because initView calls initMenu on every
		// chapter load.
		if (lfg.getChildCount() == 0) {

			TextView tv = new TextView(this);
			tv.setText(R.string.content_fg);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();

			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			tv.setMaxWidth((int) (50 * density));
			tvlp.weight = 1;
			lfg.addView(tv, tvlp);

			for (int i = 0; i < textcolor.length; i++) {
				Button bt = new Button(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				lp.weight = 1;
				lp.setMargins(2, 2, 2, 2);

				bt.setBackgroundColor(0xff000000 + Integer.parseInt(textcolor[i], 16));
				bt.setTag(textcolor[i]);
				lfg.addView(bt, lp);
				bt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View bt) {
						String color = (String) bt.getTag();
						// The color is applied to the live page through script and saved for the
						// next build.
						webView.loadUrl("javascript:document.body.style.color='#" + color + "';");
						wx.saveSetting(bt.getContext(), "TextColor", color);
					}
				});
			}
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.content_bg);
		if (ll.getChildCount() == 0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.content_bg);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();
			tv.setMaxWidth((int) (50 * density));

			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			tvlp.weight = 1;
			ll.addView(tv, tvlp);

			for (int i = 0; i < bgcolor.length; i++) {
				Button bt = new Button(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				lp.weight = 1;
				lp.setMargins(2, 2, 2, 2);

				bt.setBackgroundColor(0xff000000 + Integer.parseInt(bgcolor[i], 16));
				bt.setTag(bgcolor[i]);

				ll.addView(bt, lp);

				bt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View bt) {
						String color = (String) bt.getTag();
						int bg = 0xff000000 + Integer.parseInt(color, 16);
						webView.setBackgroundColor(bg);
						wx.saveSetting(bt.getContext(), "BgColor", color);
					}
				});
			}
		}

		SeekBar sb = (SeekBar) findViewById(R.id.content_seekbar);

		if (sbPos > 0) {
			sb.setProgress(sbPos);
		}

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress snaps up to a bucket, e.g. a drag to 35 becomes 40 with a 30 ms delay;
				// 0 turns auto-scroll off. The saved sbPos is the progress passed to this call.
				if (progress > 0 && progress <= 20) {
					seekBar.setProgress(20);
					autoScroll = 1;
					timerdelay = 50;
				} else if (progress > 20 && progress <= 40) {
					seekBar.setProgress(40);
					autoScroll = 1;
					timerdelay = 30;
				} else if (progress > 40 && progress <= 60) {
					seekBar.setProgress(60);
					autoScroll = 1;
					timerdelay = 20;
				} else if (progress > 60 && progress <= 80) {
					seekBar.setProgress(80);
					autoScroll = 1;
					timerdelay = 10;
				} else if (progress > 80 && progress <= 90) {
					seekBar.setProgress(90);
					autoScroll = 1;
					timerdelay = 5;
				} else if (progress > 90 && progress <= 100) {
					seekBar.setProgress(100);
					autoScroll = 1;
					timerdelay = 1;
				} else {
					autoScroll = 0;
					timerdelay = 1000;
				}
				sbPos = progress;

				SetAutoScroll(progress > 0 ? true : false);
				wx.saveSetting(seekBar.getContext(), "AutoScroll", autoScroll + " " + timerdelay + " " + sbPos);
			}
		});

		// The size buttons (32, 24, 18) apply the size through script, but resetWebView then
		// rebuilds the page so the saved TextSize and the placeholder layout take effect.
		Button bt1 = (Button) findViewById(R.id.content_big);
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				int ts = 32;
				webView.loadUrl("javascript:document.body.style.fontSize='" + ts + "';");
				wx.saveSetting(arg0.getContext(), "TextSize", ts + "");
				resetAdPos();
				resetWebView();
			}
		});

		Button bt2 = (Button) findViewById(R.id.content_mid);
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				int ts = 24;
				webView.loadUrl("javascript:document.body.style.fontSize='" + ts + "';");
				wx.saveSetting(arg0.getContext(), "TextSize", ts + "");
				resetAdPos();
				resetWebView();
			}
		});

		Button bt3 = (Button) findViewById(R.id.content_small);
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				int ts = 18;
				webView.loadUrl("javascript:document.body.style.fontSize='" + ts + "';");
				wx.saveSetting(arg0.getContext(), "TextSize", ts + "");
				resetAdPos();
				resetWebView();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item cancels the timer before finishing.
		if (item.getItemId() == android.R.id.home) {
			if (timer != null) timer.cancel();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
