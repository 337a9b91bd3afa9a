/*
 * Shows a tabbed catalogue of book lists, one page per menus entry, each page holding a pull-down
 * header above a three-column grid of items. Each list is a '|'-separated string of
 * comma-separated item records: it is read from a cache file at start, then refreshed on worker
 * threads that build URLs from listUrl and post the text to handler, which draws it on the UI
 * thread through loadView. Per-page state lives in parallel arrays indexed by page position, and
 * currentpage ties together the selected tab, the shown ViewFlipper child, the header being
 * dragged and those arrays. Horizontal swipes on a grid flip pages and select the matching tab,
 * while vertical drags at the top move the header and may start a reload. A version text is also
 * fetched at start, and a newer build can be downloaded, compared by signature with the installed
 * app, and opened for install.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the listener for every tab, so tab selection drives page switching; onRefresh is
 * the SwipeRefreshLayout callback.
 */
public class MainActivity extends ActionBarActivity implements
		ActionBar.TabListener,SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Screen size in pixels; screenWidth sizes each grid footer, and density turns dp values such
	 * as refreshTop and the 60dp swipe distance into pixels.
	 */
	int screenWidth;
	int screenHeight;
	float density;
	/**
	 * Where the last ACTION_DOWN landed; ACTION_UP compares against it to tell a horizontal swipe
	 * from a tap or a scroll.
	 */
	float touchx;
	float touchy;
	/**
	 * Raw Y of the previous DOWN or MOVE event, so each MOVE can compute how far the finger went
	 * since the last event.
	 */
	int lastY;
	GridView gridView;
	SearchView searchView;
	ViewFlipper viewFlipper;

	/**
	 * Base address for list pages, cover images and the version file; listUrl is the prefix for
	 * list pages.
	 */
	final String appUrl="http://books.example:88";
	final String listUrl = appUrl+"/i/";
	/**
	 * Index of the shown page, which is also the tab index, the flipper child index and the index
	 * into the per-page arrays. Worker threads copy it when they start so their result lands on
	 * the page they were started for.
	 */
	int currentpage;
	/**
	 * Set on ACTION_UP when the gesture was a swipe, so the item click that follows is ignored;
	 * every touch event clears it again first.
	 */
	boolean itemcancel=false;
	/**
	 * Range of grid positions on screen, handed to imgLoader.setLimit on each scroll.
	 */
	int startPosition=0;
	int stopPosition=11;
	/**
	 * Non-null while the header arrow has been turned; moveHeader uses it so the turn starts only
	 * once per pull past zero.
	 */
	Animation refreshAnim;
	//下载更新
	int fileLength=-1;//全部字节
	/**
	 * Grows by the size of each read in downloadNewVersion, on the worker thread, and is read by
	 * the UI-thread progress ticks.
	 */
	int fileLoad=-1;// 已下载字节
	int downloading=0;
	/**
	 * Path of the last downloaded temp file; delFile removes it.
	 */
	String tempFile="";
	String ver;
	/**
	 * Set from the version text by showVersion and read by the OK button and by
	 * downloadNewVersion; an empty value makes OK do nothing.
	 */
	String newVersionUrl="";
	/**
	 * One loader shared by all grids; it is reset whenever a page is reloaded or shown.
	 */
	ImgLoader imgLoader=new ImgLoader();

	/**
	 * Subfolders created under the cache directory; list holds cached list texts and pics holds
	 * cover images.
	 */
	String[] dirs={"list","pics","book","text","texts"};
	/**
	 * Each entry is "code name": the code before the first space names the cache file and the URL,
	 * and the name after it becomes the tab text. For example "c1 ..." reads list/c1.html and
	 * loads listUrl + "c1-1.html".
	 */
	String[] menus = { "n 新進書庫", "b 精彩推薦", "g 女生推薦", "r 排行榜",
			"c14 重点更新", "c1 魔法異界", "c2 仙武異能", "c3 言情敘事", "c4 時光穿越", "c8 科幻太空",
			"c5 靈異軍事", "c6 游戲體育", "c9 動漫日輕","c10 曆史紀實","c11 名著古典","c15 本站原創"};
	ProgressDialog dialog;
	/**
	 * The joined list text held for each page; appendPage adds to it and it is rewritten whenever
	 * a reload succeeds.
	 */
	String [] pagetexts=new String[menus.length];
	/**
	 * Last list page number fetched for each page: a reload sets it to 1, and appendPage raises it
	 * and stops fetching past 10.
	 */
	int [] pageindexs=new int[menus.length];
	int [] footer=new int[menus.length];
	/**
	 * Hour stamp (milliseconds / 3600000) of each page's last good load; 0 means never loaded,
	 * which makes loadPage fetch.
	 */
	int[] pageupdate=new int[menus.length];
	/**
	 * While not 0, onTabSelected skips switching pages; it is set back to 0 at the end of every
	 * onTabSelected call.
	 */
	int showingcat=0;
	/**
	 * When not 0 and the page is catViewIndex, list names and URLs use "cat-" plus this number
	 * instead of the menus code.
	 */
	int currentcat;

	//分类视图
	int catViewIndex=menus.length-1;

	/**
	 * Built on the UI thread along with the activity, so messages posted from worker threads and
	 * the timer are handled where views may be touched. Codes: 1 to 3 carry list text, 9 is a
	 * download progress tick, 10 and 11 carry the version text.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// 按队列接收消息
		public void handleMessage(Message msg) {
			// Background loads post here: loadThread and reinitViews use 1 and 3, and appendThread
			// uses 2; arg1 is the page that the load was started for.
			if(msg.what<=3){
				// A null or empty text is ignored by loadView, so a failed or skipped load leaves
				// the grid as it was.
				loadView((String)msg.obj, msg.arg1);
				if(msg.what==3){
					// Code 3 comes from reinitViews, the end of a pull-to-refresh, so the header
					// is slid back into hiding after the grid is redrawn.
					Scrolling();
				}
			}

			if(msg.what==9){
				checkDownload();
			}

			if(msg.what==11){
				showVersion((String) msg.obj,true);
			}
			if(msg.what==10){
				showVersion((String) msg.obj,false);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels; // 获取屏幕尺寸
		density = getResources().getDisplayMetrics().density;
		pageindexs=new int[menus.length];
		for(int i=0;i<menus.length;i++){ //init menus
			pagetexts[i]="";
			pageindexs[i]=1;
			pageupdate[i]=0;
		}
		checkVersion(false);//检测是否有新版本
		initDirs();
		// initTabs runs before initViews: adding tabs fires onTabSelected while viewFlipper has no
		// children, and its child-count guard makes that call do nothing.
		initTabs();
		initActionBar();
		initViews();
		// initData fills grids from cached files first, so pages show stored lists before any
		// network result arrives.
		initData();
		// reinitViews(false) refreshes page 0 only when its cached list is missing or stale.
		reinitViews(false);
	}

	/**
	 * Creates every dirs folder under the app cache directory and, when external storage is
	 * mounted, the same path again below the external storage root.
	 */
	private void initDirs(){
		File cachePath =getCacheDir();
		File sd;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			sd = Environment.getExternalStorageDirectory();
			for (int i = 0; i < dirs.length; i++) {
				// The absolute cache path is reused below the external root, for example
				// <external>/<cache path>/list/, which is the path initData checks first.
				File dir = new File(sd, cachePath.getAbsolutePath() + "/" + dirs[i] + "/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		}
		for (int i = 0; i < dirs.length; i++) {
			File dir = new File(cachePath, "/" + dirs[i] + "/");
			if (!dir.exists()) {
				dir.mkdirs(); // create cache folder
			}
		}
	}
	/**
	 * Puts a SearchView at the right of the action bar as a custom view, keeping the home icon and
	 * title shown.
	 */
	private void initActionBar(){
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);// 允许自定义创建视图
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		LinearLayout lo = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lo.setLayoutParams(lp);

		searchView = new SearchView(this);
		searchView.setIconified(true);
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		TextView searchText=(TextView)searchView.findViewById(R.id.search_src_text);
		searchText.setTextColor(Color.WHITE);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.setIconified(true);
				searchView.onActionViewCollapsed();
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				intent.putExtra("key", query);
				if(timer!=null){
					timer.cancel();
 				}
				startActivity(intent);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.i("search","change");
				return false;
			}

		});
		searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_holo_dark);
		lo.addView(searchView);
		actionBar.setCustomView(lo,new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

	}

	/**
	 * Adds one tab per menus entry, in order, so tab position equals page index.
	 */
	private void initTabs(){
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for(int i=0;i<menus.length;i++){
			if(wx.isGB(this)){
				// The entry is rewritten in place, so the later splits in initData, loadPage and
				// appendPage see the rewritten string.
				menus[i]=wx.f2j(menus[i]);
			}
			ActionBar.Tab tab=actionBar.newTab();
			tab.setText(menus[i].split(" ")[1]);
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
	}

	/*设置视图*/
	private void reinitViews(boolean reload) {
		imgLoader.reset();
		setTitle(R.string.app_name);
		final int page=currentpage;
		new Thread(){
			public void run(){
				Message msg=new Message();
				msg.what=3;
				msg.arg1=page;
				msg.obj=loadPage(reload, page);
				handler.sendMessage(msg);
			}
		}.start();

	}
	@SuppressLint("InflateParams")
	private void initViews(){
		currentpage=0;
		for(int i=0;i<menus.length;i++){
			ViewFlipper vf=new ViewFlipper(this);
			vf.setTag(i);
			LinearLayout ll=new LinearLayout(this);
			LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(fp);
			ll.setOrientation(LinearLayout.VERTICAL);
			View headerView = LayoutInflater.from(this)
					.inflate(R.layout.layout_header, null);
			// refreshTop is -60, so the header is 60dp tall and starts with a -60dp top margin,
			// fully hidden. With density 2 the height is 120 px and the margin -120 px.
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,-(int)(refreshTop*density));
			lp.topMargin=(int)(refreshTop*density);
			headerView.setTag("header_"+i);
			GridView gridView = new GridView(this);
			gridView.setTag("gridview_"+i);
			LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			gridView.setNumColumns(3);
			gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setVerticalSpacing(1);
			gridView.setCacheColorHint(Color.TRANSPARENT);
			gridView.setFadingEdgeLength(0);
			gridView.setCacheColorHint(Color.WHITE);
			gp.setMargins(5, 5, 5, 5);
			gridView.setLayoutParams(gp);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if(!itemcancel){
						Intent intent=new Intent(MainActivity.this,ItemActivity.class);
						// The extras are read from the TextViews that getView filled, so they
						// carry exactly what the tile shows.
						intent.putExtra("itemid", ((TextView)v.findViewById(R.id.itemid)).getText());
						intent.putExtra("itemname", ((TextView)v.findViewById(R.id.name)).getText());
						intent.putExtra("itemupdate", ((TextView)v.findViewById(R.id.lastupdate)).getText());
						if(timer!=null){
							timer.cancel();
		 				}
						startActivity(intent);
					}
				}

			});
			gridView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					GridView gv=(GridView) v;
					// 0 when the first child on screen sits flush with the top, or when the grid
					// has no children yet; only then does a downward drag pull the header.
					int gvtop=0;
					itemcancel=false;
					if(gv.getChildCount()>0){
						gvtop=gv.getChildAt(0).getTop();
					}
					switch(event.getAction()){

					case MotionEvent.ACTION_DOWN:
						touchx=event.getX();
						touchy=event.getY();
						if(gvtop==0)
						{
							// -1 marks a press at the top, so releasing without moving still goes
							// through flyHeader.
							refreshMove=-1;
							lastY=(int) event.getRawY();
 						}
						break;
					case MotionEvent.ACTION_UP:
						gv.setVerticalScrollBarEnabled(true);
						// A swipe needs more than 60dp across and under 60 px up or down; with
						// density 2 that is over 120 px across. A right swipe shows the previous
						// page, a left swipe the next, and neither goes past the first or last
						// page.
						if(event.getX()-touchx>60*density&&Math.abs(event.getY()-touchy)<60){
							itemcancel=true;
							viewFlipper.setInAnimation(inFromLeftAnimation());
							viewFlipper.setOutAnimation(outToRightAnimation());
							if(currentpage>0){
								viewFlipper.showPrevious();
								currentpage--;
								// Selecting the tab runs onTabSelected, which sets currentpage
								// again from the tab, hides that page's header and starts a load
								// if its grid is empty.
								moveTab((Integer)viewFlipper.getCurrentView().getTag());
 							}
						}else if(touchx-event.getX()>60*density&&Math.abs(event.getY()-touchy)<60){
							itemcancel=true;
							viewFlipper.setInAnimation(inFromRightAnimation());
							viewFlipper.setOutAnimation(outToLeftAnimation());
							if(currentpage<menus.length-1){
								viewFlipper.showNext();
								currentpage++;
								moveTab((Integer)viewFlipper.getCurrentView().getTag());
							}

						}
						// The header is out of hiding, or the press began at the top: flyHeader
						// either starts a refresh or slides the header back.
						if(refreshMargin>refreshTop*density||refreshMove>-1) //下引模式
						{
							flyHeader();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Positive when the finger moved down since the last event.
						refreshMove=(int)event.getRawY()-lastY;
						lastY=(int)event.getRawY();
						if(gvtop==0&&refreshMove>-1) //最顶部下拉模式
						{
							gv.setVerticalScrollBarEnabled(false);
							// moveHeader moves the header by half this distance, so the header
							// trails the finger.
							moveHeader(refreshMove);
						}
						if(refreshMove<0){ //上拉
							if(refreshMargin>refreshTop*density){ //刷新头显示，需要拉动
								// Moving up while the header is out pushes it back; moveHeader
								// keeps it from going past its hidden position.
								moveHeader((int) (refreshMove*density));
							}
						}
						break;
					}
					return false;
				}});
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Keeps imgLoader's range equal to the items on screen, for example 9 to 21 when
				// item 9 is first and 12 are visible.
				@Override
				public void onScroll(AbsListView view,
									 int firstVisibleItem,
									 int visibleItemCount,
									 int totalItemCount) {
					//通知已显示内容
					startPosition=firstVisibleItem;
					stopPosition=firstVisibleItem+visibleItemCount;
					imgLoader.setLimit(startPosition, stopPosition);
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch(scrollState){
					case SCROLL_STATE_FLING:
						imgLoader.lock();
						break;
					case SCROLL_STATE_IDLE:
						imgLoader.unlock();
						break;
					case SCROLL_STATE_TOUCH_SCROLL:
						imgLoader.lock();
						break;
					}
				}
			});
			ll.addView(headerView,lp);
			ll.addView(gridView);
			vf.addView(ll);
			viewFlipper.addView(vf);
		}
	}

	/**
	 * For each page, reads list/<code>.html, preferring the copy below external storage, and fills
	 * the grid when the text holds at least one '|'. The file time becomes pageupdate, so a recent
	 * file keeps loadPage from fetching again.
	 */
	private void initData(){
		viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		String text="";
		String filename="";
		for(int i=0;i<menus.length;i++){
			String m=menus[i].split(" ")[0];
			View view=viewFlipper.getChildAt(i);
			GridView gridView=(GridView) view.findViewWithTag("gridview_"+i);
			// getCacheDir() already yields an absolute path; the external candidate places that
			// same path below the external root.
			filename = getCacheDir() + "/list/" + m + ".html";
			File file=null;
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				file = new File(Environment.getExternalStorageDirectory(),filename);
				if (file.exists()) {
					filename=file.toString();
				}
			}
			file=new File(filename);
			if(file.exists()){ //如果檔案有存在則使用
 				text=wx.getfile(filename).trim();
 				// The text is kept without a trailing separator, the form appendPage joins new
 				// pages onto.
 				if(text.endsWith("|")){
					text=text.substring(0,text.length()-1);
				}
				if(!text.isEmpty()&&text.indexOf("|")>=0){
					// Hours since the epoch from the file time; loadPage treats more than 24 hours
					// before today's start as stale.
					pageupdate[i]=(int) (file.lastModified()/3600000);
 					pagetexts[i]=text;
					String[] items=text.split("\\|");
					LoaderAdapter adapter=new LoaderAdapter(this, gridView, items);
					gridView.setAdapter(adapter);
				}
 			}
		}
	}

	/**
	 * Raw Y change of the latest MOVE event, or -1 after a press at the top.
	 */
	int refreshMove=0;
	/**
	 * Hidden header offset in dp; multiplied by density it is both the header's negative height
	 * and its resting top margin.
	 */
	int refreshTop=-60;
	/**
	 * Last top margin in pixels set by moveHeader, flyHeader or Scrolling; above
	 * refreshTop*density means the header is out.
	 */
	int refreshMargin=0;
	/**
	 * Adds half of moveY to the header's top margin, never going below the hidden position. With
	 * density 2, margin -120 and moveY 40, the margin becomes -100. Pending retract messages are
	 * removed first so a running Scrolling loop does not pull the header against the finger.
	 */
	private void moveHeader(int moveY){
		refreshHandler.removeMessages(1);
		refreshHandler.removeMessages(0);
		View vf = viewFlipper.getChildAt(currentpage);
		View headerView = vf.findViewWithTag("header_"+currentpage);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		int i=(int) (lp.topMargin+moveY*0.5f);
		if(i<refreshTop*density){
			i=(int) (refreshTop*density);
		}
		refreshMargin=i;
		lp.topMargin=i;
		headerView.setLayoutParams(lp);
		headerView.invalidate();
		TextView tv=(TextView) headerView.findViewById(R.id.refresh_text);
		ImageView img=(ImageView) headerView.findViewById(R.id.refresh_img);
		ProgressBar pb=(ProgressBar) headerView.findViewById(R.id.refresh_pb);
		tv.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);
		// Past margin 0 the whole header is visible, so the text asks for release and the arrow
		// turns 180 degrees; dropping back below 0 clears the turn and restores the pull text.
		if(lp.topMargin>0)
		{
			tv.setText(R.string.refresh_release);
			if(refreshAnim==null){
				refreshAnim = new RotateAnimation(0, 180,
						img.getWidth() / 2, img.getHeight() / 2);
				refreshAnim.setFillAfter(true);
				refreshAnim.setDuration(200);
				img.startAnimation(refreshAnim);
			}
		}
		else
		{
			if(refreshAnim!=null){
				refreshAnim = null;
				img.clearAnimation();
			}
 			tv.setText(R.string.refresh_down);
		}
	}

	/**
	 * Runs on release: with the margin above 0 it shows the progress bar and reloads, leaving the
	 * header out until handler's code 3 calls Scrolling; otherwise it starts retracting at once.
	 */
	private void flyHeader(){
		View vf = viewFlipper.getChildAt(currentpage);
		View headerView = vf.findViewWithTag("header_"+currentpage);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		TextView tv=(TextView) headerView.findViewById(R.id.refresh_text);
		ImageView img=(ImageView) headerView.findViewById(R.id.refresh_img);
		ProgressBar pb=(ProgressBar) headerView.findViewById(R.id.refresh_pb);
		if(lp.topMargin>0) //可以刷新了
		{
			int i=lp.topMargin;
			refreshMargin=i;
			img.clearAnimation();
			if(refreshAnim!=null){
				refreshAnim = null;
 			}
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tv.setText(R.string.loading);
			reinitViews(true);
 		}
		else //返回
		{
 			Scrolling();
		}
	}
	@SuppressLint("HandlerLeak")
	Handler refreshHandler=new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == 1) { //update headerview
				Scrolling();
			}
		}
	};
	/**
	 * Retract step: the margin moves half the remaining distance to the hidden position, and the
	 * step is repeated every 10ms. For example, with a target of -120 and a start of 80, the
	 * margin goes 80, -20, -70, -95 and so on until it is within 1 px, where it is set hidden:
	 * halving alone never gets there.
	 */
	public void Scrolling(){
		boolean loop=false;
		View vf = viewFlipper.getChildAt(currentpage);
		View headerView = vf.findViewWithTag("header_"+currentpage);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		int i=lp.topMargin;
		// The +1 leaves room for integer halving, which stalls one pixel above the target.
		if(i>(int) (refreshTop*density)+1){
			i-=(i-(int) (refreshTop*density))/2;
			loop=true;
		}else{
			i=(int) (refreshTop*density);
		}
		refreshMargin=i;
		lp.topMargin=i;
		headerView.setLayoutParams(lp);
		if(loop){
			// Each step schedules the next after 10ms; the loop ends when the margin reaches the
			// hidden value.
			refreshHandler.sendEmptyMessageDelayed(1, 10);
		}
	}
	/**
	 * Waits 500ms, then runs loadPage off the UI thread and posts the text under code what; if the
	 * sleep is interrupted, nothing is posted.
	 */
	public void loadThread(final int what,final boolean reload){
		// the page is the one shown now: a tab selected meanwhile does not get its list
		final int page=currentpage;
		new Thread(){
			public void run(){
				try {
					Thread.sleep(500);
 					Message msg=new Message();
					msg.what=what;
					msg.arg1=page;
					msg.obj=loadPage(reload, page);
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Waits 1000ms, runs appendPage off the UI thread, and posts the joined list for the page that
	 * was shown when it started.
	 */
	public void appendThread(final int what){
		final int page=currentpage;
		new Thread(){
			public void run(){
				try {
					Thread.sleep(1000);
					Message msg=new Message();
					msg.what=what;
					msg.arg1=page;
					msg.obj=appendPage(page);
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Fetches the next numbered list page, joins it after the stored text with '|', stores the
	 * result in pagetexts and passes it to wx.saveHtml, returning the whole joined list for the
	 * grid.
	 */
	private String appendPage(int page) {
		String m;
 		if(page==catViewIndex&&currentcat!=0){
 			m = "cat-"+currentcat;
		}else{
			m=menus[page].split(" ")[0];
		}
		String text="";
		String url;
		// The counter is raised before the check: after a reload at 1 the first append asks for
		// page 2, and once it passes 10 every call returns "" and loadView leaves the grid as it
		// is.
		pageindexs[page]++;
		if(pageindexs[page]>10){
			return "";
		}
		// For example, with code n on page 3, the URL is listUrl + "n-3.html".
		url = listUrl + m + "-"+pageindexs[page]+".html";
		text=wx.geturl(url).trim();
		if(pagetexts[page].trim().endsWith("|")){
			pagetexts[page]=pagetexts[page].trim().substring(0,pagetexts[page].trim().length()-1);
 		}
 		if(pagetexts[page].trim()!=""){
			text=pagetexts[page].trim()+"|"+text.trim();
 		}
		// An empty fetch leaves a trailing separator after the join: "a|b" + "|" + "" gives
		// "a|b|", trimmed back to "a|b".
		if(text.endsWith("|")){
			text=text.substring(0, text.length()-1);
		}
		pagetexts[page]=text.trim();
		String filename=getCacheDir() + "/list/" + m + ".html";
		wx.saveHtml(filename, text);

		return text;
	}
	/**
	 * Returns the list text for a page, or "" when nothing new was fetched. Without reload the
	 * page is still fetched when it was never loaded or its stamp is more than 24 hours before
	 * today's start.
	 */
	private String loadPage(boolean reload, int page){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		int currenttime=0;
		try {
			// Formatting then parsing the date drops the time of day, giving the hour count at
			// local midnight; if parsing fails the value stays 0.
			currenttime=(int) (sdf.parse(sdf.format(new Date())).getTime()/3600000);
		} catch (ParseException e1) {
 		}
 		if(!reload){
 			Log.i("main","pageupdate:"+pageupdate[page]+" currtenttime:"+currenttime);
 			// For example, a stamp of 100 and a current value of 120 gives 20 and keeps the cache,
 			// while 130 gives 30 and forces a fetch.
 			if(pageupdate[page]==0||currenttime-pageupdate[page]>24){
 				reload=true;
 			}
		}

		String m;
		String filename;
		String url;
		String text="";
		if (reload) {
			if(page==catViewIndex&&currentcat!=0){
				m = "cat-"+currentcat;
			}else{
				m=menus[page].split(" ")[0];
			}
			filename = getCacheDir() + "/list/" + m + ".html";
			url = listUrl + m + "-1.html";
			text=wx.geturl(url).trim();
			// A reply without '|' counts as failed: no state changes, and "" is returned so the
			// grid keeps its old list.
			if(!text.isEmpty()&&text.indexOf("|")>=0){
				wx.saveHtml(filename, text);
				// A fresh page 1 restarts the append counter and replaces the stored text.
				pageindexs[page]=1;
				pagetexts[page]=text;
				pageupdate[page]=currenttime;
			}else{
				text="";
			}
		}
		return text;
	}

	/**
	 * Splits the text into records and either swaps them into the grid's existing adapter or
	 * creates one; the count is records + 1 to leave the last slot for the footer.
	 */
	private void loadView(String text, int page){
		if(text==null||text.isEmpty()){
			return;
		}
		viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		View view=viewFlipper.getChildAt(page);
		GridView gridView=(GridView) view.findViewWithTag("gridview_"+page);
		String[] items=text.split("\\|");
		if(gridView.getAdapter()!=null){
			LoaderAdapter adapter=(LoaderAdapter)gridView.getAdapter();
			adapter.itemArray=items;
			adapter.mCount=items.length+1;
			adapter.notifyDataSetChanged();
		}else{
			LoaderAdapter adapter=new LoaderAdapter(this, gridView, items);
			gridView.setAdapter(adapter);
		}
		return;
	}
	/**
	 * Binds records to tiles: positions below the record count show a record, and the last
	 * position shows a FooterView that starts appendThread when clicked. A record is id,name,two
	 * count fields,image key and optionally a last-update text.
	 */
	public class LoaderAdapter extends BaseAdapter{
		private Context mContext;
		private int mCount;
		private String[] itemArray;
		private boolean mBusy = false;
		private GridView gridview;
		public LoaderAdapter(Context context,GridView gridview,
							 String[] itemArray) {
			super();
			this.mContext = context;
			this.itemArray = itemArray;
			this.gridview = gridview;
			this.mCount=itemArray.length+1;
		}
		public void setFlagBusy(boolean busy){
			this.mBusy = busy;
		}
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// The footer is created anew each time rather than recycled, and it spans screenWidth.
			if (position >= mCount - 1) {
				final FooterView  footerView = new FooterView(parent.getContext());
				view = footerView;
				footerView.setLayoutParams(new AbsListView.LayoutParams(screenWidth, AbsListView.LayoutParams.WRAP_CONTENT));
				footerView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						footerView.setStatus(FooterView.LOADING);
						// Posted as code 2, which handler draws like a load.
						appendThread(2);
					}
				});
			} else{
				ViewHolder viewHolder;
				// A recycled footer has no ViewHolder tag, so a normal tile is inflated in its
				// place.
				if(convertView == null || convertView.getClass() == FooterView.class){
					LayoutInflater inflater = LayoutInflater.from(mContext);
					view = inflater.inflate(R.layout.layout_item, null);
					viewHolder = new ViewHolder();
					viewHolder.name = (TextView)view.findViewById(R.id.name);
					viewHolder.ch = (TextView)view.findViewById(R.id.ch);
					viewHolder.lastupdate = (TextView)view.findViewById(R.id.lastupdate);
					viewHolder.img=(ImageView) view.findViewById(R.id.img);
					viewHolder.itemid=(TextView) view.findViewById(R.id.itemid);
					view.setTag(viewHolder);
				} else{
					view = convertView;
					viewHolder = (ViewHolder)convertView.getTag();
				}
				// Here the position is always below the record count, so the modulo leaves it
				// unchanged.
				String[] fields=itemArray[(position)%itemArray.length].split(",");
				String id=fields[0];
				if(fields.length>=5){
					String name=fields[1];
					// Names holding "&#" entities are decoded by wx.u2c.
					if(name.indexOf("&#")>=0){
						name=wx.u2c(name);
					}
					if(name.length()>20){
						// Names are cut to their first 20 characters.
						name=name.substring(0, 20);
					}
					if(wx.isGB(parent.getContext())){ //如果系統在簡體狀態
						name=wx.f2j(name);
					}
					viewHolder.itemid.setText(fields[0]);
					viewHolder.name.setText(name);
					viewHolder.ch.setText(fields[2]+"篇"+fields[3]);
					// a five-field item has no last update
					viewHolder.lastupdate.setText(fields.length>5 ? fields[5] : "");
					// The image URL comes from the image key, while the cached copy is named by
					// the record id.
					String url=appUrl+"/pics/"+fields[4]+".jpe";
					String path = getCacheDir() + "/pics/"+id+".jpe";
					// Tagging the ImageView with its URL lets the callback find the view only if
					// it still shows this record after recycling.
					viewHolder.img.setTag(url);
					// An empty key or "0" means the record has no image.
					if(!fields[4].isEmpty()&&!fields[4].equals("0")){ //有圖片
						Drawable d = wx.loadImageFile(path);
						if(d!=null)
						{
							viewHolder.img.setImageDrawable(d);
						}else{
							imgLoader.loadDrawable(url, path, position, new ImgLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable, String imageUrl, String imagePath) {
									ImageView imageViewByTag = (ImageView) gridview.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										if(imageDrawable!=null){
											imageViewByTag.setImageDrawable(imageDrawable);
										}
									}
								}
							});
						}
					}
				}
			}
			return view;
		}
	}
	/**
	 * Holds a tile's views so a recycled view is bound without searching its children again.
	 */
	public static class ViewHolder{
		public TextView ch, name,lastupdate,itemid;
		public ImageView img;
	}
	@Override
	protected void onDestroy() {
		// Stops the progress timer so no tick messages arrive after the activity is gone.
		super.onDestroy();
		timer.cancel();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// history, bookmark and download all open MyActivity with type "0", "1" or "2"; every item
		// that leaves cancels the progress timer first.
		int id = item.getItemId();
		if(id==R.id.history){
			Intent intent=new Intent(MainActivity.this,MyActivity.class);
			intent.putExtra("type","0");
			if(timer!=null){
				timer.cancel();
			}
			startActivity(intent);
		}
		if(id==R.id.bookmark){
			Intent intent=new Intent(MainActivity.this,MyActivity.class);
			intent.putExtra("type","1");
			if(timer!=null){
				timer.cancel();
			}
			startActivity(intent);
		}
		if(id==R.id.download){
			Intent intent=new Intent(MainActivity.this,MyActivity.class);
			intent.putExtra("type","2");
			if(timer!=null){
				timer.cancel();
			}
			startActivity(intent);
		}
		if(id==R.id.comment){
			Intent intent=new Intent(MainActivity.this,CommentActivity.class);
			if(timer!=null){
				timer.cancel();
			}
			startActivity(intent);
		}
		if(id==R.id.checkversion){
			// true asks for a dialog even when no newer version exists.
			checkVersion(true);
		}
 
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Selecting the tab runs onTabSelected, or onTabReselected when it is already the selected
	 * tab, which reloads that page.
	 */
	public void moveTab(int t){
		final ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tab=actionBar.getTabAt(t);
		tab.select();
	}

	/**
	 * Tapping the current tab again forces a fresh load of its page.
	 */
	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
			FragmentTransaction transaction) {
		if(viewFlipper!=null && viewFlipper.getChildCount()>tab.getPosition()){
 			currentpage=tab.getPosition();
 			reinitViews(true);
		}
 	}

	/**
	 * Makes the tab's page current, hides its header, starts a load when its grid has no children,
	 * resets imgLoader and shows the page. The child-count guard covers tabs selected before
	 * initViews has built the pages.
	 */
	@Override
	public void onTabSelected(
			android.support.v7.app.ActionBar.Tab tab,
			FragmentTransaction transaction) {

		if(viewFlipper!=null && viewFlipper.getChildCount()>tab.getPosition()){
			if(showingcat==0){
				currentpage=tab.getPosition();
				View vf = viewFlipper.getChildAt(currentpage);
				View header=vf.findViewWithTag("header_"+currentpage);
				if(header!=null){
					LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)header.getLayoutParams();
					lp.topMargin=(int)(refreshTop*density);
					header.setLayoutParams(lp);
				}
				GridView gv=(GridView) vf.findViewWithTag("gridview_"+currentpage);
				// No children means no list has been drawn yet; loadThread then fetches only when
				// the cache is missing or stale.
				if(gv.getChildCount()==0){
					loadThread(1,false);
				}
				imgLoader.reset();
				viewFlipper.setDisplayedChild(currentpage);
			}
 		}
		showingcat=0;
	}

	@Override
	public void onTabUnselected(
			android.support.v7.app.ActionBar.Tab tab,
			FragmentTransaction transaction) {
	}

	/**
	 * These four animations slide a page by its own width over 300ms, speeding up; swipes pair one
	 * in with one out in the swipe's direction.
	 */
	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		outtoRight.setDuration(300);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromLeft.setDuration(300);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	protected Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		inFromRight.setDuration(300);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	@Override
	public void onRefresh() {
		loadThread(1,true);
	}
	//下拉刷新视图
	public class SwipeRefresh extends SwipeRefreshLayout{
		public SwipeRefresh(Context context){
			super(context);
		}
		@Override
		public boolean canChildScrollUp(){
			boolean result=true;
			GridView gv=(GridView)this.getChildAt(0);
			if(gv!=null){
				View v = gv.getChildAt(gv.getFirstVisiblePosition());
				if (v != null&&v.getTop()==0) {
					result=false;
				}else{
					result= true;
				}
			}
			return result;
		}
	}

	/**
	 * Fetches appUrl + "/store/data.html" off the UI thread; code 11 makes showVersion show a
	 * dialog even without a newer version, code 10 only when there is one.
	 */
	private void checkVersion(boolean showno){
		new Thread(){
			public void run(){
				Message msg=new Message();
				if(showno){
					msg.what=11;
				}else{
					msg.what=10;
				}
				msg.obj=wx.geturl(appUrl+"/store/data.html");
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Parses the '|'-separated version text: field 1 is the version, 2 the alert type, 3 the
	 * download URL, 4 a message and 5 a text saved as "ADS"; field 0 is not read. A text without
	 * '|' is ignored.
	 */
	public void showVersion(String versionInfo,boolean showno){
		Log.i("main","str:"+versionInfo);
		if(versionInfo==null||versionInfo.isEmpty()||versionInfo.indexOf("|")<0){
			return;
		}else{
			String v="1.0";
			try {
				v = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			String[] vers = versionInfo.split("\\|");
			String ver="";
			if (vers.length > 1)
				ver = vers[1];
			String type="";
			if (vers.length > 2)
				type = vers[2];
			newVersionUrl="";
			if (vers.length > 3) {
				newVersionUrl = vers[3];
			}
			String text="";
			if (vers.length > 4) {
				text = vers[4];
			}
			text=text.trim();
			String ads = "";
			if (vers.length > 5) {
 				ads = vers[5].trim();
			}
			if (ads != null&&!ads.isEmpty()){
				wx.saveSetting(MainActivity.this, "ADS", ads);
			}
			// A saved SkipVersion keeps automatic checks from showing that version again.
			String skipVersion = wx.getSetting(MainActivity.this,"SkipVersion");
			int alertType=0;
			int skipbuild=0;
			if(!type.isEmpty()){
				alertType=Integer.parseInt(type);
			}
			if (skipVersion != null && !skipVersion.isEmpty()) {
				skipbuild=wx.versionInt(skipVersion);
			}
			int newbuild=wx.versionInt(ver);
			int build=wx.versionInt(v);
			boolean newversion=false;
			if(newbuild>build){
				newversion=true;
			}
			Log.i("main","ver:"+build+" new ver:"+newbuild+" skip ver:"+skipbuild+" type:"+type);
			// Automatic checks alert only for a newer version that beats the skipped one with an
			// alert type above 0; a menu check always shows a dialog.
			if ((newversion&&newbuild > skipbuild&&alertType>0)||showno) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				if(newversion){
					alert.setTitle(getResources().getString(R.string.version_new) + ver);
					String tt=getResources().getString(R.string.version_download);
					if(!text.isEmpty()){
						// The server message goes above the standard download prompt.
						tt=text+"\r\n"+tt;
					}
					alert.setMessage(tt);
					alert.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									if (!newVersionUrl.isEmpty()) {
										// The dialog comes first: the download closes it when done.
										showWaitDialog();
										try {
											new Thread(new Runnable() {
												public void run() {
													try {
														downloadNewVersion();
													} catch (Exception e) {
														// a failed download closes the wait dialog and stops its ticks
														timer.cancel();
														fileLength=-1;
														if(dialog!=null) dialog.dismiss();
													}
												}
											}).start();
										} catch (Exception e) {
										}
									}
								}
							});
				}else if(showno){
					alert.setTitle(R.string.version_none);
					alert.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
								}
							});
				}
				// Type 1 offers Cancel and saves this version as skipped before the user answers,
				// so later automatic checks compare against it.
				if(alertType==1){ //暫時指定 1 顯示可選
					wx.saveSetting(MainActivity.this, "SkipVersion",ver);
					alert.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
								}
							});
				}
				alert.create();
				alert.show();
			}
		}
	}
	/**
	 * Posts progress ticks while a download runs; once cancelled it cannot be reused, so
	 * showWaitDialog replaces it.
	 */
	Timer timer=new Timer();
	public void checkDownload(){
		// For example, fileLoad 5120 of fileLength 10240 shows 50%. fileLoad grows by the bytes
		// of each read.
		if(dialog!=null&&fileLength>0&&fileLoad>0){
			String str=getResources().getString(R.string.version_downloading);
			dialog.setMessage(str+" "+(fileLoad * 100L / fileLength)+"%");
		}
	}
	/**
	 * Shows the progress dialog and starts ticks only when external storage is mounted; otherwise
	 * downloadNewVersion opens a web page instead.
	 */
	public void showWaitDialog(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.version_downloading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();
			// The progress task is scheduled only while no download has set a length. A cancelled
			// Timer and a scheduled TimerTask cannot be scheduled again, so each download gets new ones.
			if(fileLength<0){
				timer.cancel();
				timer=new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Posts code 9 every 500ms, first after 500ms, from the timer thread;
						// handler runs checkDownload on the UI thread.
						handler.sendEmptyMessage(9);
					}
				},500,500);
			}
		}
	}
	/**
	 * Runs on a worker thread. With external storage it saves the file there under a temp name,
	 * then closes the progress dialog and offers the file for install only if its signatures match
	 * this app. For example, ".../app-2.apk" gives a temp file with prefix "app-2" and suffix
	 * ".apk".
	 */
	private void downloadNewVersion() throws Exception {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String filename = newVersionUrl.substring(newVersionUrl.lastIndexOf("/") + 1);
			String fileext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
 			File temp = File.createTempFile(filename.split("\\.")[0], "." + fileext, Environment.getExternalStorageDirectory());
			URL url = new URL(newVersionUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			// Content length is -1 when the server sends none, and checkDownload then shows no
			// percent.
			fileLength = conn.getContentLength(); //文件全长
			fileLoad=0;
			InputStream is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			tempFile=temp.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(temp);
			byte[] buf = new byte[128];
			try {
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					fileLoad+=numread;
					fos.write(buf, 0, numread);
				} while (true);
			} finally {
				fos.close();
				is.close();
			}
			timer.cancel();
			// Back to -1 so the next showWaitDialog schedules new ticks.
			fileLength=-1;
			dialog.cancel();
			dialog.dismiss();
			if (isSignedAsThisApp(temp)) {
				openFile(temp);
			} else {
				// A file whose package or signatures differ is deleted rather than opened.
				temp.delete();
			}
		}else{
			String u=newVersionUrl.substring(0,newVersionUrl.lastIndexOf("/"))+"/download.html";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse (u));
			startActivity(i);
		}
	}

	/**
	 * False when the archive cannot be read, has no signatures or has another package name;
	 * otherwise true only when the installed app has signatures and both arrays match element by
	 * element, in order.
	 */
	private boolean isSignedAsThisApp(File apk){
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Asks the system to view the file as an Android package archive through a file URI, in a new
	 * task.
	 */
	private void openFile(File f){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri path = Uri.fromFile(f);
		intent.setDataAndType(path, "application/vnd.android.package-archive");
		this.startActivity(intent);
	}

	public void delFile(){
		File f=new File(tempFile);
		if(f.exists()){
			f.delete();
		}
	}

}
