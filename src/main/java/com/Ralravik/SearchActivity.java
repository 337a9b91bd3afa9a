/*
 * Shows search results for a keyword taken from the launching intent as a three-column grid of
 * book entries, and lets the user search again from a search field placed in the action bar.
 * loadThread starts a background thread that waits one second, fetches a pipe-separated result
 * string for the current key through loadUrl, and posts it to handler, which runs loadView on the
 * main thread. loadView either shows a not-found toast and empties the grid, or splits the text
 * into records and gives them to LoaderAdapter, which it creates on first use. LoaderAdapter fills
 * each cell from a comma-separated record and gets its cover from the cache folder or through
 * imgLoader, which the scroll listener pauses while scrolling and limits to the visible positions.
 */
package com.Ralravik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchActivity extends ActionBarActivity {
    int screenWidth;
    int screenHeight;
    float density;
    GridView gridView;
    /**
     * Current search term, replaced by each submitted query and read by loadUrl on the background
     * thread.
     */
    String key = "";
    final String appUrl = "http://app.readerserver.example:88";
    int startPosition = 0, stopPosition = 11;
    /**
     * Shared by the scroll listener, which pauses it and sets its visible range, and by the
     * adapter, which queues cover downloads on it.
     */
    ImgLoader imgLoader = new ImgLoader();
    int viewheight;
    int currentcat, currentpage, downloading;
    float touchx, touchy;
    SearchView searchView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// initActionBar and initViews must run before loadThread, because loadView uses both
	// searchView and gridView when the result arrives.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_search);
	screenWidth = this.getResources().getDisplayMetrics().widthPixels;
	screenHeight = this.getResources().getDisplayMetrics().heightPixels;
	density = this.getResources().getDisplayMetrics().density;
	Intent intent = getIntent();
	key = intent.getStringExtra("key");
	initActionBar();
	initViews();
	loadThread();
    }

    /**
     * Runs after a search finds results: it puts the new key in the title and collapses the search
     * field back to its icon.
     */
    private void resetActionBar() {
	ActionBar actionBar = this.getSupportActionBar();
	actionBar.setTitle(getResources().getString(R.string.search_result) + ":" + key);
	searchView.setIconified(true);
	searchView.onActionViewCollapsed();
	searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    private void initActionBar() {
	ActionBar actionBar = this.getSupportActionBar();
	actionBar.setTitle(getResources().getString(R.string.search_result) + ":" + key);
	actionBar.setDisplayHomeAsUpEnabled(true);// 顯示修飾過的App icon
	actionBar.setDisplayShowHomeEnabled(true);// 顯示原始的App icon
	actionBar.setDisplayUseLogoEnabled(false);// 不顯示logo
	actionBar.setIcon(null);// 隱藏 Actionbar icon
	actionBar.setLogo(null);// 隱藏 Actionbar logo
	actionBar.setDisplayShowCustomEnabled(true);
	actionBar.setDisplayShowTitleEnabled(true);

	// The SearchView is wrapped in a layout and set as the action bar's custom view, aligned to
	// the right.
	LinearLayout lo = new LinearLayout(this);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	lo.setLayoutParams(lp);
	searchView = new SearchView(this);
	searchView.setIconified(true);
	searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	// search_plate and search_src_text are the SearchView's own inner views; they are restyled
	// here and the text field is prefilled with the key.
	searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_holo_dark);
	TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
	textView.setTextColor(Color.WHITE);
	textView.setText(key);
	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	    @Override
	    public boolean onQueryTextSubmit(String query) {
		// A submitted query becomes the new key, the keyboard is hidden and the search reruns;
		// returning false leaves the SearchView's default handling in place.
		key = query;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		loadThread();
		return false;
	    }

	    @Override
	    public boolean onQueryTextChange(String query) {
		return false;
	    }
	});
	lo.addView(searchView);
	actionBar.setCustomView(lo, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
		Gravity.CENTER_VERTICAL | Gravity.RIGHT));
    }

    private void initViews() {
	gridView = (GridView) this.findViewById(R.id.search_result);

	LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	gridView.setNumColumns(3);
	gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	gridView.setVerticalSpacing(1);
	gridView.setCacheColorHint(Color.TRANSPARENT);
	gridView.setCacheColorHint(Color.WHITE);
	gp.setMargins(5, 5, 5, 5);
	gridView.setLayoutParams(gp);
	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    // The id and name are read back from the clicked cell's itemid and name TextViews, so
	    // getView must fill both for the click to pass useful extras.
	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent(SearchActivity.this, ItemActivity.class);
		intent.putExtra("itemid", ((TextView) arg1.findViewById(R.id.itemid)).getText());
		intent.putExtra("itemname", ((TextView) arg1.findViewById(R.id.name)).getText());
		startActivity(intent);
	    }

	});
	gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading is paused while the finger drags or the list flings, and resumes only when
		// scrolling stops.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		    imgLoader.lock();
		    break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    imgLoader.unlock();
		    break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		    imgLoader.lock();
		    break;
		default:
		    break;
		}

	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first visible item 6 with 9 items visible passes 6 and 15 to the loader.
		startPosition = firstVisibleItem;
		stopPosition = firstVisibleItem + visibleItemCount;
		imgLoader.setLimit(startPosition, stopPosition);
	    }
	});
    }

    /**
     * Each call starts a new thread, so two quick submits can both post results, and loadView
     * applies them in the order they arrive.
     */
    public void loadThread() {
	Runnable loadview = new Runnable() {
	    @Override
	    public void run() {
		try {
		    // An interruption during this wait skips the fetch and posts no message.
		    Thread.sleep(1000);
		    Message msg = new Message();
		    msg.what = 1;
		    msg.obj = loadUrl();
		    handler.sendMessage(msg);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
	};
	Thread thread1 = new Thread(loadview);
	thread1.start();
    }

    /**
     * Builds the query URL from the key encoded as GB2312, or from the raw key if that encoding
     * throws, and returns the trimmed response.
     */
    private String loadUrl() {
	String result = key;
	try {
	    result = URLEncoder.encode(key, "gb2312");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}

	String s = appUrl + "/data/js.aspx?count=90&key=@" + result;
	Log.i("search", s);
	String text = wx.geturl(s).trim();
	// Drops one trailing separator, e.g. "a,b|c,d|" becomes "a,b|c,d"; a response of only "|"
	// becomes empty and counts as no results.
	if (text.endsWith("|"))
	    text = text.substring(0, text.length() - 1).trim();
	return text;
    }

    private void loadView(String text) {
	Log.i("search", "text:" + text);
	// On no results the toast sits 80 dp below the top, the search field opens for a retry, and an
	// existing adapter is emptied by setting its count to 0.
	if (text.isEmpty()) {
	    Toast toast = Toast.makeText(this, R.string.search_notfound, Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (80 * density));
	    toast.show();
	    searchView.setIconified(false);
	    if (gridView.getAdapter() != null) {
		LoaderAdapter adapter = (LoaderAdapter) gridView.getAdapter();
		adapter.itemArray = null;
		adapter.mCount = 0;
		adapter.notifyDataSetChanged();
	    }
	} else {
	    resetActionBar();
	    // The pipe is escaped because split takes a regular expression.
	    String[] itemArray = text.split("\\|");
	    // An existing adapter is reused by swapping its array and count together, since getCount
	    // reads mCount while getView indexes itemArray.
	    if (gridView.getAdapter() != null) {
		LoaderAdapter adapter = (LoaderAdapter) gridView.getAdapter();
		adapter.itemArray = itemArray;
		adapter.mCount = itemArray.length;
		adapter.notifyDataSetChanged();
	    } else {
		LoaderAdapter adapter = new LoaderAdapter(SearchActivity.this, gridView, itemArray);
		gridView.setAdapter(adapter);
	    }
	}
    }

    /**
     * Built as a field of the activity on the main thread, so handleMessage runs there; only
     * messages with what 1 are handled.
     */
    Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == 1) {
		loadView((String) msg.obj);
	    }
	};
    };

    /**
     * Inner class, so it uses the activity's appUrl, imgLoader and cache directory directly.
     */
    public class LoaderAdapter extends BaseAdapter {
	private boolean mBusy = false;
	private Context mContext;
	private String[] itemArray;
	private int mCount;
	private GridView gridview;

	public LoaderAdapter(Context context, GridView gridview, String[] itemArray) {
	    this.mContext = context;
	    this.itemArray = itemArray;
	    this.gridview = gridview;
	    mCount = itemArray.length;
	}

	public void setFlagBusy(boolean busy) {
	    this.mBusy = busy;
	}

	public int getCount() {
	    return mCount;
	}

	public Object getItem(int position) {
	    return position;
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder;
	    // A recycled FooterView has no ViewHolder tag, so it is replaced by a newly inflated item
	    // cell.
	    if (convertView == null || convertView.getClass() == FooterView.class) {
		convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item, null);
		viewHolder = new ViewHolder();
		viewHolder.name = (TextView) convertView.findViewById(R.id.name);
		viewHolder.ch = (TextView) convertView.findViewById(R.id.ch);
		viewHolder.lastupdate = (TextView) convertView.findViewById(R.id.lastupdate);
		viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
		viewHolder.itemid = (TextView) convertView.findViewById(R.id.itemid);
		convertView.setTag(viewHolder);
	    } else {
		viewHolder = (ViewHolder) convertView.getTag();
	    }
	    // The modulo keeps the index inside the array even if mCount is larger than the array
	    // length.
	    String[] fields = itemArray[position % itemArray.length].split(",");
	    String id = fields[0];
	    // 0:编号 1:书名 2,3:章节 4:图片 5:更新时间
	    if (fields.length >= 5) {
		String name = fields[1];
		if (name.indexOf("&#") >= 0)
		    name = wx.u2c(name);
		// Names are cut to 20 characters.
		if (name.length() > 20)
		    name = name.substring(0, 20);
		if (wx.isGB(parent.getContext()))
		    name = wx.f2j(name);
		viewHolder.itemid.setText(fields[0]);
		viewHolder.name.setText(name);
		// Chapter label joins fields 2 and 3 around "篇".
		viewHolder.ch.setText(fields[2] + "篇" + fields[3]);
		// The check above allows five fields; a record without the sixth shows no date.
		viewHolder.lastupdate.setText(fields.length > 5 ? fields[5] : "");
		// The download URL uses the picture field 4, but the cached file is named by the record id
		// in field 0.
		String urlpic = appUrl + "/pics/" + fields[4] + ".jpe";
		String picfilename = getCacheDir() + "/pics/" + id + ".jpe";
		// The URL tag lets the download callback find the view that still shows this record; after
		// recycling to another record, findViewWithTag no longer matches and the image is dropped.
		viewHolder.img.setTag(urlpic);
		// An id such as "../x" would resolve outside cache/pics; such records get no image and
		// nothing is read or written.
		if (isInsideFolder(new File(getCacheDir(), "pics"), new File(picfilename))) {
		    Drawable c = wx.loadImageFile(picfilename);
		    if (c != null) {
			viewHolder.img.setImageDrawable(c);
		    } else {
			// Cache miss: the loader fetches the picture and stores it at picfilename.
			imgLoader.loadDrawable(urlpic, picfilename, position, new ImgLoader.ImageCallback() {
			    public void imageLoaded(Drawable imageDrawable, String imageUrl, String cachpath) {
				ImageView imageViewByTag = (ImageView) gridview.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
				    imageViewByTag.setImageDrawable(imageDrawable);
				}
			    }
			});
		    }
		} else {
		    viewHolder.img.setImageDrawable(null);
		}
	    }
	    // 返回视图
	    return convertView;
	}

	/**
	 * Canonical paths resolve ".." and links; the appended separator stops a sibling such as
	 * "pics2" from matching the "pics" prefix. An IOException counts as outside.
	 */
	private boolean isInsideFolder(File base, File file) {
	    try {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	    } catch (IOException e) {
		return false;
	    }
	}
    }

    /**
     * Holds a cell's subviews so findViewById runs once per inflated view.
     */
    public static class ViewHolder {
	public ImageView img;
	public TextView name;
	public TextView ch;
	public TextView lastupdate;
	public TextView itemid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
	switch (mi.getItemId()) {
	// The Up button closes the screen with a slide-out transition.
	case android.R.id.home:
	    this.finish();
	    overridePendingTransition(R.anim.infromleft, R.anim.outtoright);
	    break;
	default:
	    break;
	}
	return super.onOptionsItemSelected(mi);
    }

}
