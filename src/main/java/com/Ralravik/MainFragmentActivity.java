/*
 * Hosts a four-tab screen and a self-update flow for the app. onCreate builds a custom action bar
 * and a FragmentTabHost driven by a RadioGroup. checkVersion reads an update descriptor on a
 * background thread and posts it to the Handler, which calls showVersion on the main thread.
 * showVersion may offer a dialog. Accepting it opens showWaitDialog, whose Timer posts message 9
 * every 500 ms so checkDownload can redraw the percentage. Meanwhile downloadNewVersion writes the
 * file and hands it to the package installer. The fields fileLength, fileLoad, dialog and timer
 * are shared between the download thread, the timer thread and the main thread.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainFragmentActivity extends FragmentActivity {
	
	private Context context = this;
	int screenWidth = 0, screenHeight = 0;
	float density = 0; // 屏幕密度
	
	private FragmentTabHost mTabHost;
	private RadioGroup mTabRg;
	/**
	 * Order matters: entry i becomes tab i, whose tag and indicator are the text of i, and the
	 * radio listener maps tab1 to tab4 onto indices 0 to 3.
	 */
	private final Class fragments[] = { ListFragment.class, SearchFragment.class, MyFragment.class, SetFragment.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		
		initActionBar();
		initView();
		
		startDownloadService();
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View view = LayoutInflater.from(context).inflate(R.layout.layout_actionbar, new LinearLayout(this), false);
		actionBar.setCustomView(view);
	}

	private void initView() {
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragments.length;

		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(i+"").setIndicator(i+"");
			mTabHost.addTab(tabSpec, fragments[i], null);
		}

		mTabRg = (RadioGroup) findViewById(R.id.tabsmenu);
		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab1:
					mTabHost.setCurrentTab(0);
					break;
				case R.id.tab2:
					mTabHost.setCurrentTab(1);
					break;
				case R.id.tab3:
					mTabHost.setCurrentTab(2);
					break;
				case R.id.tab4:
					mTabHost.setCurrentTab(3);
					break;
				}
			}
		});
		mTabHost.setCurrentTab(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the progress ticks so no message 9 is posted after the activity is gone.
		timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	public void checkVersion(final boolean showno) {
		// The result is fetched off the main thread, and only the Handler touches the UI. Code 11
		// makes showVersion report "no new version" as well, and code 10 stays silent in that
		// case.
		new Thread() {
			public void run() {
				Message msg = new Message();
		    	if (showno) msg.what = 11;
		    	else msg.what = 10;
		    	msg.obj = wx.geturl(getResources().getString(R.string.dataurl));
		    	handler.sendMessage(msg);
			};
		}.start();
	}
	
	String newVersionUrl = "";
	public void showVersion(String str, boolean showno) {
		Log.i("book", "str:"+str);
		if (str==null || str.isEmpty() || str.indexOf("|")<0) return;

		String ver = wx.getVersion(context);
		// Fields are pipe-separated, and field 0 is never read. Missing trailing fields become
		// empty, so a string with one pipe yields an empty build, type and URL. A non-numeric type
		// field makes parseInt throw.
		String[] arr = str.split("\\|");
		String build = (arr.length>1) ? arr[1]:"";
		String type = (arr.length>2) ? arr[2]:"";
		newVersionUrl = (arr.length>3) ? arr[3]:"";
		String desc = (arr.length>4) ? arr[4]:"";
		String ad = (arr.length>5) ? arr[5].trim():"";
		// The ad field is saved on every well-formed response, even when no dialog follows.
		wx.saveSetting(context, "ADS", ad);
		
		String skip = wx.getSetting(context, "SkipVersion");
		int doShow = type.isEmpty() ? 0 : Integer.parseInt(type);
		int oldver = 0; // 上次忽略的版本
		if (skip!=null && !skip.isEmpty()) oldver = wx.versionInt(skip);
		int newver = wx.versionInt(build); // 最新版本
		int curver = wx.versionInt(ver); // 当前版本

		boolean isnewer = (newver > curver);
		Log.i("main","ver:"+curver +" new ver:"+newver +" skip ver:"+oldver +" type:"+type);
		// && binds tighter than ||, so this reads (newer and above the skipped version and type >
		// 0) or showno. For example, newver 5, curver 4, oldver 5 and type 1 shows nothing unless
		// showno is true.
		if (isnewer && newver>oldver && doShow>0 || showno) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			if (isnewer) {				
				alert.setTitle(getResources().getString(R.string.version_new)+build);
				String tt = getResources().getString(R.string.version_download);
				if (!desc.isEmpty()) tt = desc+"\r\n"+tt;
				alert.setMessage(tt);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!newVersionUrl.isEmpty()) {
							showWaitDialog(); // first: the download closes it when done
							try { // 升级
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											downloadNewVersion();
										} catch (Exception e) {
											// a failed download closes the wait dialog and stops its ticks
											timer.cancel();
											fileLength = -1;
											if (dialog != null) dialog.dismiss();
										}
									}
								}).start();
							} catch (Exception e) {}
						}
					}
				});
			}
			else if (showno) { // 没有新版本
				alert.setTitle(R.string.version_none);
				alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			}
			// Type 1 records this build as skipped as soon as the dialog appears, before the user
			// picks either button. A later check for the same build then fails newver>oldver.
			if (doShow==1) { // 忽略此版本
				wx.saveSetting(context, "SkipVersion", build);
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			}
			alert.create();
			alert.show();
		}
	}
	
	public void startDownloadService() {
		ServiceConnection sc = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
	}
	
	ProgressDialog dialog;
	int fileLength = -1;
	int fileLoad = -1;
	String tempFile = "";
	public void checkDownload() {
		// No text is drawn until the length is known and the first bytes have arrived.
		// getContentLength gives -1 when the server sends no length, so only the plain message
		// stays. For example, 256 of 1024 bytes shows 25%. The 100L keeps fileLoad*100 from
		// overflowing int.
		if (dialog!=null && fileLength>0 && fileLoad>0) { 
			String str = getResources().getString(R.string.version_downloading);
			dialog.setMessage(str+" "+(fileLoad*100L/fileLength)+"%");
		}
	}
	public void showWaitDialog() {
		// Without mounted external storage no dialog or timer is created, which matches the
		// browser fallback in downloadNewVersion.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(getResources().getString(R.string.version_downloading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();
			// fileLength is -1 whenever no download is running, so a second dialog during a
			// download does not start a second timer.
			if (fileLength<0) { // a cancelled Timer takes no task: each download gets new ones
				timer.cancel();
				timer = new Timer();
				// The first tick comes after 500 ms and then every 500 ms. Each tick is handled on
				// the main thread through message 9.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(9);
					}
				}, 500, 500);
			}
		}
	}
	private void downloadNewVersion() throws Exception {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// For a path ending in a/b/app.apk this gives filename app.apk and fileext apk. A name
			// without a dot makes fileext the whole name. createTempFile rejects prefixes shorter
			// than three characters.
			String filename = newVersionUrl.substring(newVersionUrl.lastIndexOf("/") + 1);
			String fileext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
			File tempdir = new File(Environment.getExternalStorageDirectory(), "/"+Environment.DIRECTORY_DOWNLOADS);
			if (!tempdir.exists()) tempdir.mkdir();
			File temp = File.createTempFile(filename.split("\\.")[0], "." + fileext, tempdir);
			
			URL url = new URL(newVersionUrl);
			URLConnection conn = url.openConnection();
			conn.connect();

			fileLength = conn.getContentLength();
			// Setting fileLoad to 0 after fileLength lets checkDownload start showing percentages
			// once data flows.
			fileLoad = 0;
			
			InputStream input = conn.getInputStream();
			if (input != null) {
				tempFile = temp.getAbsolutePath();
				
				FileOutputStream fos = new FileOutputStream(temp);
				// The file is copied 128 bytes per read, and fileLoad counts the total bytes
				// written.
				final int BUF_SIZE = 0x80;
				byte[] buf = new byte[BUF_SIZE];
				int numread;
				try {
					while (true) {
						numread = input.read(buf);
						if (numread <= 0) break;
						fileLoad += numread;
						fos.write(buf, 0, numread);
					}
				} finally {
					fos.close();
					input.close();
				}

				// The timer is stopped and fileLength reset before the dialog closes, so the next
				// showWaitDialog schedules fresh ticks.
				timer.cancel();
				fileLength = -1;
				dialog.cancel();
				dialog.dismiss();
				openFile(temp);
			}
			else {
				throw new RuntimeException("stream is null");
			}
		}
		else {
			// With no storage the browser gets download.html from the same directory as the
			// package, so a/b/app.apk becomes a/b/download.html.
			String downpage = newVersionUrl.substring(0,newVersionUrl.lastIndexOf("/")) + "/download.html";
			Intent it = new Intent(Intent.ACTION_VIEW);
	        it.setData(Uri.parse(downpage));
	        startActivity(it);
		}
	}
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		// The package-archive MIME type routes the file to the installer, and NEW_TASK lets the
		// intent start from the download thread.
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive"); 
		startActivity(intent);
	}
	/**
	 * The field initializer creates this Timer when the activity is constructed, so onDestroy and
	 * showWaitDialog always find an instance to cancel.
	 */
	Timer timer = new Timer();
	public void delFile() {
		// Removes the most recently downloaded file, whose path is recorded only once the stream
		// opens.
		File f = new File(tempFile);
		if (f.exists()) f.delete();
	}

	/**
	 * Created on the main thread, so every message code runs there. Code 9 updates progress, code
	 * 11 runs a check that also reports "no new version", and code 10 runs a silent check.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 9) {
        		checkDownload();
            }
        	if(msg.what == 11) {
        		showVersion((String)msg.obj, true);
            }
        	if(msg.what == 10) {
        		showVersion((String)msg.obj, false);
            }
        }
    };
	
}
