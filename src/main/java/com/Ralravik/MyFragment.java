/*
 * Displays a horizontally paged screen whose tabs switch between a bookmark list (page 0), a
 * history list (page 1), a download list (page 2) and a page 3 that is cleared through
 * db.clearQueue. Pages are one screen wide, and the HScroll is snapped to multiples of that width
 * by tab clicks, swipes and flings. currentpage and smoothscroll are shared by the tab, scroll and
 * action-bar code. Each list is fed by a LoaderAdapter built from db lists. Background threads and
 * a Timer post messages 1, 2, 4 and 5 to the Handler field, which applies the results on the
 * thread the Handler is bound to.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Ralravik.HScroll.HScrollViewListener;
import com.Ralravik.ImgLoader.ImageCallback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MyFragment extends Fragment {
	/**
	 * Loaded from R.array.mymenu in onCreateView; its length sets the number of tabs. Each entry
	 * must contain a space, because the tab label is split(" ")[1].
	 */
	private String[] menus = new String[0];
	View parentView;
	HScroll hs;
	/**
	 * screenWidth and scrollWidth both come from widthPixels, so they are equal and are used
	 * interchangeably. Page n starts at scrollX = width * n; with a width of 1080, page 2 starts
	 * at 2160.
	 */
	int screenWidth, screenHeight;
	int scrollWidth;
	float density;
	/**
	 * Set on ACTION_DOWN by every touch listener here; the release X or the fling end X is
	 * compared against touchx to get the swipe direction.
	 */
	float touchx, touchy;
	/**
	 * Set false just before a scroll that should change the page. When the offset lands on a
	 * boundary, the scroll listener takes currentpage from it and sets this back to true. Tab
	 * clicks only smooth-scroll while it is true.
	 */
	boolean smoothscroll = true;
	boolean refresh = false;
	/**
	 * Set after a sync tap; setBt then hides the button, and reloadBookmark shows a toast.
	 */
	boolean synced = false;
	Context context;
	/**
	 * Null whenever no timer is running; startTimer tests for null, so every cancel must also null
	 * the field.
	 */
	Timer timer;
	ImgLoader imgLoader = new ImgLoader();
	int currentpage = 0;
	private ImageView bttop;
	GestureDetector gestureDetector = null;
	int fan = 0;
	ServiceConnection serviceconn;
	List<Map<String, ?>> list;
	String history;
	/**
	 * Holds the last non-empty getUpdate reply, read by getNewDate as '|'-separated
	 * "itemid=yyyy-MM-dd" entries. While it is empty, no bookmark counts as updated.
	 */
	String newupdate="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The order matters: menus and density must be set before initTabs divides by menus.length, hs
	 * must be found before initScroll, and initView runs last because moveTab needs the tab views
	 * that initTabs adds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_my, container, false);
		context = parentView.getContext();
		menus = getResources().getStringArray(R.array.mymenu);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		hs = (HScroll) parentView.findViewById(R.id.my_scroll);
		initActionBar();
		initScroll();
		initTabs();
		initView();
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads all three lists on each return, restarts the timer that onPause or an item click
		// cancelled, and reapplies the scroll for the selected tab.
		initHistory();
		initDownload();
		initBookmark();
		startTimer();
		this.scrollToSelectTab();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume starts the timer again
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Needs an action bar custom view holding actionbar_title and actionbar_bt. On page 0, the
	 * button either starts updateBookmark and hides itself, when wx.checkLogin returns true, or
	 * opens LoginRegActivity. On any other page, it asks for confirmation, titled with the tab
	 * label, before calling clearClick.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		View view = actionBar.getCustomView();
		TextView t = (TextView) view.findViewById(R.id.actionbar_title);
		t.setText(R.string.tab3);
		Button bt = (Button) view.findViewById(R.id.actionbar_bt);
		bt.setVisibility(View.VISIBLE);
		bt.setText(R.string.clear);
		bt.setTag("clear");
		// Runs after the "clear" text above, so on page 0 it replaces that text with the sync or
		// login label.
		setBt(currentpage);
		bt.setTextColor(Color.WHITE);
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (currentpage==0){
					if (wx.checkLogin(context)){
						updateBookmark();
						synced=true;
						v.setVisibility(View.INVISIBLE);
						v.setEnabled(false);
					}else{
						Intent intent=new Intent(context,LoginRegActivity.class);
						startActivity(intent);						
					}
				}else{
					new AlertDialog.Builder(v.getContext())
						.setTitle(menus[currentpage].split(" ")[1]).setMessage(R.string.confirmdel)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								clearClick();
							}
						}).setNegativeButton(R.string.cancel, null).show();
				
				}
			}
		});

	}

	/**
	 * On confirm, removes the db entry and tries a cached text file named itemid in each of the
	 * subfolders texts/1 to texts/15, then reloads the current list. Cancel does nothing.
	 */
	public void delDownload(final String itemid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.deldwonloadtitle);
		alert.setMessage(R.string.deldownloadtext);
		alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				db.delDownload(context, itemid);
				for (int i = 1; i <= 15; i++) {
					String filename = context.getCacheDir() + "/texts/" + i + "/"
							+ itemid;
					wx.delFile(filename);
				}
				refreshView();
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});
		alert.create();
		alert.show();
	}

	/**
	 * Page 3 reloads nothing. Page 2 reloads downloads, page 1 reloads history, and any other
	 * value (page 0) reloads bookmarks.
	 */
	public void refreshView() {
		if (currentpage == 3)return;

		if (currentpage == 2) {
			initDownload();
		} else if (currentpage == 1) {
			initHistory();
		} else {
			initBookmark();
		}

	}

	/**
	 * Page 0 clears nothing and only reloads. For page 3, the clear runs, but refreshView then
	 * returns without reloading.
	 */
	public void clearClick() {
		if (currentpage == 1) {
			db.clearHistory(context);
		} else if (currentpage == 2) {
			db.clearDownload(context);
		} else if (currentpage == 3) {
			db.clearQueue(context);
		}
		refreshView();
	}

	/**
	 * Deletes locally first. When wx.getUserID is non-empty, it sends the server request on a new
	 * thread and ignores the reply. The list is reloaded at once, without waiting for that
	 * request.
	 */
	public void delBookmark(final String itemid) {
		db.delBookmark(context, itemid);
		final String id = wx.getUserID(context);
		final String url = wx.baseUrl + "/user/appbookmark.aspx?id="
				+ id + "&dels=" + itemid;
		if (!id.isEmpty()) {
			new Thread() {
				public void run() {
					wx.geturl(url);
				}
			}.start();

		}
		refreshView();
	}

	/**
	 * Size, enabled state and visibility are reset first, so the button drawn for one tab does not
	 * keep state from another. Page 0 shows either the sync label, the synced label (hidden) or a
	 * smaller login label, depending on wx.checkLogin and synced.
	 */
	public void setBt(int tab) {
		Button bt = (Button) getActivity().getActionBar().getCustomView()
				.findViewById(R.id.actionbar_bt);
		// The size, enabled state and visibility are reset on every call, because a sync or the
		// login label may have changed them.
		bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bt.setEnabled(true);
		bt.setVisibility(View.VISIBLE);
		if (tab == 0) {
			if (wx.checkLogin(context)) {
				if (synced) {
					bt.setText(R.string.synced);
					bt.setVisibility(View.INVISIBLE);
				}else{
					bt.setText(R.string.sync);
				}
			}else{
				bt.setText(R.string.loginsync);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			}
		}else{
			bt.setText(R.string.clear);
		}
	}

	/**
	 * The button follows the argument, but the highlight follows currentpage. Callers either set
	 * currentpage first or rely on the scroll listener to call back after updating it. Clearing
	 * smoothscroll lets the next boundary landing update the page.
	 */
	public void moveTab(int tab) {
		smoothscroll = false;
		LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs);
		setBt(tab);
		for (int i = 0; ll != null && i < ll.getChildCount(); i++) {
			TextView tv = (TextView) ll.getChildAt(i);
			if (currentpage == i) {
				tv.setSelected(true);
			} else {
				tv.setSelected(false);
			}
		}
	}

	/**
	 * currentpage becomes the index of the last selected tab and is left unchanged when none is
	 * selected.
	 */
	public void scrollToSelectTab() {
		LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs);
		for (int i = 0; i < ll.getChildCount(); i++) {
			TextView tv = (TextView) ll.getChildAt(i);
			if (tv.isSelected()) {
				currentpage = i;
			}
		}
		// Delayed 100 ms and posted through the view, so scrollTo runs on the UI thread after
		// layout has given the pages their widths.
		hs.postDelayed(new Runnable() {
			public void run() {
				// The scroll is delayed 100 ms so the layout has widths before scrollTo runs, on
				// the main thread. The page is taken from whichever tab is selected.
				hs.scrollTo(screenWidth * currentpage, 0);
			}
		}, 100);
	}

	/**
	 * A page of -1 means "measure": 500 ms later, a Timer thread divides the offset by scrollWidth
	 * and posts message 5, so the handler calls this again with a real page. For example, 1620 /
	 * 1080 gives page 1. Any other page jumps there at once.
	 */
	private void scrollPage(int page) {
		if (page == -1) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = hs.getScrollX() / scrollWidth;
					handler.sendMessage(msg);
				}
			}, 500);
		} else {
			hs.scrollTo(screenWidth * page, 0);
			moveTab(page);
		}
	}

	private void initScroll() {
		scrollWidth = getResources().getDisplayMetrics().widthPixels;
		gestureDetector = new GestureDetector(context, new HsGestureDetector());
		// Each page container gets a width of exactly one screen, so page offsets are whole
		// multiples of scrollWidth.
		LinearLayout ll = (LinearLayout) hs.getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++) {
			LinearLayout l = (LinearLayout) ll.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
			lp.width = scrollWidth;
			l.setLayoutParams(lp);
		}
		hs.setScrollViewListener(new HScrollViewListener() {
			public void onScrollChanged(HScroll scrollView, int x, int y,
					int oldx, int oldy) {
				// An offset less than 5 px past a boundary counts as landed. With a width of 1080,
				// x = 2163 leaves 3, so this is page 2. The test is skipped while smoothscroll is
				// true, so ordinary scrolling does not change the page.
				if (x % scrollWidth < 5) {
					if (!smoothscroll) {
						currentpage = x / screenWidth;
						moveTab(currentpage);
						smoothscroll = true;
					}
				}
			}
		});
		// Gives the gesture detector the first look. When it does not consume the event, an
		// ACTION_UP snaps to a boundary. Other events return false, so the HScroll still drags
		// normally.
		hs.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean retvalue = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}

				if (gestureDetector.onTouchEvent(event) == false) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() < touchx) {
							// A leftward swipe that has moved more than a quarter into the next
							// page snaps forward. With a width of 1080 and scrollX 1400, the
							// remainder 320 is over 270, so the view scrolls by 760 to 2160.
							// Otherwise it scrolls back by the remainder.
							if (hs.getScrollX() % scrollWidth > scrollWidth / 4) {
								smoothscroll = false;
								hs.smoothScrollBy(scrollWidth
										- hs.getScrollX() % scrollWidth, 0);
							} else {
								// Unary minus binds before %, but for a non-negative offset (-x) %
								// w equals -(x % w), so this moves back to the start of the
								// current page.
								hs.smoothScrollBy(
										-hs.getScrollX() % scrollWidth, 0);
							}
						} else {
							// For a rightward swipe, a gap to the next boundary of more than a
							// quarter page snaps back to the page start. With a remainder of 900,
							// the gap is 180, which is not over 270, so it finishes forward by
							// 180.
							if (scrollWidth - hs.getScrollX() % scrollWidth > scrollWidth / 4) {
								smoothscroll = false;
								hs.smoothScrollBy(
										-hs.getScrollX() % scrollWidth, 0);
							} else {
								hs.smoothScrollBy(scrollWidth
										- hs.getScrollX() % scrollWidth, 0);
							}
						}
					} else {
						retvalue = false;
					}
				}
				return retvalue;
			}
		});
	}

	

	/**
	 * Runs on message 4 with the getUpdate reply; an empty reply returns and leaves newupdate as
	 * it was. newupdate is stored before sorting because both the comparator and getView read it
	 * through getNewDate.
	 */
	private void reloadBookmark(final String update) {
		if (update.isEmpty())
			return;
		if (synced){
			Toast toast=Toast.makeText(context, this.getResources().getString(R.string.synced), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, (int) (5*density));
			toast.show();
		}
		newupdate=update;
		Log.i("book", update);
		ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);
		List<Map<String, ?>> list = db.getBookmark(context);
		// Collections.sort is stable, so updated bookmarks move ahead while each group keeps the
		// order returned by db.getBookmark.
		Collections.sort(list, new Comparator<Map<String, ?>>() {

			@Override
			public int compare(Map<String, ?> m1, Map<String, ?> m2) {
				String itemid1 = m1.get("itemid").toString();
				String date1 = m1.get("date").toString();
				String newDate=getNewDate(itemid1,date1);
				String newDate2=getNewDate(m2.get("itemid").toString(),m2.get("date").toString());
				// updated bookmarks come first
				if (newDate.isEmpty() == newDate2.isEmpty()) {
					return 0;
				} else if (newDate.isEmpty()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
		// Reuses the existing adapter by swapping its list and mCount. Both must change together,
		// because getCount returns mCount.
		if (lv.getAdapter()!=null){
			LoaderAdapter adapter = (LoaderAdapter)lv.getAdapter();
			adapter.list=list;
			adapter.mCount=list.size();
			adapter.notifyDataSetChanged();
		}else{
			LoaderAdapter adapter = new LoaderAdapter(context, lv, list,
					R.layout.layout_bookmark);
			lv.setAdapter(adapter);
		}
	}

	/**
	 * Blocking network call, made only from the updateBookmark thread. When the reply has a '>'
	 * after its first character, only the text after the first '>' is kept, so "ab>rest" gives
	 * "rest". A '>' at index 0 is left in place.
	 */
	private String getUpdate() {
		final String id = wx.getUserID(context);
		final String url = wx.baseUrl
				+ "/user/bookupdate.aspx?userid=" + id + "&ids="
				+ db.getBookmarks(context);
		String result = wx.geturl(url);
		if (result.indexOf(">") > 0) {
			result = result.substring(result.indexOf(">") + 1);
		}
		return result;
	}
	
	/**
	 * Returns the update date from the first entry for itemid that is strictly later than
	 * visitdate, both parsed as yyyy-MM-dd. Otherwise it returns "". The prefix includes '=', so
	 * id 12 does not match an entry "123=...". Unparsable dates are skipped and the search goes
	 * on.
	 */
	private String getNewDate(String itemid,String visitdate){
		String newDate="";
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		if (newupdate.isEmpty())return newDate;
		String[] datas = newupdate.split("\\|");

		for (int i = 0; i < datas.length; i++) {
			if (datas[i]
					.startsWith(itemid+"=")) {
				String updatedate=datas[i].split("=", -1)[1];
				try {
					if (!updatedate.isEmpty() && sdf.parse(updatedate).after(sdf.parse(visitdate))){
						newDate=updatedate;
						break;
					}
				} catch (ParseException e) {
				}
			}
		}
		return newDate;
	}

	/**
	 * Blocking network call, run only on the thread started in initView.
	 */
	private String getBookmark() {
		final String id = wx.getUserID(context);
		final String url = wx.baseUrl + "/user/appbookmark.aspx?id="
				+ id;
		return wx.geturl(url);
	}

	/**
	 * A remote bookmark load happens only when both the user id and the LoadBookmark setting are
	 * non-empty. It runs on a thread and comes back as message 1, which calls saveBookmark.
	 * Otherwise the bookmarks load from db at once.
	 */
	private void initView() {
		initHistory();
		initDownload();
		if (!wx.getUserID(context).isEmpty()
				&& !wx.getSetting(context, "LoadBookmark").isEmpty()) {
			Log.i("comic","loading bookmark");
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getBookmark();
					handler.sendMessage(msg);
				}
			}.start();
		}else{
			initBookmark();
		}
		if (currentpage>0){
			moveTab(currentpage);
		}
		startDownloadService();
		startTimer();
	}
	
	/**
	 * Only one timer runs at a time. It sends message 2 every second after a 100 ms delay. Opening
	 * an item or leaving the screen cancels it and sets it to null, so onResume can start it again.
	 */
	public void startTimer(){
		if (timer==null){
			timer=new Timer();
			timer.schedule(new TimerTask(){
				public void run(){
					// Handled by the handler, which calls refreshView only on pages 2 and 3. Since
					// page 3 returns early there, the ticks reload only the download list.
					handler.sendEmptyMessage(2);
				}
			},100,1000);
		}
	}
	
	public void startDownloadService(){
		new ServiceConnection(){
			
			public void onServiceConnected(ComponentName name,IBinder service){
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
		};
	}

	private void saveBookmark(String bookmarkData) {
		if (!bookmarkData.isEmpty()) {
			final String[] items = bookmarkData.split(",");
			// Entries are "itemid|itemname", separated by commas, and are walked from last to
			// first. Entries with no '|', or with '|' as the first character, are skipped; an
			// empty name is kept empty. Items already bookmarked are not added again.
			for (int i = items.length - 1; i >= 0; i--) {
				if (items[i].indexOf("|") > 0) {
					final String itemid = items[i].split("\\|")[0];
					final String itemname = items[i].split("\\|", -1)[1];
					if (!db.checkBookmark(context, itemid)) {
						db.addBookmark(context, itemid, itemname);
					}
				}
			}
			// The LoadBookmark setting is cleared only after non-empty data, so later initView
			// calls read bookmarks locally. Empty data leaves the setting, and the fetch is tried
			// again next time.
			wx.saveSetting(context, "LoadBookmark", "");
		}
		initBookmark();
	}


	/**
	 * The touch listener records the press point and returns false, so list scrolling and clicks
	 * still work.
	 */
	private void initDownload() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_download);
		List<Map<String, ?>> list = db.getDownload(context);

		if (lv.getAdapter()!=null){
			LoaderAdapter adapter = (LoaderAdapter)lv.getAdapter();
			adapter.list=list;
			adapter.mCount=list.size();
			adapter.notifyDataSetChanged();
		}else{
			LoaderAdapter adapter = new LoaderAdapter(context, lv, list,
					R.layout.layout_download);
			lv.setAdapter(adapter);
		}
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});

		// The timer is cancelled before ItemActivity opens, so ticks stop while the item is shown;
		// onResume starts it again.
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				String itemid = (String) ((TextView) v
						.findViewById(R.id.my_downloadid)).getText();
				String itemname = (String) ((TextView) v
						.findViewById(R.id.my_downloadname)).getText();
				if (timer!=null){
					timer.cancel();
					timer=null;
				}
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("fromactivity", "download");
				startActivity(intent);
			}
		});
	}


	private void initHistory() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_history);
		List<Map<String, ?>> list = db.getHistory(context);
		if (lv.getAdapter()!=null){
			LoaderAdapter adapter = (LoaderAdapter)lv.getAdapter();
			adapter.list=list;
			adapter.mCount=list.size();
			adapter.notifyDataSetChanged();
		}else{
			LoaderAdapter adapter = new LoaderAdapter(context, lv, list,
					R.layout.layout_history);
			lv.setAdapter(adapter);
		}
		// Listeners are replaced on every reload, so only the newest pair is active.
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				String itemid = (String) ((TextView) v
						.findViewById(R.id.my_historyid)).getText();
				String itemname = (String) ((TextView) v
						.findViewById(R.id.my_historyname)).getText();
				String ch = (String) ((TextView) v
						.findViewById(R.id.my_historych)).getText();
				if (ch.startsWith("[") && ch.endsWith("]")) {

					ch.substring(1, ch.length() - 1);
				}
				if (timer!=null){
					timer.cancel();
					timer=null;
				}

				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("fromactivity", "history");
				startActivity(intent);
			}
		});
	}
	/**
	 * The fetch runs off the main thread, and its result is passed to reloadBookmark by message 4
	 * through the handler.
	 */
	private void updateBookmark(){
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = getUpdate();
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initBookmark() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);
		List<Map<String, ?>> list = db.getBookmark(context);
		// Uses the current newupdate; before any sync, every comparison returns 0 and the db order
		// is kept.
		Collections.sort(list, new Comparator<Map<String, ?>>() {

			@Override
			public int compare(Map<String, ?> m1, Map<String, ?> m2) {
				String itemid1 = m1.get("itemid").toString();
				String date1 = m1.get("date").toString();
				String newDate=getNewDate(itemid1,date1);
				String newDate2=getNewDate(m2.get("itemid").toString(),m2.get("date").toString());
				// updated bookmarks come first
				if (newDate.isEmpty() == newDate2.isEmpty()) {
					return 0;
				} else if (newDate.isEmpty()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
		if (lv.getAdapter()!=null){
			LoaderAdapter adapter = (LoaderAdapter)lv.getAdapter();
			adapter.list=list;
			adapter.mCount=list.size();
			adapter.notifyDataSetChanged();
		}else{
			LoaderAdapter adapter = new LoaderAdapter(context, lv, list,
					R.layout.layout_bookmark);
			lv.setAdapter(adapter);
		}

		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				if (timer!=null){
					timer.cancel();
					timer=null;
				}
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid",
						((TextView) v.findViewById(R.id.my_bookmarkid))
								.getText());
				intent.putExtra("itemname",
						((TextView) v.findViewById(R.id.my_bookmarkname))
								.getText());
				// Passes the whole displayed date text, including the last-visit label and any
				// update date added in getView.
				intent.putExtra("itemupdate",((TextView) v.findViewById(R.id.my_bookmarkdate)).getText());
				intent.putExtra("fromactivity", "bookmark");
				startActivity(intent);
			}
		});
	}


	private void initTabs() {
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.my_tabs);
		// Each tab width is the screen width divided by the tab count, minus the 8 dp of side
		// margins, so the tabs fill one row. With 1080 px, density 2 and 4 menus, 270 − 16 = 254.
		// With more than five tabs, each tab wraps its text.
		int w = screenWidth / menus.length - (int) (8 * density);
		if (menus.length>5){
			w=LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		for (int i = 0; i < menus.length; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int) (4 * density);
			lp.rightMargin = (int) (4 * density);
			TextView tv = new TextView(context);
			tv.setPadding(5, 5, 5, 5);
			tv.setTextAppearance(context, R.style.TabStyle);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.tabbg);
			tv.setTextColor(getResources().getColorStateList(R.color.tabcolor));
			tv.setText(menus[i].split(" ")[1]);
			tv.setTag(i);
			if (currentpage == i) {
				tv.setSelected(true);
			}
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the tab index set below. The click selects that tab,
					// smooth-scrolls only while smoothscroll is true, resets the action-bar
					// button, and calls imgLoader.reset.
					int newPage = (Integer) v.getTag();
					currentpage = newPage;
					LinearLayout ll = (LinearLayout) parentView
							.findViewById(R.id.my_tabs);
					for (int i = 0; i < menus.length; i++) {
						TextView tv = (TextView) ll.getChildAt(i);
						if (currentpage == i) {
							tv.setSelected(true);
						} else {
							tv.setSelected(false);
						}
					}
					if (smoothscroll)
						hs.smoothScrollTo(scrollWidth * currentpage, 0);

					setBt(currentpage);
					smoothscroll = true;
					imgLoader.reset();
				}
			});

			ll.addView(tv, lp);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				saveBookmark((String) msg.obj);
			}
			if (msg.what == 2 && (currentpage==2 || currentpage==3)) {
				refreshView();
			}
			if (msg.what==4){
				reloadBookmark((String)msg.obj);
			}
			if (msg.what==5){
				scrollPage((Integer)msg.obj);
			}
		}
	};

	/**
	 * The direction comes from touchx against the fling end: a finger moving right snaps to the
	 * start of the current page, and otherwise to the next boundary. It returns true, so the touch
	 * listener skips its own snap.
	 */
	class HsGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x1 = touchx;
			float x2 = e2.getX();
			Log.i("comic","x1:"+x1+" x2:"+x2);
			if (x1 < x2) {
				smoothscroll = false;
				hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);

			} else {
				smoothscroll = false;
				hs.smoothScrollBy(scrollWidth - hs.getScrollX() % screenWidth,
						0);
			}
			return true;
		}
	}

	/**
	 * Backs one list with a layout chosen by RID. getCount returns mCount, which callers must
	 * update together with list. getItem and getItemId both return the position.
	 */
	public class LoaderAdapter extends BaseAdapter {

		List<Map<String, ?>> list;
		private int RID;
		private boolean mBusy = false;
		private Context mContext;
		private ListView listView;

		public LoaderAdapter(Context context, ListView listview,
				List<Map<String, ?>> list, int RID) {
			mContext = context;
			this.list = list;
			this.RID = RID;
			this.listView = listview;
			mCount = list.size();
		}

		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}

		private int mCount;

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The ViewHolder is built once per inflated row and kept as its tag, so recycled rows
			// skip the findViewById lookups.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if (RID == R.layout.layout_download){
					convertView = LayoutInflater.from(mContext).inflate(RID,
							null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) convertView
							.findViewById(R.id.my_downloadid);
					viewHolder.itemname = (TextView) convertView
							.findViewById(R.id.my_downloadname);
					viewHolder.status = (TextView) convertView
							.findViewById(R.id.my_downloadstatus);
					viewHolder.date = (TextView) convertView
							.findViewById(R.id.my_downloaddate);
					viewHolder.bt = (Button) convertView
							.findViewById(R.id.my_downloaddel);
					viewHolder.img = (ImageView) convertView
							.findViewById(R.id.img);
					convertView.setTag(viewHolder);
				}
				if (RID == R.layout.layout_bookmark){
					convertView = LayoutInflater.from(mContext).inflate(RID,
							null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) convertView
							.findViewById(R.id.my_bookmarkid);
					viewHolder.itemname = (TextView) convertView
							.findViewById(R.id.my_bookmarkname);
					viewHolder.date = (TextView) convertView
							.findViewById(R.id.my_bookmarkdate);
					viewHolder.bt = (Button) convertView
							.findViewById(R.id.my_bookmarkdel);
					viewHolder.img = (ImageView) convertView
							.findViewById(R.id.img);
					convertView.setTag(viewHolder);
				}
				if (RID == R.layout.layout_history){
					convertView = LayoutInflater.from(mContext).inflate(RID,
							null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) convertView
							.findViewById(R.id.my_historyid);
					viewHolder.itemname = (TextView) convertView
							.findViewById(R.id.my_historyname);
					viewHolder.date = (TextView) convertView
							.findViewById(R.id.my_historydate);
					viewHolder.chapterid = (TextView) convertView
							.findViewById(R.id.my_historych);
					viewHolder.chaptername = (TextView) convertView
							.findViewById(R.id.my_historychname);
					viewHolder.img = (ImageView) convertView
							.findViewById(R.id.img);
					convertView.setTag(viewHolder);
				}				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (position < list.size()) {
				String id = list.get(position).get("itemid").toString();
				// The cover path is taken from the cache directory. When external storage is
				// mounted and the same path exists under the external directory, that file is used
				// instead.
				String url = wx.baseUrl + "/pics/0/" + id + "s.jpg";
				String path = context.getCacheDir() + "/pics/" + id + ".jpe";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File sdf = new File(
							Environment.getExternalStorageDirectory(), path);
					if (sdf.exists())
						path = sdf.getAbsolutePath();
				}
				if (RID == R.layout.layout_bookmark){
					final String itemid=list.get(position).get("itemid").toString();
					String imgpath = context.getCacheDir() + "/pics/" + itemid + ".jpe";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdf = new File(
								Environment.getExternalStorageDirectory(), imgpath);
						if (sdf.exists())
							imgpath = sdf.getAbsolutePath();
					}
					File fi=new File(imgpath);
					if (fi.exists())
						viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
					String date = list.get(position).get("date").toString();
					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position).get("itemname").toString());
					
					// A non-empty update date turns the text red and appends the update date;
					// otherwise it shows only the last visit, in gray.
					String newdate = getNewDate(itemid,date);
					if (newdate.isEmpty()) {
						viewHolder.date.setText(getResources().getString(R.string.lastvisit)+":"+date);
						viewHolder.date.setTextColor(Color.GRAY);
					} else {
						viewHolder.date.setText(getResources().getString(R.string.lastvisit)+":"+date + " "
								+ getResources().getString(R.string.lastupdate)
								+ newdate);
						viewHolder.date.setTextColor(Color.RED);
					}
					viewHolder.bt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							delBookmark(itemid);
						}
					});
				}
				if (RID == R.layout.layout_history){
					final String itemid=list.get(position).get("itemid").toString();
					String imgpath = context.getCacheDir() + "/pics/" + itemid + ".jpe";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdf = new File(
								Environment.getExternalStorageDirectory(), imgpath);
						if (sdf.exists())
							imgpath = sdf.getAbsolutePath();
					}
					File fi=new File(imgpath);
					if (fi.exists())
						viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position).get("itemname").toString());
					viewHolder.chapterid.setText(list.get(position).get("chapterid").toString());
					viewHolder.chaptername.setText(list.get(position).get("chaptername").toString());
					viewHolder.date.setText(list.get(position).get("date").toString());
				}
				if (RID == R.layout.layout_download){
					final String itemid=list.get(position).get("itemid").toString();
					String imgpath = context.getCacheDir() + "/pics/" + itemid + ".jpe";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdf = new File(
								Environment.getExternalStorageDirectory(), imgpath);
						if (sdf.exists())
							imgpath = sdf.getAbsolutePath();
					}
					File fi=new File(imgpath);
					if (fi.exists())
						viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position).get("itemname").toString());
					viewHolder.status.setText(list.get(position).get("status").toString());
					viewHolder.date.setText(list.get(position).get("date").toString());
					viewHolder.bt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							delDownload(itemid);
						}
					});
				}
				// The placeholder is shown and the URL tag is set before any loading. The callback
				// finds the image by that tag, so a row recycled for another item is not given
				// this image.
				viewHolder.img.setImageResource(R.drawable.cover);
				viewHolder.img.setTag(url);
				Drawable drawable = wx.loadImageFile(path);
				if (drawable != null) {
					viewHolder.img.setImageDrawable(drawable);
				} else {
					imgLoader.loadDrawable(url, path, position,
							new ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl, String imagePath) {
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);

									if (imageViewByTag != null) {
										if (imageDrawable != null)
											imageViewByTag
													.setImageDrawable(imageDrawable);
									}
								}
							});

				}
			}
			

			return convertView;
		}
	}

	/**
	 * Which fields are filled depends on the layout: status only for downloads, chapter fields
	 * only for history, and bt only for downloads and bookmarks.
	 */
	public static class ViewHolder {
		public TextView itemid;
		public ImageView img;
		public TextView itemname;
		public TextView page;
		public TextView chapterid;
		public TextView chaptername;
		public TextView date;
		public TextView status;
		public Button bt;

	}

}
