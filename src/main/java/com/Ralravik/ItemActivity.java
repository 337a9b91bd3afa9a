/*
 * Shows one book's detail page and chapter list, and downloads its chapters for offline reading.
 * onCreate loads the book page on a worker thread through getHtml. The handler then runs initView,
 * which fills the header and calls initChapter to build collapsible chapter groups; expandChapter
 * splits each group across two lists, and LoaderAdapter renders the rows. Action-bar buttons
 * toggle a bookmark and start, pause or delete a download. A download runs startDownload on its
 * own thread, while a Timer posts message 12 each second so updateDownload can show progress on
 * the main thread; the two threads share downloadTotal, downloadCount, downloadPause and
 * downloading.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.view.FenriMexWebView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Refresh.RefreshListener so that pulling the Refresh view calls onRefresh, which
 * refetches the page from the network and skips the cache.
 */
@SuppressLint("NewApi")
public class ItemActivity extends ActionBarActivity implements Refresh.RefreshListener {
	/**
	 * ads holds the trimmed ADS setting; ad holds what wx.getAD returns for an empty key and is
	 * used only as the AdMob unit id.
	 */
	String ads = "";
	String ad = "";
	/**
	 * Base of every page, chapter and cover URL built here; /text/, /texts/ or the cover path from
	 * the page is appended to it.
	 */
	final String appUrl = "http://app.novels.example:88";
	/**
	 * itemid comes from the intent and keys every cache path and db call; initView replaces
	 * itemname with the name parsed from the page, cut to 12 characters, and builds itemtitle from
	 * it plus fields 4 and 5.
	 */
	String itemid, itemname, itemupdate, itemtitle;
	/**
	 * catid is field 0 of the page's info block and forms part of every chapter path; select holds
	 * the tag ("ch" plus a chapter id) of the highlighted row; history is searched for ",id," to
	 * grey chapters already read.
	 */
	String catid, html, select, history, unreadch;
	/**
	 * When goch is false, the next continue-button click only highlights and scrolls instead of
	 * opening the chapter; the click sets it back to true.
	 */
	boolean goch = true;
	int lastvisit = 0;
	int latestch = 0;
	/**
	 * lastgroup is the 1-based group holding the last visited chapter, -1 until initChapter finds
	 * it, and a row click also sets it; chgroup counts the groups built, so after initChapter it
	 * is the number of the last group.
	 */
	int lastgroup = -1;
	int chgroup = 0;
	int screenWidth, screenHeight;
	/**
	 * Chapters per collapsible group; initChapter switches it to mingroup when a single volume has
	 * at most mingroup chapters.
	 */
	int group = 10;
	// shared with the download thread
	volatile int downloadTotal = 0;
	volatile int downloadCount = 0;
	/**
	 * The pause branch of addDownload sets this to 1; startDownload checks it after each chapter
	 * and stops.
	 */
	volatile int downloadPause = 0;
	/**
	 * True from the moment addDownload starts the thread until startDownload returns, so a second
	 * tap does not start a second thread.
	 */
	volatile boolean downloading = false;
	int mingroup = 50;
	/**
	 * The group whose button was tapped last; onResume refreshes that group's two lists so
	 * chapters opened in the meantime turn grey.
	 */
	int currentgroup = -1;
	/**
	 * Counts failed page parses in initView: the first failure retries from the network, the
	 * second closes the activity.
	 */
	int reloadtry = 0;
	int fan = 0;
	LinearLayout layout_loading;

	Refresh refreshView;

	float density;
	WindowManager wm;
	WindowManager.LayoutParams wmparams;
	private ImageView bttop;

	Scroll scrollView;

	/**
	 * Posts message 12 every second during a download; it is cancelled on pause, on completion,
	 * when a chapter is opened, on Home and on destroy.
	 */
	Timer timer = null;
	TimerTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);
		Intent it = getIntent();
		itemid = it.getStringExtra("itemid");
		itemname = it.getStringExtra("itemname");
		itemupdate = it.getStringExtra("itemupdate");

		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		density = this.getResources().getDisplayMetrics().density;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(null);
		actionBar.setLogo(null);

		layout_loading = (LinearLayout) findViewById(R.id.item_load);

		lastvisit = db.getLastVisitCh(ItemActivity.this, itemid);

		history = db.getHistorys(ItemActivity.this, itemid);
		refreshView = (Refresh) findViewById(R.id.item_refreshview);
		refreshView.setRefreshListener(this);

		// Keeps only the text after the first '>', and only when '>' is not the first character:
		// "a>123" becomes "123".
		if (itemid.indexOf(">") > 0) {
			itemid = itemid.substring(itemid.indexOf(">") + 1);
		}

		// The page load runs off the main thread because getHtml may read files and fetch from the
		// network; the result returns as message 1 and initView shows it.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getHtml(itemid, false);
				handler.sendMessage(msg);
			}
		}.start();

		// initActionBar must run before checkDownloading, because addDownload finds the download
		// button inside the custom action-bar view.
		initActionBar();
		initScroll();
		initAD();
		initTracker();

		// Resumes a download left in status 2 when no thread is running in this activity.
		checkDownloading();
	}

	@Override
	protected void onResume() {

		super.onResume();

		Log.v("book", "group:" + currentgroup);

		// Reloads history and the last visited chapter, since a chapter opened from this page may
		// have changed both.
		history = db.getHistorys(ItemActivity.this, itemid);
		lastvisit = db.getLastVisitCh(ItemActivity.this, itemid);

		// currentgroup starts at -1, so nothing is refreshed until a group button has been tapped;
		// notifyDataSetChanged reruns getView, which greys rows that are now in history.
		if (currentgroup > 0) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
			for (String tag : new String[] { "listview1", "listview2" }) {
				ListView lv = (ListView) ll.findViewWithTag(tag
						+ currentgroup);
				if (lv != null) {
					if (lv.getAdapter() != null) {
						((LoaderAdapter) (lv.getAdapter())).notifyDataSetChanged();
					}
				}
			}
		}

		// The continue button is shown and enabled again even if initButton hid it for lastvisit
		// 0, because reading a chapter may have set lastvisit since then.
		Button bt1 = (Button) findViewById(R.id.item_bt1);
		bt1.setTextColor(getResources().getColor(R.color.color_item_bt));
		bt1.setText(getResources().getString(R.string.item_bt1));
		bt1.setEnabled(true);
		bt1.setVisibility(View.VISIBLE);

		// A programmatic click with goch false only highlights the last visited row and scrolls to
		// it, without opening ContentActivity.
		goch = false;
		bt1.callOnClick();

		checkDownloading();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its task no longer posts progress messages once the activity is gone.
		if (timer != null)
			timer.cancel();
		if (wm != null)
			wm.removeView(bttop);
	}

	/**
	 * Returns the page for itemid: from cache when it is fresh enough, otherwise from
	 * appUrl/text/itemid.html when the network is up, otherwise the stale cached text or an empty
	 * string. With reload true the cache is not read at all.
	 */
	public String getHtml(String itemid, boolean reload) {
		String url = appUrl + "/text/"
				+ itemid + ".html";
		String filename = getCacheDir() + "/text/"
				+ itemid + ".html";
		String html = "";

		if (!reload) {
			// A copy under the external storage root, at the same cache-relative path, is
			// preferred when one exists.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdf = new File(Environment.getExternalStorageDirectory(),
						filename);
				if (sdf.exists()) {
					filename = sdf.toString();
				}
			}
			File file = new File(filename);
			// Assume a fetch is needed; only a cached file modified no earlier than the start of
			// the itemupdate day clears this. A missing or unparsable itemupdate leaves reload
			// true, so the cached text is replaced whenever the network is up.
			reload=true;
			if (file.exists()) {
				html = wx.getfile(filename);
				if (itemupdate != null && itemupdate.isEmpty() == false) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date itemdate = sdf.parse(itemupdate);
						if (file.lastModified() >= itemdate.getTime()) {
							reload = false;
						}
					} catch (ParseException e) {
					}
				}
			}
		}

		if (reload && wx.checkNetwork(ItemActivity.this)) {
			html = wx.geturl(url);
			// A response without the Info marker is still returned but is not written to the
			// cache.
			if (html.indexOf("<!----###Info###---->") >= 0)
				wx.saveHtml(filename, html);
		}

		return html;
	}

	@Override
	public void onRefresh(Refresh view) {
		// Works like the first load but always goes to the network; message 8 also ends the
		// pull-to-refresh animation.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 8;
				msg.obj = getHtml(itemid, true);
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void initTracker() {
		Tracker t = ((ApplicationMain) getApplication())
				.getTracker(ApplicationMain.TrackerName.APP_TRACKER);
		// itemname is still the value from the intent here, because initView runs only after
		// onCreate returns.
		t.setScreenName(itemname);
		t.send(new HitBuilders.AppViewBuilder().build()); // Send hit to
															// analytics

	}

	public void initAD() {
		ads = wx.getSetting(ItemActivity.this, "ADS").trim();
		ad = wx.getAD(ads, "");
		String adfirst = wx.getAD(ads, "adfirst");
		String fenrimex = wx.getAD(ads, "fenrimex");
		// This literal fallback applies only when nothing was configured and wx.is8BookApp returns
		// true.
		if (fenrimex.isEmpty() && wx.is8BookApp(ItemActivity.this))
			fenrimex = "8comic";

		// The Fenrimex banner is used when adfirst is empty and a Fenrimex value exists. The AdMob
		// banner is used only when adfirst is exactly "admob" and ad is not empty. Any other
		// combination shows no banner.
		if (adfirst.isEmpty() && !fenrimex.isEmpty()) {
			Fenrimex.getInstance().init(fenrimex);
			FenriMexWebView sad = (FenriMexWebView) findViewById(R.id.fenrimexView);
			sad.run(FenriMexWebView.MODEL.M320x50);
		} else {
			if (adfirst.equals("admob")) {
				if (!ad.isEmpty()) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.item_ad);
					AdView adview = new AdView(ItemActivity.this);
					adview.setAdUnitId(ad);
					adview.setAdSize(AdSize.BANNER);
					layout.addView(adview);
					AdRequest.Builder ab = new AdRequest.Builder();
					adview.loadAd(ab.build());
				}
			}
		}
	}

	/**
	 * The tags btbookmark and btdownload are how addBookmark, addDownload, delDownloadFile and
	 * updateDownload find these buttons again, so each tag must stay unique within the custom
	 * view.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		LinearLayout ll = new LinearLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);

		Button bt1 = new Button(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(1, 1, 1, 1);
		bt1.setLayoutParams(lp1);

		if (db.checkBookmark(this, itemid))
			bt1.setText(R.string.bookmarked);
		else
			bt1.setText(R.string.bookmark);
		bt1.setBackgroundResource(R.color.color_addbookmarkbg);
		bt1.setTextColor(Color.WHITE);
		bt1.setTag("btbookmark");
		ll.addView(bt1);
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A bookmark needs a name, and itemname may be null or empty until the page has
				// been parsed.
				if (itemname != null && itemname.isEmpty() == false) {
					addBookmark();
				}
			}
		});

		Button bt2 = new Button(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(1, 1, 1, 1);
		bt2.setLayoutParams(lp2);
		bt2.setTag("btdownload");

		// Code 1 shows the finished label, 2 the in-progress label and any other code the plain
		// label; addDownload branches on the same codes.
		int downloadstatus = db.checkDownload(this, itemid);

		if (downloadstatus == 1)
			bt2.setText(R.string.downloaded);
		else if (downloadstatus == 2)
			bt2.setText(R.string.downloading);
		else
			bt2.setText(R.string.download);
		bt2.setBackgroundResource(R.color.color_adddownloadbg);
		bt2.setTextColor(Color.WHITE);
		ll.addView(bt2);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addDownload();
			}
		});

		actionBar.setCustomView(ll,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
								| Gravity.RIGHT));
	}

	/**
	 * True when filename resolves inside base. The trailing separator stops a sibling such as
	 * "texts2" from matching "texts", and canonical paths resolve "..", so a path that climbs
	 * above base returns false. An IOException also gives false, and the caller then skips the
	 * file.
	 */
	private boolean isInside(String base, String filename) {
		try {
			String dir = new File(base).getCanonicalPath() + File.separator;
			return new File(filename).getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs on the main thread from the delete dialog. It reads only the page already cached in
	 * internal storage, walks the same volume and chapter layout as startDownload, and deletes
	 * each chapter file under texts/catid/itemid; initView must have set catid first.
	 */
	private void delDownloadFile() {
		ActionBar actionBar = getSupportActionBar();
		Button bt = (Button) actionBar.getCustomView().findViewWithTag(
				"btdownload");

		db.delDownload(this, itemid);
		// the page cached when it was shown: no network on the main thread
		String html = wx.getfile(getCacheDir() + "/text/" + itemid + ".html");
		String subhtml = "";

		String pat = "<!----###List###----><br><!----###Subtitle###---->";
		// Without the marker, subhtml stays empty and the loops find no chapters, so only the db
		// entry and the button label are reset.
		if (html.indexOf(pat) >= 0) {
			subhtml = html.substring(html.indexOf(pat) + pat.length()).trim();
		}

		String[] vols = subhtml.split("<!----###Subtitle###---->");
		for (int j = 0; j < vols.length; j++) {
			if (!vols[j].trim().isEmpty()) {
				String sub = vols[j].split("<br>")[0];
				String s = "";
				// 4 is the length of "<br>": the chapters start after the volume header and its
				// "<br>". A header with nothing after it yields a blank body, which is skipped.
				if ((vols[j].length() - sub.length()) > 4)
					s = vols[j].substring(sub.length() + 4);
				else
					s = " ";
				if (!s.trim().isEmpty()) {
					String[] chs = s.split("<br>");
					for (int i = 0; i < chs.length; i++) {
						String cid = chs[i].split(" ")[0];
						String filename = getCacheDir() + "/texts/"
								+ catid + "/" + itemid + "/" + cid + ".html";
						if (isInside(getCacheDir() + "/texts/", filename))
							wx.delFile(filename);
					}
				}
			}
		}

		bt.setText(R.string.download);

		Toast t = Toast.makeText(ItemActivity.this, R.string.downloaddel,
				Toast.LENGTH_SHORT);
		// Shows the toast at the top right, 50 dp below the top edge.
		t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, (int) (50 * density));
		t.show();

	}

	/**
	 * Toggles the bookmark for itemid and sets the button label to the new state.
	 */
	private void addBookmark() {
		ActionBar actionBar = getSupportActionBar();
		Button bt = (Button) actionBar.getCustomView().findViewWithTag(
				"btbookmark");
		if (db.checkBookmark(this, itemid)) {
			db.delBookmark(this, itemid);
			bt.setText(R.string.bookmark);
			Toast t = Toast.makeText(ItemActivity.this, R.string.bookmarkdel,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, (int) (50 * density),
					(int) (50 * density));
			t.show();
		} else {
			db.addBookmark(this, itemid, itemname);
			bt.setText(R.string.bookmarked);
			Toast t = Toast.makeText(ItemActivity.this, R.string.bookmarkadd,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, (int) (50 * density),
					(int) (50 * density));
			t.show();
		}

	}

	private void checkDownloading() {
		// a download this page is running goes on: its thread writes status 2 after each chapter
		if (!downloading && db.checkDownload(this, itemid) == 2) {
			// Writing status 3 first sends addDownload past its pause branch, so it takes the
			// start path, subject to the same quota checks.
			db.saveDownload(this, itemid, -1, -1, 3);
			addDownload();
		}
	}

	/**
	 * Acts on the current status code: 1 asks whether to delete the downloaded files, 2 pauses,
	 * and any other code checks two limits before queuing and starting the download.
	 */
	private void addDownload() {
		ActionBar actionBar = getSupportActionBar();
		Button bt = (Button) actionBar.getCustomView().findViewWithTag(
				"btdownload");

		int downloadstatus = db.checkDownload(this, itemid);

		Log.i("book", "download status:" + downloadstatus);

		if (downloadstatus == 1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.deldwonloadtitle);
			alert.setMessage(R.string.deldownloadtext);

			alert.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							delDownloadFile();
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alert.create();
			alert.show();
		} else if (downloadstatus == 2) {
			bt.setText(R.string.pause);
			if (timer != null) {
				timer.cancel();
				timer = null;
				task = null;
			}
			// The running thread sees this flag after its current chapter and stops; status 3
			// marks the book as paused.
			downloadPause = 1;
			db.saveDownload(this, itemid, -1, -1, 3);

			Toast t = Toast.makeText(ItemActivity.this, R.string.paused,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, (int) (50 * density));
			t.show();

		} else if (db.getDownloaded(this, itemid) >= 5) {

			// Reached when db.getDownloaded returns 5 or more; the positive button opens
			// MyActivity with type "2" and closes this page.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.overquota);
			alert.setMessage(R.string.overdownloaded);

			alert.setPositiveButton(R.string.mydownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(ItemActivity.this,
									MyActivity.class);
							intent.putExtra("type", "2");
							startActivity(intent);
							finish();
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alert.create();
			alert.show();

		} else if (db.getDownloading(this, itemid) > 4) {

			// Reached when db.getDownloading returns more than 4; nothing is queued.
			Toast t = Toast.makeText(this, R.string.overdownloading,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, (int) (50 * density));
			t.show();

		} else {
			// The pause flag must be cleared before the thread starts; otherwise a thread started
			// after a pause would stop after its first chapter.
			downloadPause = 0;
			db.addDownload(ItemActivity.this, itemid, itemname);

			// a running download goes on: no second thread for the same book
			if (!downloading) {
				downloading = true;
				new Thread() {
					public void run() {
						startDownload();
					}
				}.start();
			}

			// Any earlier timer is replaced, so only one progress task posts message 12; it fires
			// first after 500 ms and then every second.
			if (timer != null) {
				timer.cancel();
				timer = null;
				task = null;
			}
			if (timer == null) {
				timer = new Timer();
				task = new TimerTask() {
					public void run() {
						handler.sendEmptyMessage(12);
					}
				};

				timer.schedule(task, 500, 1000);
			}

			Toast t = Toast.makeText(ItemActivity.this, R.string.queued,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, (int) (50 * density));
			t.show();
		}
	}

	/**
	 * Runs on its own thread and saves every chapter listed in the page as
	 * texts/catid/itemid/<id>.html, recording progress after each one. At the end it stores status
	 * 1 when every chapter was counted, or 3 when it stopped early. For example, the volume text
	 * "Vol A|x<br>101 One<br>102 Two" gives the header "Vol A|x" and the chapter ids 101 and 102.
	 */
	private void startDownload() {
		String html = getHtml(itemid, false);
		// a download resumed at start may run before initView has set catid
		if (catid == null && html.indexOf("<!----###Info###---->") > 0)
			catid = html.substring(html.indexOf("<!----###Info###---->")
					+ "<!----###Info###---->".length()).split("\\|")[0];
		String subhtml = "";
		String pat = "<!----###List###----><br><!----###Subtitle###---->";
		if (html.indexOf(pat) >= 0) {
			subhtml = html.substring(html.indexOf(pat) + pat.length()).trim();
		}
		// every volume's chapters: each one is a <br> followed by its numeric id
		downloadTotal = subhtml.split("<br>[0-9]", -1).length - 1;
		// downloadTotal counts "<br>" followed by a digit: "H<br>101 One<br>102 Two" splits into 3
		// pieces, so the total is 2. It matches the number of loop steps when every chapter entry
		// begins with a digit.
		downloadCount = 0;

		String[] vols = subhtml.split("<!----###Subtitle###---->");
		for (int j = 0; j < vols.length; j++) {
			if (!vols[j].trim().isEmpty()) {
				String sub = vols[j].split("<br>")[0];
				String vol = "";
				if ((vols[j].length() - sub.length()) > 4)
					vol = vols[j].substring(sub.length() + 4);
				else
					vol = " ";
				if (!vol.trim().isEmpty()) {
					String[] chs = vol.split("<br>");
					for (int i = 0; i < chs.length; i++) {
						String cid = chs[i].split(" ")[0];
						String url = appUrl + "/texts/" + catid
								+ "/" + itemid + "/" + cid + ".html";
						String filename = getCacheDir() + "/texts/"
								+ catid + "/" + itemid + "/" + cid + ".html";
						// A chapter whose path would leave the texts directory is not fetched but
						// is still counted, so progress can reach 100%.
						if (isInside(getCacheDir() + "/texts/", filename)) {
							String content = wx.gethtml(url, filename);
							// Content of 100 characters or fewer is not saved.
							if(content.length()>100)
							wx.saveHtml(filename, content);
						}
						downloadCount++;
						// A pause is noticed after the chapter is counted but before status 2 is
						// written; the break below then also leaves the volume loop.
						if (downloadPause == 1)
							break;
						db.saveDownload(this, itemid, downloadCount,
								downloadTotal, 2);
					}
					if (downloadPause == 1)
						break;
				}
			}
		}

		int status;
		// When no chapters are found, both counts are 0 and the book is marked with status 1.
		if (downloadCount >= downloadTotal)
			status = 1;
		else
			status = 3;
		db
				.saveDownload(this, itemid, downloadCount, downloadTotal, status);
		// Cleared last, after the final status is written, so checkDownloading or addDownload can
		// then start a new thread.
		downloading = false;
	}

	private void delDownload() {
		// Removes the whole texts/catid/itemid directory in one call, behind the same isInside
		// check.
		String filename = getCacheDir() + "/texts/"
				+ catid + "/" + itemid;
		if (isInside(getCacheDir() + "/texts/", filename))
			wx.delFile(filename);
	}

	private void delDownloads() {
		String html = getHtml(itemid, false);
		// 50 is the length of the List-plus-Subtitle marker, so subhtml starts at the first volume
		// header.
		String subhtml = html.substring(html
				.indexOf("<!----###List###----><br><!----###Subtitle###---->")
				+ 50).trim();

		String[] vols = subhtml.split("<!----###Subtitle###---->");
		for (int j = 0; j < vols.length; j++) {
			String sub = vols[j].split("<br>")[0];
			String[] chs = vols[j].substring(sub.length() + 4).split("<br>");
			for (int i = 0; i < chs.length; i++) {
				String cid = chs[i].split(" ")[0];
				String filename = getCacheDir() + "/texts/"
						+ catid + "/" + itemid + "/" + cid + ".html";
				if (isInside(getCacheDir() + "/texts/", filename))
					wx.delFile(filename);
			}
		}

	}

	/**
	 * Runs on the main thread for each message 12 and turns the shared counters into a percentage:
	 * 37 of 120 chapters shows 30%, because integer division drops the fraction. On completion it
	 * stops the timer and shows the finished label; while downloadTotal is still 0, the plain
	 * download label is shown.
	 */
	private void updateDownload() {
		ActionBar actionBar = getSupportActionBar();
		Button bt2 = (Button) actionBar.getCustomView().findViewWithTag(
				"btdownload");

		if (downloadTotal > 0) {
			int percent = downloadCount * 100 / downloadTotal;
			bt2.setText(percent + "%");
			if (downloadCount >= downloadTotal) {
				timer.cancel();
				timer = null;
				task = null;

				bt2.setText(R.string.downloaded);
			}
		} else
			bt2.setText(R.string.download);
	}

	private void Downloaded() {

	}

	/**
	 * Created on the main thread, so every message below is handled there; worker threads and the
	 * timer post here instead of touching views. Codes 1 and 8 show a loaded page, and 8 also ends
	 * the refresh; 2 rebuilds only the chapter list; 11 calls Downloaded; 12 updates download
	 * progress.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				initView((String) msg.obj);

			}
			if (msg.what == 2) {
				initChapter((String) msg.obj);
			}

			if (msg.what == 8) {
				initView((String) msg.obj);
				refreshView.finishRefresh();
			}

			if (msg.what == 11) {
				Downloaded();
			}

			if (msg.what == 12) {
				updateDownload();
			}
		}
	};

	/**
	 * Used by initView's single retry; the fetched page returns as message 1.
	 */
	private void reloadHtml() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getHtml(itemid, true);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Fills the header from the '|'-separated fields between the Info and List markers, then
	 * builds the chapter list. The fields are 0 catid, 1 cover file name, 2 category, 3 name, 4
	 * and 5 for the title, 6 cover path, 7 author, 8 last update and 9 description; missing
	 * trailing fields leave blanks.
	 */
	public void initView(String html) {
		String subhtml = "";

		// Both markers must sit past position 0. Otherwise, with the network up, the first failure
		// reloads and returns and the second closes the page; without the network the method goes
		// on with an empty info block.
		if (html.indexOf("<!----###Info###---->") > 0
				&& html.indexOf("<!----###List###---->") > 0)
			subhtml = html.substring(html.indexOf("<!----###Info###---->")
					+ "<!----###Info###---->".length(),
					html.indexOf("<!----###List###---->"));
		else {
			if (wx.checkNetwork(ItemActivity.this)) {
				reloadtry++;
				if (reloadtry < 2) {
					reloadHtml();
					return;
				} else
					finish();
			}

		}

		String[] strs = subhtml.split("\\|");
		TextView name = (TextView) findViewById(R.id.item_name);

		if (strs.length > 3)
			itemname = wx.u2c(strs[3]);

		// Names longer than 12 characters are cut before they are stored in history and the
		// bookmark.
		if (itemname.length() > 12)
			itemname = itemname.substring(0, 12);

		db.addHistory(ItemActivity.this, itemid, itemname, "0", " ", 0);

		db.updateBookmark(this, itemid, itemname);

		if (strs.length > 5)
			itemtitle = itemname + "[" + strs[4] + "篇" + strs[5] + "]";

		catid = strs[0];
		name.setText(itemname);

		String category = "";
		String author = "";
		String info = "";

		if (strs.length > 2)
			category = strs[2];

		if (strs.length > 7)
			author = wx.u2c(strs[7]);

		if (strs.length > 9)
			info = wx.htmldecode(wx.u2c(strs[9]));

		// f2j runs only after the name was stored, so history and the bookmark keep the
		// unconverted name.
		if (wx.isGB(this)) {
			itemname = wx.f2j(itemname);
			itemtitle = wx.f2j(itemtitle);
			author = wx.f2j(author);
			info = wx.f2j(info);
			category = wx.f2j(category);
		}

		if (author.length() > 10)
			author = author.substring(0, 10);

		((TextView) findViewById(R.id.item_name)).setText(itemtitle);

		((TextView) findViewById(R.id.item_lastupdate))
				.setText(strs.length > 8 ? strs[8] : "");

		((TextView) findViewById(R.id.item_category)).setText(category);

		((TextView) findViewById(R.id.item_author)).setText(author);

		((TextView) findViewById(R.id.item_info)).setText(info);

		String s1 = "";
		if (strs.length > 6) {
			s1 = strs[6];
		}

		if (s1.isEmpty() == false) {

			// The cover is cached as "<field 1>.jpe" under pics/, on external storage when it is
			// mounted; the callback sets the image only when a drawable arrived.
			String url = appUrl + s1;
			String picDir = getCacheDir() + "/pics/";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				picDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + picDir;
			}
			String path = picDir + strs[1] + ".jpe";

			final ImageView iv = (ImageView) findViewById(R.id.item_img);

			if (isInside(picDir, path)) {
				ImgLoader imgLoader = new ImgLoader();
				imgLoader.loadDrawable(url, path, -1,
						new ImgLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl, String imagePath) {
								if (iv != null && imageDrawable != null)
									iv.setImageDrawable(imageDrawable);
							}
						});
			}
		}

		// initChapter receives the whole page, not only the info block.
		initChapter(html);
	}

	public void initScroll() {
		scrollView = (Scroll) findViewById(R.id.item_scrollview);

		bttop = (ImageView) findViewById(R.id.item_top);

		bttop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				scrollView.fullScroll(View.FOCUS_UP);
			}
		});

		scrollView.setScrollViewListener(new Scroll.ScrollViewListener() {
			@Override
			public void onScrollChanged(Scroll scrollView, int x, int y,
					int oldx, int oldy) {
				if (bttop != null) {
					// The back-to-top button appears once the page is scrolled past half the
					// screen height: on a 1920 px screen, beyond 960 px.
					if (y > screenHeight / 2) {
						bttop.setVisibility(View.VISIBLE);
					} else
						bttop.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Scrolls so that v sits near the bottom of the screen. For a row at window y 3000 with height
	 * 150, a 1920 px screen and density 3: y = 3000 - 1920 + 150 + 150 = 1380. Only the 50 dp term
	 * is scaled by density.
	 */
	public void scrollToView(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		int y = (int) (location[1] - screenHeight + v.getHeight() + 50
				* density);
		scrollView.scrollTo(0, y);
	}

	/**
	 * Wires the continue and latest buttons once the chapter list exists; the continue button
	 * stays hidden while lastvisit is 0.
	 */
	public void initButton() {
		goch = true;
		Button bt1 = (Button) findViewById(R.id.item_bt1);
		Button bt2 = (Button) findViewById(R.id.item_bt2);

		bt1.setVisibility(View.VISIBLE);
		bt2.setVisibility(View.VISIBLE);

		if (lastvisit == 0) {
			bt1.setTextColor(Color.GRAY);
			bt1.setEnabled(false);
			bt1.setVisibility(View.INVISIBLE);
		}

		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Log.i("book", "lastgroup:" + lastgroup + " lastvisit:"
						+ lastvisit);

				// s keeps the previous highlight so it can be cleared; select is updated even when
				// lastgroup is still unknown and the click returns early.
				final String s = select;
				select = "ch" + lastvisit;
				if (lastgroup <= 0)
					return;
				LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
				final ListView lv1 = (ListView) ll.findViewWithTag("listview1"
						+ lastgroup);
				final ListView lv2 = (ListView) ll.findViewWithTag("listview2"
						+ lastgroup);
				// A group with no adapter is collapsed, so clicking its button expands it and
				// creates the rows that findViewWithTag needs.
				if (lv1.getAdapter() == null) {
					Button bt = (Button) ll.findViewWithTag("bt" + lastgroup);
					if (bt != null)
						bt.callOnClick();
				}

				// Posted so the lookup runs after the expand has been handled on the main thread;
				// the sleep holds that thread for 200 ms.
				handler.post(new Runnable() {
					@Override
					public void run() {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}

						if (s != null) {
							TextView tv = (TextView) lv1.findViewWithTag(s);
							if (tv == null)
								tv = (TextView) lv2.findViewWithTag(s);
							if (tv != null)
								((LinearLayout) (tv.getParent()))
										.setBackgroundColor(Color.WHITE);
						}
						TextView tv = (TextView) lv1.findViewWithTag(select);
						if (tv == null)
							tv = (TextView) lv2.findViewWithTag(select);
						if (tv != null) {
							Log.i("book", "" + tv);
							((LinearLayout) (tv.getParent()))
									.setBackgroundResource(R.color.color_select);
							scrollToView(tv);
							// Opens the chapter, with golast "1", only when goch is true; goch
							// returns to true only once the row has been found.
							if (goch) {
								Intent i2 = new Intent(ItemActivity.this,
										ContentActivity.class);
								i2.putExtra("catid", catid);
								i2.putExtra("itemid", itemid);
								i2.putExtra("itemname", itemname);
								i2.putExtra("golast", "1");
								i2.putExtra("chapterid", "" + lastvisit);
								i2.putExtra("chaptername", tv.getText());
								startActivity(i2);
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
							}
							goch = true;
						}
					}

				});

			}
		});

		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				final String s = select;
				// latestch is the last chapter id of the last group that initChapter built, and
				// chgroup is that group's number.
				select = "ch" + latestch;
				if (chgroup > 0) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
					final ListView lv1 = (ListView) ll.findViewWithTag("listview1"
							+ chgroup);
					final ListView lv2 = (ListView) ll.findViewWithTag("listview2"
							+ chgroup);
					if (lv1.getAdapter() == null) {
						Button bt = (Button) ll.findViewWithTag("bt" + chgroup);
						if (bt != null)
							bt.callOnClick();
					}

					handler.post(new Runnable() {
						@Override
						public void run() {

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}

							if (s != null) {
								TextView tv = (TextView) lv1.findViewWithTag(s);
								if (tv == null)
									tv = (TextView) lv2.findViewWithTag(s);
								if (tv != null)
									((LinearLayout) (tv.getParent()))
											.setBackgroundColor(Color.WHITE);
							}
							TextView tv = (TextView) lv1.findViewWithTag(select);
							if (tv == null)
								tv = (TextView) lv2.findViewWithTag(select);
							if (tv != null) {
								((LinearLayout) (tv.getParent()))
										.setBackgroundResource(R.color.color_select);
							}
						}

					});
				}

				// Scrolls the page to the bottom whether or not any group exists.
				handler.post(new Runnable() {
					@Override
					public void run() {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						scrollView.fullScroll(View.FOCUS_DOWN);

					}
				});
			}
		});
	}

	/**
	 * Shortens a chapter title to at most 8 characters. It drops the leading two-character prefix
	 * in the code and the book name, then drops the last space-separated word when the first space
	 * lies past index 5 and more than 5 characters precede the last space. With itemname "Sky",
	 * "Sky Chapter one long" becomes "Chapter one" and then "Chapter ".
	 */
	public String getShortTitle(String t) {
		String s = t.trim();
		if (s.indexOf("正文") == 0)
			s = s.substring(2).trim();
		if (s.indexOf(itemname) == 0)
			s = s.substring(itemname.length()).trim();
		if (s.indexOf(" ") > 5 && s.substring(0, s.lastIndexOf(" ")).length() > 5)
			s = s.substring(0, s.lastIndexOf(" ")).trim();
		if (s.length() > 8)
			return s.substring(0, 8);
		else
			return s;
	}

	/**
	 * Rebuilds the chapter area from the page. Each volume between Subtitle markers gets a grey
	 * header when there is more than one volume, and its chapters are cut into groups of size
	 * group, each with a button and hidden lists.
	 */
	public void initChapter(String html) {
		if (html.indexOf("<!----###List###---->") >= 0) {
			// 50 is the length of the List-plus-Subtitle marker, so subhtml starts at the first
			// volume header.
			String subhtml = html.substring(html
					.indexOf("<!----###List###----><br><!----###Subtitle###---->")
					+ 50).trim();

			String[] vols = subhtml.split("<!----###Subtitle###---->");

			chgroup = 0;
			boolean showall = false;
			LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
			ll.removeAllViews();
			for (int j = 0; j < vols.length; j++) {
				String sub = vols[j].split("<br>")[0];
				String vol = "";
				// The same header and body split as in startDownload; a volume with only a header
				// gets a blank body and adds no groups.
				if ((vols[j].length() - sub.length()) > 4)
					vol = vols[j].substring(sub.length() + 4);
				else
					vol = " ";

				// Only the part of the header before '|' is shown.
				String subtitle = sub.split("\\|")[0];
				if (wx.isGB(this)) {
					subtitle = wx.f2j(subtitle);
				}
				subtitle = wx.htmldecode(subtitle);

				if (subtitle.indexOf("&#") > 0)
					subtitle = wx.u2c(subtitle);

				if (vols.length > 1) {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundResource(R.drawable.chnormal);
					tv.setTextColor(Color.GRAY);
					tv.setText(subtitle);

					ll.addView(
							tv,
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									(int) (40 * density)));
				}

				if (!vol.trim().isEmpty()) {

					String[] chs = vol.split("<br>");

					// For one volume of at most mingroup chapters, group becomes mingroup so the
					// loop below makes a single group, which is added expanded without a button
					// and ends the loop with break.
					if (vols.length <= 1 && chs.length <= mingroup) {
						group = mingroup;
						showall = true;
					}

					// The number of groups is chapters divided by group, rounded up: 23 chapters
					// with group 10 gives 22 / 10 + 1 = 3 groups, covering entries 0-9, 10-19 and
					// 20-22.
					for (int i = 0; i < (chs.length - 1) / group + 1; i++) {

						chgroup++;
						final int start = i * group;
						final int stop;
						if ((i + 1) * group > chs.length)
							stop = chs.length - 1;
						else
							stop = (i + 1) * group - 1;

						// Each group overwrites latestch with its last id, so after the loops it
						// holds the last chapter's id; a non-numeric id leaves the previous value.
						try {
							latestch = Integer.parseInt(chs[stop].split(" ")[0]);
						} catch (Exception e) {
						}

						// Only the first group with an entry that starts with lastvisit and a
						// space is recorded; once lastgroup is set, the search stops for the
						// remaining groups.
						for (int k = start; lastgroup < 0 && k <= stop; k++) {
							if (chs[k].startsWith(lastvisit + " ")) {
								lastgroup = chgroup;
								break;
							}
						}

						String gtitle = "";

						// The button title is the first chapter's text after its id, or the whole
						// entry when no space appears after position 0.
						if (chs[start].indexOf(" ") > 0)
							gtitle = chs[start].substring(
									chs[start].indexOf(" ")).trim();
						else
							gtitle = chs[start];

						if (gtitle.indexOf("&#") > 0)
							gtitle = wx.u2c(gtitle);

						gtitle = wx.htmldecode(gtitle);

						if (wx.isGB(this)) {
							gtitle = wx.f2j(gtitle);
						}

						Button bt = new Button(this);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								(int) (50 * density));
						lp.setMargins(0, 2, 0, 2);
						bt.setMaxLines(1);
						bt.setTextColor(getResources().getColor(
								R.color.color_chtitle));
						bt.setBackgroundResource(R.drawable.chgroup);
						bt.setGravity(Gravity.CENTER_VERTICAL);
						bt.setText(gtitle);
						bt.setLayoutParams(lp);
						// The "bt" tag ends in the group number, which the click handler reads
						// back to find that group's lists.
						bt.setTag("bt" + chgroup);

						// Each listener captures its own volume text and range, because vol, start
						// and stop differ from group to group.
						final String s1 = vol;
						bt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View bt) {
								bt.clearFocus();
								View v = (View) bt.getParent();
								String tag = (String) bt.getTag();
								String t = tag.substring(2);
								currentgroup = Integer.parseInt(t);

								ListView lv = (ListView) v
										.findViewWithTag("listview"
												+ t);
								ListView lv1 = (ListView) v
										.findViewWithTag("listview1"
												+ t);
								ListView lv2 = (ListView) v
										.findViewWithTag("listview2"
												+ t);

								if (lv != null) {

									// Tapping an expanded group only collapses it; tapping a
									// collapsed group collapses every group and then expands this
									// one. Either way, every group's lists and ad holder are
									// cleared.
									boolean show = true;
									if (lv1.getVisibility() == View.VISIBLE)
										show = false;

									for (int i = 1; i <= chgroup; i++) {
										ListView listview1 = (ListView) v
												.findViewWithTag("listview1"+ i);
										if (listview1 != null) {
											listview1.setAdapter(null);
											listview1
													.setVisibility(View.GONE);
										}

										ListView listview2 = (ListView) v
												.findViewWithTag("listview2"+ i);
										if (listview2 != null) {
											listview2.setAdapter(null);
											listview2
													.setVisibility(View.GONE);
										}

										LinearLayout llad= (LinearLayout) v
												.findViewWithTag("llad"+i);
										llad.removeAllViews();
									}

									if (show) {
										expandChapter(lv1, lv2, s1,
												start, stop, currentgroup);
										lv1.setVisibility(View.VISIBLE);
										lv2.setVisibility(View.VISIBLE);
										
										// Runs after this click returns and scrolls the page to
										// the tapped button's offset, which is the list
										// container's top plus the button's top.
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													Thread.sleep(50);
												} catch (InterruptedException e) {
												}
												LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
												scrollView.scrollTo(0, ll.getTop()+bt.getTop());
											}
										});
									}

								}
							}
						});
						
						// Each group adds, in this order: the button, a marker list that only
						// tells the click handler the group exists and never gets an adapter, the
						// first-half list, the ad holder and the second-half list, all tagged with
						// the group number.
						ListView listView = new ListView(this);
						listView.setTag("listview"+ chgroup);
						listView.setVisibility(View.GONE);
						listView.setDividerHeight(1);
						listView.setVerticalScrollBarEnabled(false);
						
						ListView listView1 = new ListView(this);
						listView1.setTag("listview1"+ chgroup);
						listView1.setVisibility(View.GONE);
						listView1.setDividerHeight(1);
						listView1.setVerticalScrollBarEnabled(false);

						ListView listView2 = new ListView(this);
						listView2.setTag("listview2"+ chgroup);
						listView2.setVisibility(View.GONE);
						listView2.setDividerHeight(1);
						listView2.setVerticalScrollBarEnabled(false);
						
						LinearLayout llad = new LinearLayout(this);
						llad.setGravity(Gravity.CENTER);
						llad.setBackgroundColor(Color.argb(0xff,0xf0,0xf0,0xf0));
						llad.setTag("llad"+ chgroup);
						llad.setPadding(0, 3, 0, 3);
						llad.setVisibility(View.GONE);
						LinearLayout.LayoutParams lpad = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						
						// In showall mode the group button is left out, and the lists are filled
						// at once with the whole volume.
						if (!showall){
							ll.addView(bt);
							ll.addView(listView);
							ll.addView(listView1);
							ll.addView(llad,lpad);
							ll.addView(listView2);
						}
						else {
							ll.addView(listView);
							ll.addView(listView1);
							ll.addView(llad,lpad);
							ll.addView(listView2);
							expandChapter(listView1, listView2, vol, 0,
									chs.length - 1, chgroup);
							break;
						}
					}
				}
			}
			layout_loading.setVisibility(View.GONE);
			initButton();
		}

	}

	/**
	 * Splits chapters start..stop of a volume between two lists, the first getting (stop - start)
	 * / 2 entries. Start 20 and stop 22 give mid 1, so entry 20 goes to cv1 and entries 21 and 22
	 * to cv2; with a single chapter, cv1 is empty and hidden. Each filled list gets a
	 * LoaderAdapter and a height of 50 dp per row.
	 */
	public void expandChapter(ListView cv1, ListView cv2, String vol,
			int start, int stop, final int group) {
		String tt[] = vol.split("<br>");
		String newvol1 = "";
		String newvol2 = "";
		int cc1 = 0;
		int cc2 = 0;
		int mid = (stop - start) / 2;

		for (int j = start, i = 0; j <= stop; j++, i++) {
			if (i < mid) {
				cc1++;
				// Entries are joined with '|' and split again below, so both arrays hold the raw
				// "id title" entries.
				newvol1 += tt[j] + "|";
			} else {
				cc2++;
				newvol2 += tt[j] + "|";
			}
		}

		if (newvol1.endsWith("|"))
			newvol1 = newvol1.substring(0, newvol1.length() - 1);
		if (newvol2.endsWith("|"))
			newvol2 = newvol2.substring(0, newvol2.length() - 1);

		final String[] chs = newvol1.split("\\|");
		final String[] chs2 = newvol2.split("\\|");

		AdapterView.OnItemClickListener oc = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Recording the group lets the continue button reopen it after the reader returns
				// from the chapter.
				lastgroup = group;
				Intent intent = new Intent(ItemActivity.this,
						ContentActivity.class);
				TextView tv1 = (TextView) arg1.findViewById(R.id.chid);
				TextView tv2 = (TextView) arg1.findViewById(R.id.chname);
				intent.putExtra("catid", catid);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("chapterid", tv1.getText());
				intent.putExtra("chaptername", tv2.getText());

				// Only the progress timer stops before leaving; the download thread itself keeps
				// running.
				if (timer != null)
					timer.cancel();

				startActivity(intent);
			}
		};

		if (!newvol1.isEmpty()) {
			cv1.setAdapter(new LoaderAdapter(this, chs));
			cv1.setOnItemClickListener(oc);
			ViewGroup.LayoutParams paramsc = cv1.getLayoutParams();
			paramsc.height = (int) (50 * getResources().getDisplayMetrics().density)
					* cc1;
			cv1.setLayoutParams(paramsc);
			cv1.setVisibility(View.VISIBLE);
		} else
			cv1.setVisibility(View.GONE);

		if (!newvol2.isEmpty()) {
			cv2.setAdapter(new LoaderAdapter(this, chs2));
			cv2.setOnItemClickListener(oc);
			ViewGroup.LayoutParams paramsc2 = cv2.getLayoutParams();
			paramsc2.height = (int) (50 * getResources().getDisplayMetrics().density)
					* cc2;
			cv2.setLayoutParams(paramsc2);
			cv2.setVisibility(View.VISIBLE);
		} else
			cv2.setVisibility(View.GONE);

	}

	/**
	 * Renders "id title" entries as chapter rows and greys the rows whose id appears in history.
	 */
	public class LoaderAdapter extends BaseAdapter {
		private Context mContext;
		private String[] itemArray;
		private int mCount;

		public LoaderAdapter(Context context, String[] items) {
			this.mContext = context;
			this.itemArray = items;
			this.mCount = items.length;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by their position; getView reads the array directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.mContext);
				view = inflater.inflate(R.layout.layout_ch, null);
				viewHolder = new ViewHolder();

				viewHolder.name = (TextView) view.findViewById(R.id.chname);
				viewHolder.id = (TextView) view.findViewById(R.id.chid);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// mCount equals the array length, so the modulo leaves the index unchanged.
			String item = this.itemArray[(position % this.itemArray.length)];
			if (!item.isEmpty()) {
				String cid = item.split(" ")[0];

				String s = "";
				if (item.indexOf(" ") > 0)
					s = item.substring(item.indexOf(" ")).trim();
				s = s.replace("&nbsp;", " ").trim();
				if (s.indexOf("&#") > 0)
					s = wx.u2c(s);

				String s1 = s;
				if (wx.isGB(parent.getContext())) {
					s1 = wx.f2j(s);
				}

				viewHolder.id.setText(cid);
				viewHolder.name.setText(s1);
				// The continue and latest buttons look up this "ch" plus id tag to highlight a
				// row.
				viewHolder.name.setTag("ch" + cid);

				// The id must be wrapped in commas inside history: ",101,105," greys 105 but not
				// 10.
				if (history.indexOf("," + cid + ",") >= 0)
					viewHolder.name.setTextColor(Color.LTGRAY);
			}
			return view;
		}
	}

	/**
	 * Stored in each row's tag so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView id;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home stops the progress timer and closes the page.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (timer != null)
				timer.cancel();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
