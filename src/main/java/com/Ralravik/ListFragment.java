/*
 * Shows a horizontally paged set of tabs, where each page holds a three-column grid of items
 * parsed from pipe-separated list text. onCreateView builds the tab strip and one header-plus-grid
 * page per menu entry, wires the paging gestures, and fills up to five pages from cached list
 * files. Background threads (loadThread, appendThread, reinitViews) produce list text for a page
 * number and post it to handler, which calls loadView to fill the grid tagged with that number.
 * Shared fields tie touch handling, tab selection and loading together: currentpage, smoothscroll,
 * refreshMargin, and the per-page pageindexs and pagetexts. Pulling a grid's header down past its
 * hidden margin forces a reload, and pulling the footer up asks for the next list page, which is
 * appended.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ListFragment extends Fragment {
	
	/**
	 * The inflated root. Tab lookups go through it, so it must be set before any of the init
	 * methods run.
	 */
	View parentView;
	Context context;
	/**
	 * Position of the latest ACTION_DOWN, written by both the pager and the grid touch listeners.
	 * The ACTION_UP direction test and onFling compare the finger's current x with touchx.
	 */
	float touchx,touchy;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false, because the fragment manager adds the returned view to
		// the container itself.
		parentView = inflater.inflate(R.layout.fragment_list, container, false);
		
		context = parentView.getContext();
		
		hs = (HScroll)parentView.findViewById(R.id.list_scroll);
		layout = (LinearLayout)parentView.findViewById(R.id.list_layout);
		
		// screenWidth is both the width of each page and the scroll distance between pages.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		
		
		// Each entry must contain a space. The part before it is the list key used in file names
		// and URLs, and the part after it is the tab label.
		menus = getResources().getStringArray(R.array.mainmenu);
		// Every page starts at list page 1 with no stored text. The last tab (catViewIndex) is the
		// one showCat reuses for a category list.
		pageindexs = new int[menus.length];
        pagetexts = new String[menus.length];
        catViewIndex = menus.length - 1;
        for(int i=0; i< menus.length; i++){
        	pagetexts[i] = "";
        	pageindexs[i] = 1;
        }
		
		((MainFragmentActivity)getActivity()).checkVersion(false);
		
		// An empty ClearHistory value triggers the history clear and then saves "1", so a later
		// start that reads "1" skips it.
		String clearhistory = wx.getSetting(this.context, "ClearHistory");
		
		if(clearhistory.isEmpty()){
			//clear history
			db.clearHistory(this.context);
			wx.saveSetting(context, "ClearHistory", "1");
		}
		
		// The order matters: initTabs needs menus and density, and initScroll and initData look up
		// the grids that initViews creates.
		initActionBar();
		initDirs();
		initTabs();
		initViews();
		initScroll();
		initData();

		return parentView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Forces a fresh load of the current page and restores the pager to the selected tab each
		// time the fragment returns to the foreground.
		reinitViews(true);
		scrollToSelectTab();
	}
	
	@SuppressLint("NewApi")
	private void initActionBar(){
		// Relies on the activity having already set a custom action bar view that contains
		// actionbar_title and actionbar_bt.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false); 
	    actionBar.setHomeButtonEnabled(false);  
		
		View view = actionBar.getCustomView();
		TextView tv = (TextView)view.findViewById(R.id.actionbar_title);
		tv.setText(this.getResources().getString(R.string.app_name));
		Button bt = (Button)view.findViewById(R.id.actionbar_bt);
		// INVISIBLE rather than GONE, so the button still takes its space and the title keeps its
		// position.
		bt.setVisibility(View.INVISIBLE);
		
	}
	
	HScroll hs;
	LinearLayout layout;
	int screenWidth, screenHeight;
	float density;
	String[] menus;
	int currentpage, lastpage, currentcat;
	int[] pageindexs;
	String[] pagetexts;
	int footerHeight = 0;
	/**
	 * A false smoothscroll marks a page snap in progress: the next onScrollChanged that lands near
	 * a page start updates the tabs and sets it back to true. temp switches loadPage to the /temp/
	 * URL.
	 */
	boolean smoothscroll = true, temp = false;
	/**
	 * footerloading stops further footer clicks until loadView gets text. scrollingtop is true
	 * during a drag that began with the grid at its top, and it keeps getView from starting image
	 * loads.
	 */
	boolean footerloading = false, scrollingtop = false, scrollingbottom = false, scrolling = false;
	/**
	 * Reset to false on every grid touch; an item click opens ItemActivity only while it is false.
	 */
	boolean itemcancel = false;
	int downloading;
	int viewheight;
	String ver;
	GridView gridView;
	SearchView searchView;
	GestureDetector gestureDetector = null;
	int scrollWidth;
	
	private void initScroll(){
		
		// Equal to screenWidth, so the snap arithmetic here matches the page arithmetic that uses
		// screenWidth.
		scrollWidth = this.getResources().getDisplayMetrics().widthPixels;
        gestureDetector =new GestureDetector( this.context, new HsGestureDetector());
		
		hs.setScrollViewListener(new HScroll.HScrollViewListener() {
            @Override
            public void onScrollChanged(HScroll scrollView, int x, int y,
                    int oldx, int oldy) {
            	
            	// A remainder under 5 means the scroll has reached a page start. Only snaps that
            	// cleared smoothscroll act on it. With a width of 1080, x = 2160 gives page 2.
            	if((x%scrollWidth<5) && !smoothscroll){
            		
            		currentpage = x / screenWidth;
            		moveTab(currentpage);
            		smoothscroll = true;
            	}
            }
        });
		
		hs.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Non-UP events return false so HScroll still follows the finger; only ACTION_UP
				// is consumed here.
				boolean result = true;
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					touchx = event.getX();
					touchy = event.getY();
				}
				
				// A fling is handled by HsGestureDetector, which does its own snap, so the
				// quarter-page rule below is skipped.
				if(gestureDetector.onTouchEvent(event))
                  return true;
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Finger moved left: going more than a quarter page past the current start
					// snaps forward. With a width of 1080 and scrollX 2500, the offset is 340 >
					// 270, so it scrolls 740 to 3240; an offset of 200 would scroll back to 2160.
					if(event.getX() < touchx){
						//moving left
						if((hs.getScrollX()%scrollWidth) > (scrollWidth/4)){
							smoothscroll = false;
							hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%scrollWidth), 0);
						}else{
							hs.smoothScrollBy(-(hs.getScrollX()%scrollWidth), 0);
						}
					}else{
						//moving right
						if((scrollWidth-(hs.getScrollX()%scrollWidth)) > (scrollWidth/4)){
							smoothscroll = false;
							hs.smoothScrollBy(-(hs.getScrollX()%scrollWidth), 0);
						}else{
							hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%scrollWidth), 0);
						}
					}
				}else{
					result = false;
				}
				
				return result;
			}
			
		});
	}
	
	/**
	 * Marks the tab at index currentpage as selected and brings it into view in the tab strip. The
	 * visible window of the strip runs from hst to hsp.
	 */
	public void moveTab(int tab){
		smoothscroll = false;
		
		HScroll h = (HScroll)parentView.findViewById(R.id.tabs_scroll);
		int hst = h.getScrollX();
		int hsp = hst + screenWidth;
		LinearLayout ll = (LinearLayout)parentView.findViewById(R.id.list_tabs);
		for(int i=0; ll!=null && i<ll.getChildCount(); i++){
			TextView tv = (TextView)ll.getChildAt(i);
			if(currentpage == i){
				tv.setSelected(true);
				// A tab left of the window is scrolled to 20 px before its left edge; a tab past
				// the right edge moves the strip on by one tab width.
				if(tv.getLeft() < hst)
					h.scrollTo(tv.getLeft() - 20, 0);
				else if(tv.getRight() > hsp)
					h.scrollBy(tv.getWidth(), 0);
			}else
				tv.setSelected(false);
		}
		// Every tab change reloads the newly selected page.
		reinitViews(true);
	}
	
	/**
	 * Recovers currentpage from the selected tab; if several are selected, the last one wins. It
	 * then moves the pager to that page.
	 */
	public void scrollToSelectTab(){
		LinearLayout ll = (LinearLayout)parentView.findViewById(R.id.list_tabs);
		for(int i=0; i<ll.getChildCount(); i++){
			TextView tv = (TextView)ll.getChildAt(i);
			if(tv.isSelected()){
				currentpage = i;
			}
		}
		
		// on the main thread, once the layout has widths
		hs.postDelayed(new Runnable() {
	    	
	        @Override
	        public void run() {
	        	hs.scrollTo(screenWidth * currentpage, 0);
	        }
	    }, 100);
		
	}
	
	/**
	 * A page of -1 means "the page under the current scroll". It is read 300 ms later on the Timer
	 * thread and handed back through message 50, so the jump and the tab update happen in the
	 * handler.
	 */
	private void HsScrollPage(int page){
		if(hs != null){
			if(page==-1){
				Timer timer = new Timer();
			    timer.schedule(new TimerTask() {
			    	
			        @Override
			        public void run() {
			        	Message msg = new Message();
						msg.what = 50;
						// Integer division rounds down: scrollX 2500 with width 1080 gives page 2.
						msg.obj = hs.getScrollX() / scrollWidth;
						handler.sendMessage(msg);
			        }
			    }, 300);
			}else{
				hs.scrollTo(screenWidth * page, 0);
				moveTab(page);
			}
		}
	}
	
	/**
	 * Cache subfolder names. list holds the cached list files that loadPage and initData read, and
	 * pics holds the item pictures used in getView.
	 */
	String[] dirs = new String[]{"list","pics","book","text","texts"};
	
	private void initDirs(){
		File cacheDir = this.getActivity().getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			for(int i=0; i<dirs.length; i++){
				// This path is the full internal cache path placed under the external storage
				// root, not the cache directory itself.
				File listpath = new File(sdDir, cacheDir.getAbsolutePath()+"/"+dirs[i]+"/");
				if(!listpath.exists()){
					listpath.mkdirs();
				}
			}
		}
		// The internal cache subfolders are created whether or not external storage is mounted.
		for(int i=0; i<dirs.length; i++){
			File listpath = new File(cacheDir, "/"+dirs[i]+"/");
			if(!listpath.exists()){
				listpath.mkdirs();
			}
		}
	}
	
	private void initTabs(){
		
		this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		LinearLayout ll = (LinearLayout)parentView.findViewById(R.id.list_tabs);
		
		// Splits the screen evenly, minus the 4 dp margin on each side. Example: 1080 px, 4 menus
		// and density 2 give 270 - 16 = 254 px per tab. With more than five menus, the tabs wrap
		// their text and the strip scrolls.
		int w = screenWidth / menus.length - (int)(8 * density);
		
		if(menus.length>5)
			w = LinearLayout.LayoutParams.WRAP_CONTENT;
		
		for(int i=0; i< menus.length; i++){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int)(4 * density);
			lp.rightMargin = (int)(4 * density);
			
			TextView tv = new TextView(context);
			tv.setPadding(5, 5, 5, 5);
			tv.setTextAppearance(context, R.style.TabStyle);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.tabbg);
			tv.setTextColor(this.getResources().getColorStateList(R.color.tabcolor));
			String itemmenu = menus[i];
			String itemname = itemmenu.split(" ")[1];
			tv.setText(itemname);
			// The Integer tag is the page index, read back by the click handler and matched by
			// showCat's findViewWithTag(catViewIndex).
			tv.setTag(i);
			// currentpage is still 0 here on first creation, so the first tab starts out selected.
			if(currentpage == i)
				tv.setSelected(true);
			tv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View tabView) {
					int np = (Integer)tabView.getTag();
					currentpage = np;
					LinearLayout ll = (LinearLayout)parentView.findViewById(R.id.list_tabs);
					for(int i=0; i< menus.length; i++){
						TextView tv = (TextView)ll.getChildAt(i);
						if(currentpage == i)
							tv.setSelected(true);
						else
							tv.setSelected(false);
					}
					
					//set tab header top
					View header = layout.findViewWithTag("header_"+currentpage);
					if(null != header){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
						lp.topMargin = (int)(refreshTop * density);
						header.setLayoutParams(lp);
					}
					
					GridView gv = (GridView)layout.findViewWithTag("gridview_"+currentpage);
					
					// Loads an empty page only; reload false lets loadPage use the cached file.
					if (gv.getChildCount() == 0) 
						loadThread(false);
					
					// Skipped while a snap is already moving the pager there, for example when a
					// swipe triggered this selection through moveTab.
					if(smoothscroll) hs.smoothScrollTo(scrollWidth * currentpage, 0);
					smoothscroll = true;
					imgLoader.reset();
				}
				
			});
			
			ll.addView(tv, lp);
		}
	}
	
	/**
	 * Copies currentpage into page before the thread starts, so a later tab change cannot redirect
	 * this result. Message 4 also makes the handler ease the header back.
	 */
	private void reinitViews(boolean reload){
		imgLoader.reset();
		reloadImg = true;
		this.getActivity().setTitle(R.string.app_name);
		final int page = currentpage;
		Thread thread = new Thread(){
			public void run(){
				Message msg = new Message();
				msg.what = 4;
				msg.arg1 = page;
				String list = loadPage(reload, page);
				msg.obj = list;
				handler.sendMessage(msg);
			}
		};
		thread.start();
		
	}
	
	/**
	 * Builds one vertical page per menu entry, a screen wide. The header and grid inside it are
	 * tagged header_i and gridview_i, which is how every other method finds them.
	 */
	private void initViews(){
		currentpage = 0;
		for(int i=0; i<menus.length; i++){
			final LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			ll.setTag(i);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			View header = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
			// refreshTop is -60, so the header is 60 dp tall with a -60 dp top margin, which hides
			// it above the page. At density 2 that is a height of 120 and a margin of -120.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -(int)(refreshTop*density));
			lp.topMargin = (int)(refreshTop * density);
			header.setTag("header_"+i);
			
			GridView gv = new GridView(context);
			gv.setTag("gridview_"+i);
			LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			// loadView pads the item list to this column count.
			gv.setNumColumns(3);
			gv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gv.setVerticalSpacing(1);
			gv.setCacheColorHint(Color.TRANSPARENT);
			gv.setFadingEdgeLength(0);
			gv.setLayoutParams(gp);
			
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					if(!itemcancel) {
						Intent intent = new Intent(context, ItemActivity.class);
						// Reads the item's id, name and update text from the fields getView filled
						// in.
						intent.putExtra("itemid", ((TextView)v.findViewById(R.id.itemid)).getText());
						intent.putExtra("itemname", ((TextView)v.findViewById(R.id.name)).getText());
						intent.putExtra("itemupdate", ((TextView)v.findViewById(R.id.lastupdate)).getText());
						startActivity(intent);
					}
				}
				
			});
			
			gv.setOnTouchListener(new View.OnTouchListener(){
		
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// y is the top of the first visible child. A value of 0 (or an empty grid) is
					// taken to mean the grid is scrolled to its top, where a downward drag becomes
					// a header pull.
					GridView gv = (GridView)v;
					int y = 0;
					itemcancel = false;
					if(gv.getChildCount() > 0)
						y = gv.getChildAt(0).getTop();
					
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						lastpage = currentpage;
						touchx = event.getX();
						touchy = event.getY();
						if(y==0) {
							refreshMove = -1;
							scrollingtop = true;
							lastY = (int)event.getRawY();
						}
						
						// A bottom pull starts only when the last item is visible and its bottom
						// is inside the grid.
						if(gv != null && gv.getCount() > 0 && (gv.getLastVisiblePosition() == (gv.getCount() - 1))){
							View viewLastItem = gv.getChildAt(gv.getChildCount() - 1);
							if(viewLastItem.getBottom() <= gv.getHeight()) {
								footerMove = -1;
								scrollingbottom = true;
								lastBY = (int)event.getRawY();
							}
						}
						
						break;
					case MotionEvent.ACTION_MOVE:
						lastpage = currentpage;
						// refreshMove is measured from the previous move event, while footerMove
						// is measured from lastBY, which is set only on ACTION_DOWN.
						refreshMove = (int)event.getRawY() - lastY;
						footerMove = (int)event.getRawY() - lastBY;
						lastY = (int)event.getRawY();
						if(y == 0 && refreshMove > -1){
							scrollingtop = true;
							moveHeader(refreshMove);
						}
						// An upward drag while the header is still pulled out pushes it back, with
						// the step scaled by density.
						if(refreshMove < 0 && refreshMargin > (refreshTop*density)){
							moveHeader((int)(refreshMove*density));
						}else if(scrollingbottom){
							moveFooter(footerMove);
						}
						break;
					case MotionEvent.ACTION_UP:
						scrollingtop = false;
						lastBY = 0;
						if(scrollingbottom) {
							scrollingbottom = false;
							resetFooter();
						}
						// The header is released if it is pulled out or if the last move was not
						// upward. The release acts on lastpage, the page under the finger.
						if(refreshMargin > (refreshTop * density) || refreshMove > -1)
							flyHeader(lastpage);
						break;
					default:
						break;
					}
					
					// Returns false so the grid still scrolls and delivers item clicks.
					return false;
				}
				
			});
			
			gv.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					switch(scrollState){
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						scrolling = false;
						imgLoader.unlock();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						scrolling = true;
						imgLoader.lock();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						scrolling = true;
						imgLoader.lock();
						break;
					default:
						break;
					}
					
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					// The visible range is widened by 3 on each side. For first 6 and 9 visible,
					// images load for positions 3 to 18.
					startPosition = firstVisibleItem - 3;
					stopPosition = firstVisibleItem + visibleItemCount + 3;
					
					imgLoader.setLimit(startPosition, stopPosition);
					
				}
			});
			
			ll.addView(header, lp);
			ll.addView(gv);
			
			layout.addView(ll);
		}
		
	}
	
	private void initData(){
		
		// Fills at most the first five pages from cached list files at startup, without using the
		// network.
		for(int i=0; (i < 5) && (i < menus.length); i++){
			String m = menus[i].split(" ")[0];
			GridView gv = (GridView)layout.findViewWithTag("gridview_"+i);
			String filename = this.getActivity().getCacheDir()+"/list/"+m+".html";
			String text = wx.getfile(filename).trim();
			if(text.endsWith("|"))
				text = text.substring(0, text.length()-1);
			// Text is accepted only if it contains a "|". After the trailing one is removed,
			// "a|b|" becomes "a|b". The stored text is what appendPage extends.
			if((!text.isEmpty()) && (text.indexOf("|")>=0)){
				pagetexts[i] = text;
				String[] items = text.split("\\|");
				LoaderAdapter adapter = new LoaderAdapter(context, gv, items);
				gv.setAdapter(adapter);
			}
		}
	
	}
	
	
	/**
	 * refreshTop is the hidden header margin in dp and is multiplied by density wherever it is
	 * used. refreshMargin mirrors the header's latest top margin. footerBottom is the footer pull
	 * threshold in raw pixels.
	 */
	int refreshMove = 0, refreshTop = -60, lastY, refreshMargin=0;
	int footerMove = 0, footerBottom = 60, lastBY;
	Animation refreshAnim;
	
	private void moveHeader(int moveY){
		// Cancels any pending easing step so the drag is not undone while it is in progress.
		handler.removeMessages(11);
		
		View viewHeader = layout.findViewWithTag("header_"+currentpage);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHeader.getLayoutParams();
		// The header moves by half the drag and is clamped at the hidden position. At density 2, a
		// margin of -120 and a drag of 40 give -100.
		int matop = lp.topMargin + (int)(moveY * 0.5f);
		if(matop < (int)(refreshTop * density)) matop = (int)(refreshTop * density);
		refreshMargin = matop;
		lp.topMargin = matop;
		viewHeader.setLayoutParams(lp);
		viewHeader.invalidate();
		TextView tv = (TextView)viewHeader.findViewById(R.id.refresh_text);
		ImageView img = (ImageView)viewHeader.findViewById(R.id.refresh_img);
		ProgressBar pb = (ProgressBar)viewHeader.findViewById(R.id.refresh_pb);
		tv.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);
		
		// Once the header is fully shown (margin above 0), the arrow turns 180° once; a non-null
		// refreshAnim records that it has turned.
		if(lp.topMargin > 0){
			 tv.setText(R.string.refresh_release);
			 if(refreshAnim==null){
				 refreshAnim = new RotateAnimation(0f,180f,img.getWidth()/2,img.getHeight()/2);
				 refreshAnim.setFillAfter(true);
				 refreshAnim.setDuration(200);
				 img.startAnimation(refreshAnim);
			 }
		}else{
			if(refreshAnim!=null){
				refreshAnim = null;
				img.clearAnimation();
			}
			tv.setText(R.string.refresh_down);
		}
	}
	
	private void moveFooter(int moveY){
		// Only the size of the drag counts. Each move adds a third of the distance from the down
		// position to the bottom margin.
		if(moveY<0) moveY = -moveY;
		FooterView footerView = (FooterView)layout.findViewWithTag("footer_"+currentpage);
		if(footerView != null){
			LinearLayout ll = (LinearLayout)footerView.getChildAt(0);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
			
			int h = lp.bottomMargin + (moveY / 3);
			// Reaching 60 px clicks the footer, which starts appendThread. footerloading, set by
			// that click, stops repeated clicks. The margin is capped at 180 px.
			if(h >= footerBottom){
				if(!footerloading) footerView.callOnClick();
			}
			if(h >= (footerBottom*3)) h = footerBottom*3;
			lp.bottomMargin = h;
			ll.setLayoutParams(lp);
		}
	}
	
	/**
	 * Called on release, so the pulled-out footer snaps back to its normal position.
	 */
	private void resetFooter(){
		FooterView footerView = (FooterView)layout.findViewWithTag("footer_"+currentpage);
		if(footerView != null){
			LinearLayout ll = (LinearLayout)footerView.getChildAt(0);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
			lp.bottomMargin = 0;
			ll.setLayoutParams(lp);
		}
	}
	
	private void flyHeader(int page){
		View header = layout.findViewWithTag("header_"+page);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		TextView tv = (TextView)header.findViewById(R.id.refresh_text);
		ImageView img = (ImageView)header.findViewById(R.id.refresh_img);
		ProgressBar pb = (ProgressBar)header.findViewById(R.id.refresh_pb);
		
		// A fully shown header switches to the loading state and forces a reload; the handler's
		// code 4 then eases it back. Any smaller pull just eases back at once.
		if(lp.topMargin > 0){
			int i = lp.topMargin;
			refreshMargin = i;
			img.clearAnimation();
			if(refreshAnim!=null) refreshAnim = null;
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tv.setText(R.string.loading);
			reinitViews(true);
		}else
			Scrolling();
	}
	
	public void Scrolling() {
		// Acts on the header of currentpage.
		View header = layout.findViewWithTag("header_"+currentpage);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		
		boolean repeat = false;
		int y = lp.topMargin;
		if(y > (int)(refreshTop * density) + 1){
			// Each step halves the distance to the hidden position. With density 2 (hidden at
			// -120), a margin of 0 becomes -60, then -90, then -105. The step repeats every 1 ms
			// through message 11 until the header is within 1 px, where it is set hidden: halving
			// alone never gets there.
			y = y - ((y - (int)(refreshTop * density)) / 2);
			repeat = true;
		}else
			y = (int)(refreshTop*density);
		
		// Keeps refreshMargin in step, so the touch listener's "header pulled out" test sees the
		// eased position.
		refreshMargin = y;
		lp.topMargin = y;
		header.setLayoutParams(lp);
		
		if(repeat)
			handler.sendEmptyMessageDelayed(11, 1);
	}
	
	int showingcat = 0, catViewIndex = 0;
	
	/**
	 * Snaps by the direction from the ACTION_DOWN x to the fling's end. A finger moving right
	 * returns to the current page start; a finger moving left goes on to the next one.
	 */
	class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
        	
        	float x1 = touchx;
        	float x2 = e2.getX();
        	
        	Log.i("comic", "x1:"+x1+" x2:"+x2);
        	
        	if(x1 < x2){
        		// Cleared so onScrollChanged updates currentpage and the tabs when the snap ends.
        		smoothscroll = false;
        		hs.smoothScrollBy(-(hs.getScrollX()%screenWidth), 0);
        	}else{
        		smoothscroll = false;
        		hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%screenWidth), 0);
        	}
        	
                return true;
        }
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// Message codes: 1 comes from loadThread, 3 from appendThread and 4 from reinitViews,
			// and all of them carry list text, with its page in arg1. Code 4 also starts easing the
			// header back. Code 11 is one easing step. Code 50 carries a page number to snap to.
			if(msg.what <= 4){
				// loadView ignores empty text, so a failed load leaves the grid as it was.
				loadView((String)msg.obj, msg.arg1);
				if(msg.what == 4) Scrolling();
			}
			
			if(msg.what == 11)
				Scrolling();
			
			if(msg.what == 50){
				HsScrollPage((Integer)msg.obj);
			}
			
		}
		
	};
	
	/**
	 * With reload false, loadPage may answer from the cached list file.
	 */
	public void loadThread(final boolean reload){
		// the page is the one shown now: a tab tapped meanwhile does not get its list
		final int page = currentpage;
		Thread thread = new Thread(){
			public void run(){
				try {
					Thread.sleep(100);
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = page;
					String text = loadPage(reload, page);
					msg.obj = text;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * The text this produces is the whole accumulated list, so loadView replaces the grid's items
	 * rather than adding to them.
	 */
	public void appendThread(){
		final int page = currentpage;
		Thread thread = new Thread(){
			public void run(){
				try {
					Thread.sleep(100);
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = page;
					String text = appendPage(page);
					msg.obj = text;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	private String appendPage(int page){
		String m = "";
		// On the category tab, with a category chosen, the key is "cat-" followed by the category
		// number; otherwise it is the menu entry's key.
		if((page == catViewIndex) && (currentcat != 0)){
			m = "cat-"+currentcat;
		}else{
			m = menus[page].split(" ")[0];
		}
		
		// Advances to the next list page before fetching. Once it passes 10, the result is empty.
		// Example: index 1 becomes 2, and the URL ends "/i/" + m + "-2.html".
		pageindexs[page]++;
		
		String text = "";
		if(pageindexs[page] > 10) return "";
		
		String url = wx.baseUrl+"/i/"+m+"-"+pageindexs[page]+".html";
		text = wx.geturl(url).trim();
		
		if(pagetexts[page].trim().endsWith("|")) pagetexts[page] = pagetexts[page].trim().substring(0, pagetexts[page].trim().length()-1);
		
		// Joins the stored text and the new text with "|": "a|b" and "c|d" give "a|b|c|d". With
		// nothing stored, only the new text is kept.
		if(!pagetexts[page].trim().isEmpty()) text = pagetexts[page].trim()+"|"+text.trim();
		
		if(text.endsWith("|"))
			text = text.substring(0,text.length()-1);
		
		pagetexts[page] = text.trim();
		
		return text;
	}
	
	private String loadPage(boolean reload, int page){
		
		String text = "";
		
		String m = "";
		// Picks the list key the same way appendPage does.
		if((page == catViewIndex) && (currentcat != 0)){
			m = "cat-"+currentcat;
		}else{
			m = menus[page].split(" ")[0];
		}
		
		Log.i("comic", "reload page:" +m);
		
		// The cached file for a key is list/<key>.html in the internal cache; the network copy is
		// always page 1.
		String filename = context.getCacheDir()+"/list/"+m+".html";
		String url = wx.baseUrl+"/i/"+m+"-1.html";
		if(temp) 
			url = wx.baseUrl + "/temp/"+m+"-1.html";
		Boolean reloadList = false;
		
		// The network is used only when a reload is forced or when checkFileHour(filename, 1)
		// reports that the cached file needs it; else the cached list is shown.
		if(reload || wx.checkFileHour(filename, 1))
			reloadList = true;
		
		if(reloadList){
			text = wx.geturl(url).trim();
			// Network text without a "|" is dropped and "" is returned, leaving the cache and page
			// state untouched. Accepted text is cached and restarts paging at 1.
			if((!text.isEmpty()) && (text.indexOf("|")>=0)){
				wx.saveHtml(filename, text);
				pageindexs[page] = 1;
				pagetexts[page] = text;
			}else
				text = "";
		}else{
			// Reading from the cache also resets the page index, so appending starts again from
			// page 2.
			text = wx.getfile(filename).trim();
			pageindexs[page] = 1;
			pagetexts[page] = text;
		}
		
		return text;
	}
	
	private void loadView(String text, int page){
		
		// Runs on the handler's thread after a loader thread posts, and fills the grid tagged with
		// the given page.
		if(text!=null && !text.isEmpty()){
			GridView gv = (GridView)layout.findViewWithTag("gridview_"+page);
			if(text.endsWith("|"))
				text = text.substring(0, text.length()-1);
			String[] items = text.split("\\|");
			// Lists longer than five items are padded from the start to fill the last row. With 3
			// columns and 7 items, 7 % 3 = 1, so items 0 and 1 are appended to make 9.
			if(items.length>5 && (items.length % gv.getNumColumns()) > 0){
				int addcol = gv.getNumColumns() - (items.length % gv.getNumColumns());
				for(int i=0; i<addcol; i++)
					text = text+"|"+items[i];
				items = text.split("\\|");
			}
			if(gv.getAdapter() != null){
				LoaderAdapter adapter = (LoaderAdapter)gv.getAdapter();
				adapter.itemArray = items;
				// The extra count is the footer's position after the last item.
				adapter.mCount = items.length + 1;
				adapter.notifyDataSetChanged();
			}else{
				LoaderAdapter adapter = new LoaderAdapter(context, gv, items);
				gv.setAdapter(adapter);
			}
			footerloading = false;
		}
		
	}

	/**
	 * Serves one grid. Positions below mCount - 1 are items and the last position is the footer.
	 */
	public class LoaderAdapter extends BaseAdapter {

		private boolean mBusy = false;
		private Context mContext;
		private GridView gridview;
		private String[] itemArray;
		private int mCount;

		public LoaderAdapter(Context context, GridView gv, String[] items) {
			this.mContext = context;
			this.itemArray = items;
			this.gridview = gv;
			this.mCount = items.length + 1;
		}

		public void setFlagBusy(boolean busy) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = null;
			
			ViewHolder viewHolder = null;
			
			// The footer is built fresh every time. Reaching it clears reloadImg, so later item
			// views load images only inside the visible range.
			if(position >= mCount-1){//footer
				reloadImg = false;
				final FooterView footerView = new FooterView(context);
				view = footerView;
				// The footer is tagged with its grid's page so moveFooter and resetFooter can find the
				// footer of the current page with findViewWithTag.
				view.setTag(gridview.getTag().toString().replace("gridview_", "footer_"));
				// The footer is one screen wide in a list-level layout.
				view.setLayoutParams(new AbsListView.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				footerView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						footerloading = true;
						footerView.setStatus(FooterView.LOADING);
						appendThread();
					}
					
				});
			}else{
				
				// A footer handed back for reuse is not reused as an item view, because its tag is
				// a String rather than a ViewHolder.
				if (convertView != null && convertView.getClass() != FooterView.class) {
					view = convertView;
					viewHolder = (ViewHolder) view.getTag();
				} else {
					view = LayoutInflater.from(mContext).inflate(R.layout.layout_item,
							null);
		
					viewHolder = new ViewHolder();
		
					viewHolder.name = (TextView) view.findViewById(R.id.name);
					viewHolder.ch = (TextView) view.findViewById(R.id.ch);
					viewHolder.lastupdate = (TextView) view.findViewById(R.id.lastupdate);
					viewHolder.img = (ImageView) view.findViewById(R.id.img);
					viewHolder.itemid = (TextView)view.findViewById(R.id.itemid);
		
					view.setTag(viewHolder);
				}
				
				String itemdata = itemArray[position % (itemArray.length)];
				String fields[] = itemdata.split(",");
				final String id = fields[0];
				String name = "";
				// Fields are comma separated: id first, then name, two parts of the "篇" text, the
				// picture key and the update text, which a five-field line goes without. Lines with
				// fewer than five fields leave the recycled view's old text in place.
				if (fields.length >= 5) {
					name = fields[1];
					if (name.indexOf("&#") >= 0)
						name = wx.u2c(name);
					if(name.length()>20)
						name = name.substring(0, 20);
					if (wx.isGB(parent.getContext()))
						name = wx.f2j(name);
					viewHolder.itemid.setText(fields[0]);
					viewHolder.name.setText(name);
					viewHolder.ch.setText(fields[2]+"篇"+fields[3]);
					viewHolder.lastupdate.setText(fields.length > 5 ? fields[5] : "");
					
					// The picture is fetched by the picture key but stored under the item id. The
					// URL tag is what the callback uses to find the view that still shows this
					// item.
					String url = wx.baseUrl + "/pics/" + fields[4] + ".jpe";
					String path = ListFragment.this.context.getCacheDir() + "/pics/" + id + ".jpe";
					viewHolder.img.setTag(url);
					
					// Images load during a forced reload, or for positions inside the scroll range
					// when no header pull is in progress.
					if(reloadImg || (!scrollingtop && (position >= startPosition && position <= stopPosition))) {
						// The cover placeholder is shown until the cached file or the download
						// replaces it.
						viewHolder.img.setImageResource(R.drawable.cover);
						
						Drawable d = wx.loadImageFile(path);
						viewHolder.img.setTag(url);
						if(d!=null){
							viewHolder.img.setImageDrawable(d);
						}else{
							imgLoader.loadDrawable(url, path, position, new ImgLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable, String imageUrl, String imagePath) {
									// A recycled view now shows a different URL tag, so a late
									// image for an old item finds no view and is dropped.
									ImageView imageViewByTag = (ImageView) gridview.findViewWithTag(imageUrl);
									if (imageViewByTag != null && imageDrawable!=null) {
										imageViewByTag.setImageDrawable(imageDrawable);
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
	 * Holds one inflated item's views, stored as that view's tag so recycled views skip the
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView ch;
		public TextView lastupdate;
		public ImageView img;
		public TextView itemid;
	}

	/**
	 * Set by reinitViews and showCat so the next pass loads every item's image; cleared when the
	 * footer is built.
	 */
	boolean reloadImg = false;
	
	/**
	 * The initial image range before the first onScroll, positions 0 to 8.
	 */
	int startPosition = 0, stopPosition = 8;
	
	ImgLoader imgLoader = new ImgLoader();

	public void showCat(TextView tv) {
		
		// The tapped view's tag holds the category number, which becomes currentcat and the
		// "cat-N" list key.
		int position = Integer.parseInt(tv.getTag().toString());
		
		LinearLayout ll = (LinearLayout)parentView.findViewById(R.id.list_tabs);
		Log.i("comic", "ll:"+ll);
		// The last tab takes the category's label, so it now names the category list.
		TextView cattv = (TextView)ll.findViewWithTag(catViewIndex);
		cattv.setText(tv.getText());
		currentcat = position;
		// currentpage is set before reinitViews so its thread loads the category page.
		currentpage = catViewIndex;
		reloadImg = true;
		reinitViews(true);
		moveTab(catViewIndex);
		
		HsScrollPage(catViewIndex);
	}
	
}
