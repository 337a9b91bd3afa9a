/*
 * Shows an account screen of three side-by-side panels in a horizontal scroller, kept in step with
 * three action-bar tabs, where the user can view the account, change the password or log out.
 * Swipes, flings, scroll position and tab clicks all update currentpage and move the scroller to
 * page times screen width. initView splits the User string on "|" to fill the id, level and
 * expiry; if that string is empty it opens LoginRegActivity and finishes. A password change runs
 * getAspx on a worker thread and posts the reply to handler as what 2, and UserResult then shows
 * it on the UI thread.
 */
package com.Ralravik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class UserActivity extends ActionBarActivity implements
		ActionBar.TabListener,View.OnTouchListener {


	/**
	 * Index of the visible panel, from 0 to tabcount - 1. moveTab, onTabSelected and the scroll
	 * listener write it, and initTabs reads it to choose which tab to select first.
	 */
	int currentpage = 0;

	/**
	 * initTabs creates this many tabs, but only indices 0, 1 and 2 get a label.
	 */
	int tabcount = 3;
	/**
	 * Page width in pixels, set in initScroll to the screen width. Every panel gets this width, so
	 * page n starts at scroll x = n * scrollWidth.
	 */
	int scrollWidth;
	int screenWidth;
	int screenHeight;
	/**
	 * Used by onTouch to turn 30 dp into pixels.
	 */
	float density;
	
	Button usereditbt,userupgradebt,userlogoutbt,userlevelbt;

	EditText usereditpasswordet,usereditrepasswordet;

	TextView userinfotv,useredittv,userupgradetv,useridtv,userleveltv,userexpiretv,usereditusertv;

	ImageView usereditpasswordimg,usereditrepasswordimg;

	HScroll hs;

	GestureDetector gestureDetector = null;

	/**
	 * Built as a field, so it belongs to the thread that constructs the activity, the main thread.
	 * The worker thread and the Timer thread post here so that only this thread touches views.
	 * Message what 2 carries getAspx's String reply, and what 5 carries an Integer page index.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {

				UserResult((String) msg.obj);

			}

			if (msg.what == 5) {
				scrollPage((Integer) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;

		// hs must be bound before initScroll, initTabs and any tab selection, because all of them
		// use it.
		hs = (HScroll) findViewById(R.id.user_scroll);
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle(R.string.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar
		.setDisplayUseLogoEnabled(false);

		actionBar.setIcon(null);
		actionBar.setLogo(null);

		// initScroll must run before initTabs. Selecting the first tab calls onTabSelected, which
		// scrolls hs by currentpage * scrollWidth.
		initScroll();

		initTabs();

		initView();
		
	}

	
	/**
	 * Indices outside the tab range are ignored, so a computed page such as 3 with three tabs
	 * changes nothing. If the tab is already selected, select() goes to onTabReselected, which is
	 * empty, so no scroll follows.
	 */
	public void moveTab(int t) {
		ActionBar actionBar = getSupportActionBar();
		if (t < 0 || t >= actionBar.getTabCount()) {
			return;
		}
		ActionBar.Tab tab = actionBar.getTabAt(t);
		currentpage = t;
		tab.select();
	}

	/**
	 * A page of -1 means the page is worked out later. A Timer thread waits 500 ms, divides the
	 * scroll offset by scrollWidth with truncation (1500 / 720 = 2) and posts that index back as
	 * what 5, which calls this method again with a real page.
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
			// Jumps without animation, then selects the matching tab.
			hs.scrollTo(page * screenWidth, 0);
			moveTab(page);
		}

	}

	private void initScroll() {


		scrollWidth = getResources().getDisplayMetrics().widthPixels;

		gestureDetector = new GestureDetector(this, new HsGestureDetector());

		// The scroller's first child must be a LinearLayout and each of its children a
		// LinearLayout, one per page; any other type throws ClassCastException. Each page is
		// widened to one screen.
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
				// Acts only when x lies less than 5 px past a page start. With a width of 720, x =
				// 1442 gives a remainder of 2, so the page is (1442 + 5) / 720 = 2. x = 1438 gives
				// 718 and is skipped.
				if ((x % scrollWidth) < 5) {
					currentpage = (x + 5) / screenWidth;
					moveTab(currentpage);
				}

			}
		});

		hs.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The gesture detector runs first. When onFling handles the event it returns true,
				// so the snapping below is skipped.
				boolean b = gestureDetector.onTouchEvent(event);
				if (!b) {

					// touchx is shared with HsGestureDetector.onFling, which compares the fling's
					// end point against it.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchx = event.getX();
						touchy = event.getY();
					}

					// A finger that moved left means going forward. If more than a third of the
					// next page shows, the scroll finishes the move; otherwise it falls back.
					// Width 720, scrollX 1000: the remainder 280 > 240, so it scrolls by 440 to
					// 1440. A right drag from 1000 gives 720 - 280 = 440 > 240, so it scrolls by
					// -280 to 720.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() < touchx) {
							if (hs.getScrollX() % scrollWidth > scrollWidth / 3) {
								hs.smoothScrollBy(
										scrollWidth - hs.getScrollX()
												% scrollWidth, 0);
							} else {
								hs.smoothScrollBy(-hs.getScrollX()
										% scrollWidth, 0);
							}
						} else {
							if (scrollWidth - hs.getScrollX() % scrollWidth > scrollWidth / 3) {
								hs.smoothScrollBy(-hs.getScrollX()
										% scrollWidth, 0);
							} else {
								hs.smoothScrollBy(
										scrollWidth - hs.getScrollX()
												% scrollWidth, 0);
							}
						}
						// Consuming ACTION_UP keeps the view's own up handling from running, so
						// the snap above decides where the scroll settles.
						return true;
					}
					// Other actions are not consumed, so the scroller still drags with the finger.
					return false;
				} else {
					return true;
				}

			}
		});
	}

	/**
	 * Always returns true, so the touch listener skips its own snap after a fling. A fling to the
	 * right of the recorded ACTION_DOWN x returns to the current page start; any other fling
	 * scrolls forward to the next page start.
	 */
	class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (touchx < e2.getX()) {
				// 向左翻页
				hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
			} else {
				// 向右翻页

				hs.smoothScrollBy((scrollWidth - (hs.getScrollX() % screenWidth)), 0);

			}

			return true;
		}

	}
	
	private void initView(){
		String user = wx.getSetting(this, "User");
		Log.i("comic", "user:" + user);
		
		// When this branch is taken, none of the view fields below are bound.
		if(user.isEmpty()){
			
			Intent intent = new Intent(this,LoginRegActivity.class);
			startActivity(intent);
			finish();
			
		}else{

			 userinfotv = (TextView) findViewById(R.id.userinfotv);
			 useredittv = (TextView) findViewById(R.id.useredittv);
			 userupgradetv = (TextView) findViewById(R.id.userupgradetv);
			 
			 useridtv = (TextView) findViewById(R.id.useridtv);
			 userleveltv = (TextView) findViewById(R.id.userleveltv);
			 userexpiretv = (TextView) findViewById(R.id.userexpiretv);
			 
			 usereditusertv = (TextView) findViewById(R.id.usereditusertv);
			 usereditpasswordet = (EditText) findViewById(R.id.usereditpasswordet);
			 usereditrepasswordet = (EditText) findViewById(R.id.usereditrepasswordet);
			 usereditpasswordimg = (ImageView) findViewById(R.id.usereditpasswordimg);
			 usereditrepasswordimg = (ImageView) findViewById(R.id.usereditrepasswordimg);
			 
			 
			 usereditbt = (Button) findViewById(R.id.usereditbt);
			 userupgradebt = (Button) findViewById(R.id.userupgradebt);
			 userlogoutbt = (Button) findViewById(R.id.userlogoutbt);
			 userlevelbt = (Button) findViewById(R.id.userlevelbt);
			
			 
			 // Runs on every keystroke in the first field. Both icons reset to the spacer first. A
			 // length outside 6 to 12 marks the field wrong and stops. Otherwise the field is
			 // marked right, and the second field is marked right only when the two match. A
			 // mismatch error shows only once the second field has text.
			 usereditpasswordet.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
						String passowrd = usereditpasswordet.getText().toString();
						String repassword = usereditrepasswordet.getText().toString();
						usereditpasswordimg.setImageResource(R.drawable.spacer);
						usereditrepasswordimg.setImageResource(R.drawable.spacer);
						
						if(passowrd.isEmpty() || passowrd.length() < 6 || passowrd.length() > 12){
							usereditpasswordimg.setImageResource(R.drawable.no);
							useredittv.setText(R.string.errorpassword);
							useredittv.setTextColor(Color.RED);
							return ;
						}
						
						usereditpasswordimg.setImageResource(R.drawable.yes);
						useredittv.setText("");
						
						if(passowrd.equals(repassword)){
							usereditrepasswordimg.setImageResource(R.drawable.yes);
						}else if(!repassword.isEmpty()){
							useredittv.setTextColor(Color.RED);
							useredittv.setText(R.string.errorrepassword);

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
			 
			 // The second field is wrong whenever the first is empty or the two differ.
			 usereditrepasswordet.addTextChangedListener(new TextWatcher(){

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
							String passowrd = usereditpasswordet.getText().toString();
							String repassword = usereditrepasswordet.getText().toString();
							usereditrepasswordimg.setImageResource(R.drawable.spacer);
							if(passowrd.isEmpty() || !repassword.equals(passowrd)){
								usereditrepasswordimg.setImageResource(R.drawable.no);
								useredittv.setText(R.string.errorrepassword);
								useredittv.setTextColor(Color.RED);
								return;
							}
							useredittv.setText("");
							usereditrepasswordimg.setImageResource(R.drawable.yes);

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}
					 
				 });
				
			 usereditbt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					final String username = (String) useredittv.getText();
					final String passowrd = usereditpasswordet.getText().toString();
					String repassword = usereditrepasswordet.getText().toString();
					boolean changepass = false;
					usereditpasswordimg.setImageResource(R.drawable.spacer);
					usereditrepasswordimg.setImageResource(R.drawable.spacer);	
					
					// With both fields empty, no request is sent and a no-change message shows.
					if(passowrd.isEmpty() && repassword.isEmpty()){
						useredittv.setText(R.string.nochange);
						useredittv.setTextColor(Color.RED);
						return;
					}
			
					useredittv.setText("");
			
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					 
					
					// the same checks as a registration: 6 to 12 characters, typed twice alike
					if(passowrd.length() < 6 || passowrd.length() > 12){
						useredittv.setText(R.string.errorpassword);
						useredittv.setTextColor(Color.RED);
					}else if(passowrd.equals(repassword)){
						changepass = true;
					}else{
						useredittv.setText(R.string.errorrepassword);
						useredittv.setTextColor(Color.RED);
					}
					
					
					if(changepass){
						
						// re-enabled in UserResult once the request returns
						usereditbt.setEnabled(false);

						// The reply comes back to handler as what 2, so UserResult updates views
						// on the UI thread.
						new Thread()
						{
							public void run()
							{
								Message msg = new Message();
								msg.what = 2;
								msg.obj = getAspx(2,username,passowrd);   
								handler.sendMessage(msg);
							}
						}.start();
					}		
				}
				 
			 });

			 userlogoutbt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					userinfotv.setText(R.string.logoutsuccess);
					// An empty User string is the state initView treats as logged out, and it then
					// sends the user to LoginRegActivity.
					wx.saveSetting(v.getContext(), "User", "");
					finish();
				}
				 
			 });

			 userupgradebt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
				}
				 
			 });
			
			 userlevelbt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Jumps to the third tab, labelled userupgrade, which scrolls to the third
					// panel through onTabSelected.
					ActionBar.Tab tab = getSupportActionBar().getTabAt(2);
					tab.select();	
				}
				 
			 });
			 
			 
			 // The pipe is escaped because split takes a regex. Without a limit, trailing empty
			 // fields are dropped, so absent fields keep "". Index 3 is the value shown as the id.
			 String[] users = user.split("\\|");
			 String userid = "";
			 String userpwd = "";
			 String customerid = "";
			 String customerno = "";
			 String expire = "";
			 String userpoint = "";
			 String autoid = "";
			 String isjoin = "";
			 String conid = "";
			 
			 if(users.length > 2) userid = users[2].trim();
			 if(users.length > 3) customerid = users[3].trim();
			 if(users.length > 4) userpwd = users[4].trim();
			 if(users.length > 5) customerno = users[5].trim();
			 if(users.length > 6) expire = users[6].trim();
			 if(users.length > 7) userpoint = users[7].trim();
			 if(users.length > 8) isjoin = users[8].trim();
			 if(users.length > 9) autoid = users[9].trim();
			 if(users.length > 10) conid = users[10].trim();
					 
			useridtv.setText(customerid);
			usereditusertv.setText(customerid); 
			
			// An empty level counts as "0". Each of three codes maps to one of vip1 to vip3. Any
			// other nonzero code leaves userleveltv unchanged but still shows the expiry.
			if(customerno.isEmpty()) customerno = "0";
			
			if(customerno.equals("0")){
				userleveltv.setText(R.string.vip0);	
			}
	
			if(customerno.equals("rj6Dphd3")){
				userleveltv.setText(R.string.vip1);	
			}
			if(customerno.equals("duDqM20f")){
				userleveltv.setText(R.string.vip2);	
			}
			if(customerno.equals("vlDq9d4Q")){
				userleveltv.setText(R.string.vip3);	
			}
			
			if(!customerno.equals("0")){
				userexpiretv.setText(expire);	
			}else{
				userexpiretv.setText(R.string.none);
			}
			
			  
		}
		
	}
	
	/**
	 * Only type 2 sends a request; any other type returns "". It is called from the worker thread
	 * in the edit button's click handler.
	 */
	private String getAspx(int type,String username,String password){
		
		String url ;
		String ret = "";
		
		if(type == 2){
			
			// The -1 limit keeps trailing empty fields, so the join below rebuilds a string with
			// the same positions. A string with fewer than five fields throws
			// ArrayIndexOutOfBoundsException.
			String[] userinfos = wx.getSetting(this, "User").split("\\|", -1);
				
			String customerid = userinfos[2];
			String userpwd = userinfos[4];
			
			// The random r parameter makes each request URL different.
			url = wx.baseUrl  + "/user/appuseredit.aspx?id=" + customerid + "&pw=" + wx.encode(userpwd) + "&npw=" + wx.encode(password) + "&r=" + Math.random();

			
	        ret = wx.geturl(url);
	        // the saved record keeps the new password, which the next change sends as the old one
	        if(ret.contains("|1|") || ret.contains("|2|")){
	        	userinfos[4] = password;
	        	wx.saveSetting(this, "User", TextUtils.join("|", userinfos));
	        }
	        
			 Log.i("comic", "useredit:" + ret);

	        
		}
		
		return ret;
	}
	
	/**
	 * A reply containing "|1|" or "|2|" counts as success and clears both fields. Anything else,
	 * including "", shows the failure text. The button is re-enabled in both cases.
	 */
	private void UserResult(String ret){
		Log.i("comic", "user edit result:" + ret);
		if(ret.contains("|1|") || ret.contains("|2|")){
			usereditpasswordet.setText("");
			usereditrepasswordet.setText("");
			useredittv.setText(R.string.usereditsuccess);
			useredittv.setTextColor(Color.rgb(0, 0xA0,0));
		}else{
			useredittv.setText(R.string.usereditfail);
			useredittv.setTextColor(Color.RED);
		}
		
		usereditbt.setEnabled(true);
		

	}
	
	private void initTabs(){
		ActionBar actionBar = getSupportActionBar();
		// Tabs become the navigation, and this activity receives their callbacks.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		for(int i= 0;i<tabcount;i++){
			ActionBar.Tab tab = actionBar.newTab();
			
			if (i== 0) tab.setText(R.string.userinfo);
			if (i== 1) tab.setText(R.string.useredit);
			if (i== 2) tab.setText(R.string.userupgrade);
				
			tab.setTabListener(this);
			actionBar.addTab(tab);
			// Selecting the tab calls onTabSelected, which scrolls hs to that page.
			if (i== currentpage) tab.select();
		}
		
		
	}


	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
		
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction af) {
		// Scrolls smoothly to position * scrollWidth and hides the keyboard, which may still be
		// open from the password panel.
		currentpage = tab.getPosition();
		hs.smoothScrollTo(currentpage * scrollWidth, 0);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(hs.getWindowToken(), 0);
		
	}


	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
		
	}


	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     if (item.getItemId() == android.R.id.home) {
	          // Back key pressed
	  	    finish();
	     }
	     return super.onOptionsItemSelected(item);
	 }

	/**
	 * These four build 300 ms accelerating slides measured in parent widths. Out-to-left moves
	 * from 0 to -1 width, out-to-right from 0 to +1, and the in-from animations start at -1 or +1
	 * and end at 0.
	 */
	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
	}
	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                outtoRight.setDuration(300);
                outtoRight.setInterpolator(new AccelerateInterpolator());
                return outtoRight;
        }
	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                inFromLeft.setDuration(300);
                inFromLeft.setInterpolator(new AccelerateInterpolator());
                return inFromLeft;
        }
	protected Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                inFromRight.setDuration(300);
                inFromRight.setInterpolator(new AccelerateInterpolator());
                return inFromRight;
        }


      /**
       * Position of the last ACTION_DOWN on hs, written by the touch listener in initScroll and
       * read both there and in onFling.
       */
      float touchx,touchy;

      
      /**
       * Returns false for every event, so it never consumes one.
       */
      @Override
      public boolean onTouch(View v, MotionEvent event) {
    	  
    	  switch(event.getAction()){
    	  case MotionEvent.ACTION_UP:
    		  if(event.getX() - touchx > 30 * density){
    		  }else if(event.getX()> 30 * density){
    		  }
    		  break;
    	  }	  
    	  return false;
      }



	
}
