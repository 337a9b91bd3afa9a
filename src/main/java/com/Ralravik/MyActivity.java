/*
 * Shows a user's reading history, bookmarks and downloads as three lists in a ViewFlipper,
 * switched by three action-bar tabs in that order (indexes 0, 1, 2). onCreate reads the "type"
 * extra, finds the flipper, builds the tabs and then fills the lists; a positive type opens tab 1
 * or 2. Bookmarks may first be merged from a remote response: a worker thread fetches the text,
 * the main-thread handler passes it to saveBookmark, and saveBookmark stores new entries before
 * building the list. Each list gets its own LoaderAdapter over db rows. Row delete buttons call
 * delDownload or delBookmark, which rebuild the current page through refreshView.
 */
package com.Ralravik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.List;
import java.util.Map;

// 用户中心
public class MyActivity extends ActionBarActivity implements ActionBar.TabListener {

	/**
	 * A tab's position is used directly as the child index, so the flipper's pages must follow the
	 * tab order: history, bookmarks, downloads.
	 */
	ViewFlipper viewFlipper;
	private ImageView bttop;
	/**
	 * currentpage holds the last selected tab position and stays 0 until a selection reaches
	 * onTabSelected; refreshView uses it to pick the list to rebuild.
	 */
	int currentpage, screenWidth, screenHeight;
	float density;
	/**
	 * Tab index taken from the "type" extra; 0 leaves the first tab, while 1 and 2 are passed to
	 * moveTab.
	 */
	int type = 0;
	String history;
	int fan = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);

		Intent intent = getIntent();
		// The extra must be a decimal string; Integer.parseInt throws NumberFormatException if it
		// is missing or not numeric.
		type = Integer.parseInt(intent.getStringExtra("type"));
		Log.i("book", "type:" + type);

		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		density = this.getResources().getDisplayMetrics().density;

		// The flipper is looked up before the tabs are added, so selection callbacks fired while
		// the tabs are added can already switch pages.
		viewFlipper = (ViewFlipper) findViewById(R.id.my_viewflipper);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(null);
		actionBar.setLogo(null);

		initActionBar();

		// initView runs after the tabs exist because it may call moveTab, which looks a tab up by
		// its index.
		initView();
	}

	// 更新标签页
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// 更新标签栏
		for (int i = 0; i < 3; i++) {
			final ActionBar.Tab tab = actionBar.newTab();
			String text = "";

			if (i == 0) {
				text = (String) this.getResources().getText(R.string.myhistory);
			}
			if (i == 1) {
				text = (String) this.getResources().getText(R.string.mybookmark);
			}
			if (i == 2) {
				text = (String) this.getResources().getText(R.string.mydownload);
			}

			tab.setText(text);
			// Each tab reports to this activity, so selecting a tab changes the flipper page and
			// reselecting it reloads the list.
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
	}

	// 切换屏幕
	public void moveTab(int t) {
		// Selecting a different tab reaches onTabSelected and flips the page; selecting the one
		// already shown reaches onTabReselected instead, which reloads that list.
		final ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tab = actionBar.getTabAt(t);
		tab.select(); // 选择
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Tapping the current tab again rebuilds its list through refreshView.
		refreshView();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The page and currentpage change only when the flipper has a child at that position;
		// otherwise both stay as they were.
		if (viewFlipper != null && viewFlipper.getChildCount() > tab.getPosition()) {
			currentpage = tab.getPosition();
			viewFlipper.setDisplayedChild(currentpage);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	//
	// 读取并保存收藏夹
	//

	private String getBookmark() {
		// 从远程读取
		String id = wx.getUserID(this);
		// The query carries the user id, so an id of 42 gives baseUrl +
		// "/user/appbookmark.aspx?id=42". This method runs on the worker thread started in
		// initView, not on the main thread.
		String url = wx.baseUrl + "/user/appbookmark.aspx?id=" + id;
		String html = wx.geturl(url);

		// Only the text between the first and second '>' is kept; if the response has no '>' or
		// starts with one, it is returned whole. A response ending in its only '>' gives "".
		if (html.indexOf(">") > 0) {
			html = html.split(">", -1)[1];
		}

		return html;
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so handleMessage runs there and saveBookmark may touch views; message 1 carries the
	 * response string in obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String html = (String) msg.obj;
				saveBookmark(html);
			}
		}
	};

	private void saveBookmark(String html) {
		// An empty response stores nothing and leaves the LoadBookmark setting as it is, so the
		// next initView tries the remote load again; the list is still built below.
		if (!html.isEmpty()) {
			// 写入数据库
			String[] items = html.split(",");
			// Input is "id|name" pairs separated by commas, e.g. "12|A,7|B". Walking from the end
			// adds 7 before 12. Entries whose '|' is missing or first are skipped, an empty name is
			// kept empty, and ids already stored are not added again.
			for (int i = items.length - 1; i >= 0; i--) {
				if (items[i].indexOf("|") > 0) {
					String itemid = items[i].split("\\|")[0];
					String itemname = items[i].split("\\|", -1)[1];
					// The check is per id, so if the same id appears twice only one entry is
					// added; because the loop runs backwards, that is the entry later in the
					// string.
					if (!db.checkBookmark(this.getBaseContext(), itemid)) {
						db.addBookmark(this.getBaseContext(), itemid, itemname);
					}
				}
			}
			// Clearing the setting makes initView take the local branch next time, so the remote
			// merge happens once for each time the setting is made non-empty.
			wx.saveSetting(this.getBaseContext(), "LoadBookmark", "");
		}

		// 重新加载
		initBookmark();
	}

	private void initView() {
		// my_history
		initHistory();

		// my_download
		initDownload();

		// my_bookmark
		if (!wx.getUserID(this).isEmpty() && !wx.getSetting(this, "LoadBookmark").isEmpty()) {
			// The remote merge runs only when both the user id and the LoadBookmark setting are
			// non-empty; the bookmark list then has no adapter until the handler's message
			// arrives.
			Log.i("comic", "loading bookmark");
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					// getBookmark runs here, off the main thread, and its string travels in the
					// message to handler.
					msg.obj = getBookmark();
					handler.sendMessage(msg);
				}
			}.start();
		} else {
			initBookmark();
		}

		// 检查type
		Log.i("book", "inittype:" + type);
		// Only positive values move the selection; type 0 keeps whatever tab the ActionBar
		// selected while the tabs were added.
		if (type > 0) {
			moveTab(type);
		}
	}

	/**
	 * Each call builds a new adapter from a new db.getHistory call, which is how refreshView
	 * reloads a list after a deletion.
	 */
	private void initHistory() {
		ListView lv = (ListView) findViewById(R.id.my_history);
		// load list
		List<Map<String, ?>> list = db.getHistory(this);
		
		LoaderAdapter adapter = new LoaderAdapter(this, lv, list, R.layout.layout_history);
		lv.setAdapter(adapter);

		// The extras come from the tapped row's TextViews as CharSequence, not from the list by
		// position; for history, "itemupdate" gets the row's date text.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyActivity.this, ItemActivity.class);
				intent.putExtra("itemid", ((TextView) view.findViewById(R.id.my_historyid)).getText());
				intent.putExtra("itemname", ((TextView) view.findViewById(R.id.my_historyname)).getText());
				intent.putExtra("itemupdate", ((TextView) view.findViewById(R.id.my_historydate)).getText());
				startActivity(intent);
			}
		});
	}

	/**
	 * Follows the same pattern as initHistory over db.getBookmark rows; it is called from
	 * saveBookmark after the remote merge and from refreshView.
	 */
	private void initBookmark() {
		ListView lv = (ListView) findViewById(R.id.my_bookmark);
		// load list
		List<Map<String, ?>> list =  db.getBookmark(this);
		LoaderAdapter adapter = new LoaderAdapter(this, lv, list, R.layout.layout_bookmark);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyActivity.this, ItemActivity.class);
				intent.putExtra("itemid", ((TextView) view.findViewById(R.id.my_bookmarkid)).getText());
				intent.putExtra("itemname", ((TextView) view.findViewById(R.id.my_bookmarkname)).getText());
				intent.putExtra("itemupdate", ((TextView) view.findViewById(R.id.my_bookmarkdate)).getText());
				startActivity(intent);
			}
		});
	}

	/**
	 * Follows the same pattern over db.getDownload rows; these rows also show a status and have a
	 * delete button that opens delDownload.
	 */
	private void initDownload() {
		ListView lv = (ListView) findViewById(R.id.my_download);
		// load list
		List<Map<String, ?>> list = db.getDownload(this);
		LoaderAdapter adapter = new LoaderAdapter(this, lv, list, R.layout.layout_download);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyActivity.this, ItemActivity.class);
				intent.putExtra("itemid", ((TextView) view.findViewById(R.id.my_downloadid)).getText());
				intent.putExtra("itemname", ((TextView) view.findViewById(R.id.my_downloadname)).getText());
				intent.putExtra("itemupdate", ((TextView) view.findViewById(R.id.my_downloaddate)).getText());
				startActivity(intent);
			}
		});
	}

	// custom ListView adapter
	public class LoaderAdapter extends BaseAdapter {
		private Context mContext;
		List<Map<String, ?>> list;
		private ListView listView;
		/**
		 * RID is the row layout and also picks which views getView looks up and which map keys it
		 * binds; the activity passes layout_history, layout_bookmark or layout_download.
		 */
		private int RID;
		private boolean mBusy = false;
		/**
		 * The row count is fixed at construction from list.size(); rows added to the list later
		 * are not shown until a new adapter is built, as the init methods do.
		 */
		private int mCount;

		public LoaderAdapter(Context context, ListView listview, List<Map<String, ?>> list, int RID) {
			mContext = context;
			this.list = list;
			this.RID = RID;
			listView = listview;
			mCount =  list.size();
		}

		public void setFlagBusy(boolean busy) {
			mBusy = busy;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null convertView inflates the layout named by RID and stores a ViewHolder in its tag.
		 * A recycled view comes from the same ListView and adapter, so its tag already holds a
		 * holder for that layout.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String imgpath = "";

			if (convertView == null) {
				if (RID == R.layout.layout_download) {
					convertView = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();

					viewHolder.itemid = (TextView) convertView.findViewById(R.id.my_downloadid);
					viewHolder.itemname = (TextView) convertView.findViewById(R.id.my_downloadname);
					viewHolder.status = (TextView) convertView.findViewById(R.id.my_downloadstatus);
					viewHolder.date = (TextView) convertView.findViewById(R.id.my_downloaddate);
					viewHolder.bt = (Button) convertView.findViewById(R.id.my_downloaddel);
					viewHolder.img = (ImageView) convertView.findViewById(R.id.img);

					convertView.setTag(viewHolder);
				}

				// 收藏夹列表
				if (RID == R.layout.layout_bookmark) {
					convertView = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();

					viewHolder.itemid = (TextView) convertView.findViewById(R.id.my_bookmarkid);
					viewHolder.itemname = (TextView) convertView.findViewById(R.id.my_bookmarkname);
					viewHolder.date = (TextView) convertView.findViewById(R.id.my_bookmarkdate);
					viewHolder.bt = (Button) convertView.findViewById(R.id.my_bookmarkdel);
					viewHolder.img = (ImageView) convertView.findViewById(R.id.img);

					convertView.setTag(viewHolder);
				}
				// 阅读历史
				if (RID == R.layout.layout_history) {
					convertView = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();

					viewHolder.itemid = (TextView) convertView.findViewById(R.id.my_historyid);
					viewHolder.itemname = (TextView) convertView.findViewById(R.id.my_historyname);
					viewHolder.chapterid = (TextView) convertView.findViewById(R.id.my_historych);
					viewHolder.chaptername = (TextView) convertView.findViewById(R.id.my_historychname);
					viewHolder.date = (TextView) convertView.findViewById(R.id.my_historydate);
					viewHolder.img = (ImageView) convertView.findViewById(R.id.img);

					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// data binding
			if (RID == R.layout.layout_download) {
				// Every map must hold "itemid", "itemname", "status" and "date" with non-null
				// values, because toString is called on each.
				final String itemid = list.get(position).get("itemid").toString();
				// The cover path is the cache dir + "/pics/" + itemid + ".jpe", so itemid 12 gives
				// <cacheDir>/pics/12.jpe. When external storage is mounted and the same path
				// exists under its root, that file is used instead.
				imgpath = MyActivity.this.getCacheDir() + "/pics/" + itemid + ".jpe";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File sdf = new File(Environment.getExternalStorageDirectory(), imgpath);
					if (sdf.exists()) {
						imgpath = sdf.getAbsolutePath();
					}
				}

				// If no file is found the placeholder shows, not a recycled row's earlier cover.
				if (new File(imgpath).exists()) {
					viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
				} else {
					viewHolder.img.setImageResource(R.drawable.cover);
				}

				viewHolder.itemid.setText(itemid);
				viewHolder.itemname.setText(list.get(position).get("itemname").toString());
				viewHolder.status.setText(list.get(position).get("status").toString());
				viewHolder.date.setText(list.get(position).get("date").toString());
				// handling deletion
				viewHolder.bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delDownload(itemid);
					}
				});
			}
			if (RID == R.layout.layout_bookmark) {
				final String itemid = list.get(position).get("itemid").toString();
				imgpath = MyActivity.this.getCacheDir() + "/pics/" + itemid + ".jpe";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File sdf = new File(Environment.getExternalStorageDirectory(), imgpath);
					if (sdf.exists()) {
						imgpath = sdf.getAbsolutePath();
					}
				}

				if (new File(imgpath).exists()) {
					viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
				}
				
				viewHolder.itemid.setText(itemid);
				viewHolder.itemname.setText(list.get(position).get("itemname").toString());
				viewHolder.date.setText(list.get(position).get("date").toString());
				// delBookmark deletes at once, without the confirmation dialog that downloads get.
				viewHolder.bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delBookmark(itemid);
					}
				});
			}
			if (RID == R.layout.layout_history) {
				final String itemid = list.get(position).get("itemid").toString();
				imgpath = MyActivity.this.getCacheDir() + "/pics/" + itemid + ".jpe";
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File sdf = new File(Environment.getExternalStorageDirectory(), imgpath);
					if (sdf.exists()) {
						imgpath = sdf.getAbsolutePath();
					}
				}

				if (new File(imgpath).exists()) {
					viewHolder.img.setImageDrawable(Drawable.createFromPath(imgpath));
				}
				
				viewHolder.itemid.setText(itemid);
				viewHolder.itemname.setText(list.get(position).get("itemname").toString());
				// History maps must also hold "chapterid" and "chaptername"; this layout has no
				// delete button, so bt stays null.
				viewHolder.chapterid.setText(list.get(position).get("chapterid").toString());
				viewHolder.chaptername.setText(list.get(position).get("chaptername").toString());
				viewHolder.date.setText(list.get(position).get("date").toString());
			}

			return convertView;
		}
	}

	/**
	 * One holder type serves all three layouts; fields a layout lacks stay null and are touched
	 * only by that layout's binding branch.
	 */
	public static class ViewHolder {
		public TextView itemid, itemname, chapterid, chaptername, status, date;
		public Button bt;
		public ImageView img;
	}

	public void refreshView() {

		Log.i("book", "type:" + type);

		// Positions match the tab order set in initActionBar: 2 is downloads, 1 is bookmarks, and
		// any other value is history.
		if (currentpage == 2) {
			initDownload();
		} else if (currentpage == 1) {
			initBookmark();
		} else {
			initHistory();
		}
	}

	// 删除下载
	public void delDownload(final String itemid) {
		// set dialog message
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Nothing is removed unless the positive button is pressed; cancel only closes the dialog.
		alert.setTitle(R.string.deldwonloadtitle);
		alert.setMessage(R.string.deldownloadtext);
		alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 删除数据库记录
				db.delDownload(MyActivity.this, itemid);

				// 删除文件
				for (int i = 1; i <= 15; i++) {
					// For each i from 1 to 15 the path <cacheDir>/texts/i/itemid goes to
					// wx.delFile, so itemid 12 gives .../texts/1/12 through .../texts/15/12.
					String filename = getCacheDir() + "/texts/" + i + "/" + itemid;
					wx.delFile(filename);
				}

				// 刷新列表
				refreshView();
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// create and show alert dialog
		alert.create();
		alert.show();
	}

	// 删除收藏
	public void delBookmark(String itemid) {
		// Removes the bookmark without asking, then refreshView rebuilds the list for currentpage.
		db.delBookmark(this, itemid);
		refreshView();
	}

	// handle menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and closes this activity.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
