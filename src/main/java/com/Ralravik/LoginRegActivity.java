/*
 * Shows a login page and a registration page side by side in a horizontal scroller, kept in step
 * with two action bar tabs that select the same pages. Registration fields are checked locally as
 * the user types. Username checks, login and registration go to the server on background threads
 * through getAspx. Each reply is posted to handler with a what code (0 login, 1 register, 3
 * username check, 5 page snap). The handler runs the matching result method on the main thread,
 * and a successful login or registration saves the reply as the "User" setting and closes the
 * activity.
 */
package com.Ralravik;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LoginRegActivity extends ActionBarActivity implements
ActionBar.TabListener {
	float density;
	HScroll hs;
	EditText loginuseret, loginpasswordet, reguseret, regpasswordet,regrepasswordet;
	TextView logintv, regtv;
	Button loginbt, regbt;
	ImageView reguserimg, regpasswordimg, regrepasswordimg;
	/**
	 * Index of the visible page: 0 is login, 1 is register. It is updated by tab selection, by
	 * scrolling and by moveTab.
	 */
	int currentpage=0;
	int tabcount = 2;
	int screenWidth;
	int screenHeight;
	String autoreturn = "1";
	GestureDetector gestureDetector = null;
	/**
	 * Width of one page in pixels, equal to the screen width. initScroll sizes every page to it,
	 * so page n starts at scroll offset n * scrollWidth.
	 */
	int scrollWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginreg);
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		density = this.getResources().getDisplayMetrics().density;
		hs = (HScroll) findViewById(R.id.loginreg_scroll);
		// getStringExtra returns null when the intent has no "AutoReturn" extra, which replaces
		// the "1" default.
		autoreturn = this.getIntent().getStringExtra("AutoReturn");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.back);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false); 
		actionBar.setIcon(null);
		actionBar.setLogo(null);

		// initScroll sets scrollWidth and the scroller listeners before initTabs adds tabs,
		// because tab selection scrolls hs by scrollWidth.
		initScroll();
		initTabs();
		initView();
	}

	private void initView() {
		loginuseret = (EditText) findViewById(R.id.loginuseret);
		loginpasswordet = (EditText) findViewById(R.id.loginpasswordet);
		logintv = (TextView) findViewById(R.id.logintv);
		loginbt = (Button) findViewById(R.id.loginbt);
		reguseret = (EditText) findViewById(R.id.reguseret);
		regpasswordet = (EditText) findViewById(R.id.regpasswordet);
		regrepasswordet = (EditText) findViewById(R.id.regrepasswordet);
		reguserimg = (ImageView) findViewById(R.id.reguserimg);
		regpasswordimg = (ImageView) findViewById(R.id.regpasswordimg);
		regrepasswordimg = (ImageView) findViewById(R.id.regrepasswordimg);
		regbt = (Button) findViewById(R.id.regbt);
		regtv = (TextView) findViewById(R.id.regtv);
		
		reguseret.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				final String text = reguseret.getText().toString();
				reguserimg.setImageResource(R.drawable.spacer);
				// A username must have 4 to 12 characters; for example "abc" (3) shows the "no"
				// icon and the errorid text.
				if(text.isEmpty() || text.length()<4|| text.length()>12){
					reguserimg.setImageResource(R.drawable.no);		
					regtv.setText(R.string.errorid);
					return;
				}
				
				// Any of these separator characters in the username rejects it before the server
				// is asked.
				String [] strs=new String[]{" ","/","|",",","\\","+",";"};
				for(int i=0;i<strs.length;i++){
					if(text.contains(strs[i])){
						reguserimg.setImageResource(R.drawable.no);		
						regtv.setText(R.string.errorid);
						return;
					}
				}
				
				// The network call runs off the main thread; its reply comes back through handler
				// as what 3 and reaches checkUserID.
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = getAspx(3, text, "");
						handler.sendMessage(msg);
					}
				}.start();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		regpasswordet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = regpasswordet.getText().toString();
				String text2 = regrepasswordet.getText().toString();
				regpasswordimg.setImageResource(R.drawable.spacer);		
				regrepasswordimg.setImageResource(R.drawable.spacer);		
				// A password needs 6 to 12 characters. The confirm icon turns to "yes" only when
				// both fields match, and the mismatch text appears only once the confirm field has
				// text.
				if(text.isEmpty() || text.length()<6|| text.length()>12){
					regpasswordimg.setImageResource(R.drawable.no);		
					regtv.setText(R.string.errorpassword);
				}else{
					regpasswordimg.setImageResource(R.drawable.yes);		
					regtv.setText("");
					if(text.equals(text2)){
						regrepasswordimg.setImageResource(R.drawable.yes);						
					}else if(!text2.isEmpty()){
						regtv.setText(R.string.errorrepassword);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		regrepasswordet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = regpasswordet.getText().toString();
				String text2 = regrepasswordet.getText().toString();
				regrepasswordimg.setImageResource(R.drawable.spacer);	
				// An empty password also marks the confirm field as wrong, even when both fields
				// are empty and so equal.
				if(text.isEmpty() || !text.equals(text2)){
					regrepasswordimg.setImageResource(R.drawable.no);		
					regtv.setText(R.string.errorrepassword);
				}else{
					regtv.setText("");
					regrepasswordimg.setImageResource(R.drawable.yes);		
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		loginbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logintv.setText("");
				final  String username = loginuseret.getText().toString();
				final String password = loginpasswordet.getText().toString();
				
				if(username.isEmpty() || password.isEmpty()){
					logintv.setText(R.string.erroridorpassword);
	
					return;
				}
				
				// Disabling the button stops repeat submits; loginResult enables it again only on
				// failure, since success finishes the activity.
				loginbt.setEnabled(false);
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 0;
						msg.obj =getAspx(0, username, password);
						handler.sendMessage(msg);
					}
				}.start();

			}
		});
		regbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any message left in regtv by the field watchers or the username check blocks
				// submission, so those checks gate registration.
				if (!regtv.getText().toString().isEmpty()) {

					return;
				}
				regtv.setText("");
				final String username = reguseret.getText().toString();
				final String password = regpasswordet.getText().toString();
				final String repassword = regrepasswordet.getText().toString();
				if(username.isEmpty()){
					regtv.setText(R.string.errorid);
					return;
				}
				if(password.isEmpty()){
					regtv.setText(R.string.errorpassword);
					return;
				}
				if(!password.equals(repassword)){
					regtv.setText(R.string.errorrepassword);
					return;
				}
				regbt.setEnabled(false);
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = getAspx(1, username, password);
						handler.sendMessage(msg);
					}
				}.start();

			}
		});
	}

	/**
	 * Builds the request URL for type 0 (login), 3 (username check) or 1 (register), fetches it
	 * with wx.geturl and returns the reply; any other type returns "". The random r value makes
	 * each URL different.
	 */
	private String getAspx(int type,String username,String password) {
		String result = "";
		if (type == 0) {
			//登录
			String url = wx.baseUrl + "/user/applogin.aspx?id="
					+ wx.encode(username) + "&pw=" + wx.encode(password) + "&r=" + Math.random();
			result = wx.geturl(url);
			Log.i("comic", "login:" + result);
		}
		if (type == 3) {
			//检查用户名
			String url = wx.baseUrl + "/user/appcheckid.aspx?id="
					+ wx.encode(username) + "&r=" + Math.random();
			result = wx.geturl(url);
			Log.i("comic", "checkid:" + result);
		}
		if(type==1){
			//注册
			String url = wx.baseUrl + "/user/appreg.aspx?site=4&id="
					+ wx.encode(username) + "&pw=" + wx.encode(password) + "&r=" + Math.random();
			result = wx.geturl(url);
			Log.i("comic", "reg:" + result);
		}
		// When the reply looks like markup, keeps only the text between the first and second '>';
		// for example "<r>|1|abc" becomes "|1|abc".
		if (result.indexOf("<") >= 0 && result.indexOf(">") > 0)
			result = result.split(">")[1];
		return result;
	}
	
	private void checkUserID(String result){
		// Any reply containing "|1" counts as the name being free; every other reply is treated as
		// the name already taken.
		if (result.contains("|1")) {
			
			reguserimg.setImageResource(R.drawable.yes);							
			regtv.setText("");
		} else {
			//show error
			reguserimg.setImageResource(R.drawable.no);	
			regtv.setText(R.string.idexist);
		}
	}
	private void loginResult(String result){
		// A reply containing "|1|" means success, and the whole reply is stored as "User". On
		// failure the raw server text is shown in red.
		if (result.contains("|1|")) {
			//show success
			logintv.setText(R.string.loginsuccess);
			logintv.setTextColor(Color.rgb(0, 160, 0));
			wx.saveSetting(this, "User", result);
			wx.saveSetting(this, "LoadBookmark", "1");
			finish();
		} else {
			//show error
			logintv.setTextColor(Color.RED);
			logintv.setText(result);
			loginbt.setEnabled(true);
		}
	}
	private void regResult(String result){
		if (result.contains("|1|")) {
			//show success
			regtv.setText(R.string.regsuccess);
			regtv.setTextColor(Color.rgb(0, 160, 0));
			wx.saveSetting(this, "User", result);
			finish();
		} else {
			regtv.setTextColor(Color.RED);
			regtv.setText(result);
			regbt.setEnabled(true);
		}
	}
	/**
	 * Built as a field on the main thread, so handleMessage runs there and may touch views that
	 * the worker threads must not.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				//登录结果
				loginResult((String)msg.obj);
			}
			if (msg.what == 3) {
				//检查用户名
				checkUserID((String)msg.obj);
			}
			if(msg.what==1){
				//注册结果
				regResult((String)msg.obj);
			}
			if(msg.what==5){
				
				scrollPage((Integer)msg.obj);				
			}
		}
	};	
	
	public void moveTab(int page) {
		ActionBar actionBar = getSupportActionBar();
		// Out-of-range pages are ignored. Selecting the tab triggers onTabSelected, which scrolls
		// hs to the page.
		if (page >= 0 && page < actionBar.getTabCount()) {
			ActionBar.Tab tab = actionBar.getTabAt(page);
			currentpage=page;
			tab.select();
		}
	}
	private void scrollPage(int page){
		// With -1, waits 500 ms for scrolling to settle, then posts what 5 with the page under the
		// current offset, which comes back here to snap. For example, width 1080 and scrollX 1500
		// give page 1, and the scroller jumps to 1080.
		if(page==-1){
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = hs.getScrollX() / scrollWidth;
					handler.sendMessage(msg);	
				}
			}, 500);
		}else{
			hs.scrollTo(screenWidth*page, 0);
			moveTab(page);
		}		
	}
	float  touchx , touchy ;
	//分页滚动设置
	private void initScroll() {
		scrollWidth = this.getResources().getDisplayMetrics().widthPixels;
		gestureDetector = new GestureDetector(this, new HsGestureDetector());
		// Every child of the scroller's inner LinearLayout is one page and is widened to the full
		// screen width.
		LinearLayout ll = (LinearLayout) hs.getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++) {
			LinearLayout l = (LinearLayout) ll.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
			lp.width = scrollWidth;
			l.setLayoutParams(lp);
		}
		hs.setScrollViewListener(new HScroll.HScrollViewListener() {
			@Override
			public void onScrollChanged(HScroll scrollView, int x, int y,
					int oldx, int oldy) {
				// Picks the page only when the offset is within 5 px past a page start. For
				// example, width 1080 and x 1082 give 1082 % 1080 = 2, so the page is 1087 / 1080
				// = 1.
				if (x % scrollWidth < 5) {
					currentpage = (x+5) / screenWidth;
					moveTab(currentpage);
				}
			}
		});
		hs.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A fling handled by HsGestureDetector consumes the event, so the drag snapping
				// below is skipped.
				if (gestureDetector.onTouchEvent(event))
					return true;
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					touchx=event.getX();
					touchy=event.getY();
				}
				// On release, snaps to a page boundary by the drag direction. Note that
				// -getScrollX() % w equals -(getScrollX() % w) here, which scrolls back to the
				// current page start.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Finger moved left: go forward once more than a third of a page has passed.
					// For example, width 1080 and scrollX 400 exceed 360, so it scrolls 680 to
					// reach 1080.
					if (event.getX() < touchx) {
						if (hs.getScrollX() % scrollWidth > scrollWidth / 3)
							hs.smoothScrollBy(
									scrollWidth
											- hs.getScrollX() % scrollWidth, 0);
						else
							hs.smoothScrollBy(-hs.getScrollX() % scrollWidth, 0);
					} else {
						Log.i("comic","move left"+hs.getScrollX());
						// Finger moved right: go back to the page start unless less than a third
						// of the page is left. For example, scrollX 900 leaves 180, so it scrolls
						// 180 forward to 1080.
						if (scrollWidth- hs.getScrollX() % scrollWidth > scrollWidth / 3){
							hs.smoothScrollBy(
									-hs.getScrollX() % scrollWidth,0);
						}
						else{
							hs.smoothScrollBy(scrollWidth - hs.getScrollX() % scrollWidth, 0);
						}
							
					}
					// Consuming the release keeps the scroller from adding its own fling after the
					// snap.
					return true;
				}
				return false;
			}
		});
	}
	/**
	 * Snaps on a fling by comparing the end point with touchx from ACTION_DOWN. A rightward fling
	 * returns to the current page start; any other goes to the next page boundary.
	 */
	class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (touchx < e2.getX())
				hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
			else
				hs.smoothScrollBy(scrollWidth - hs.getScrollX() % screenWidth, 0);
			return true;
		}
	}
	//标签栏
	private void initTabs(){
		// Creates tabcount tabs, with 0 as login and 1 as register. This activity listens to each
		// one, so tab positions match page indexes.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabcount; i++) {
			ActionBar.Tab tab = actionBar.newTab();
			if (i == 0) {
				tab.setText(R.string.login);
			}
			if (i == 1) {
				tab.setText(R.string.reg);
			}
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Scrolls smoothly to the chosen page and hides the soft keyboard, which could still be
		// open for a field on the other page.
		currentpage = tab.getPosition();
		hs.smoothScrollTo(scrollWidth * currentpage, 0);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(hs.getWindowToken(), 0);
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        // The action bar home/up button closes the activity instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
          this.finish();
        }
		return super.onOptionsItemSelected(item);
	}
}
