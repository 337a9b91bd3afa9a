/*
 * Shows a comment form and sends the typed text as query parameters of a URL built in Submit. The
 * text goes through wx helpers and is combined with fields from the stored "User" setting and the
 * app version. The URL is then passed to wx.geturl on a new thread, and the returned string
 * travels through the handler to getResult, which checks it for "|ok|" and shows a toast. The
 * sendText field links the two halves: it holds the last text sent, so a repeat is refused until a
 * reply without "|ok|" clears it.
 */
package com.Ralravik;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CommentActivity extends ActionBarActivity {
	/**
	 * Holds the final encoded content string with its platform suffix, and Submit compares the
	 * newly built string against it, so the match is on the processed text, not the raw field.
	 */
	String sendText = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_comment);//需要放上边
        
		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setTitle(R.string.back);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayUseLogoEnabled(false);
    	actionBar.setIcon(null) ;
    	actionBar.setLogo(null) ;
		
		initView();
	}
	
	void initView(){
		final EditText editText = (EditText)this.findViewById(R.id.commenttext);
		editText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The field starts out holding the placeholder resource text, and only that exact
				// text is cleared on tap, so typed input is kept.
				if(editText.getText().toString().equals(getResources().getString(R.string.commenttext))){
					editText.setText("");
				}
			}
		});
		
		Button bt = (Button)this.findViewById(R.id.commentbt);
		
		bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Submit();
			}
			
		});
	}
	
	void Submit(){
		EditText editText = (EditText)this.findViewById(R.id.commenttext);
		
		String txt = editText.getText().toString();
		
		// Empty input, or text still beginning with the placeholder, sends nothing.
		if(txt.isEmpty() || txt.startsWith(getResources().getString(R.string.commenttext)))
			return;
		
		String title = txt;
		// Titles are cut only above 15 characters, and then to 10: a 20-character text gives a
		// 10-character title, while a 14-character one is kept whole.
		if(title.length() > 15)
			title = title.substring(0,10);
		
		try {
			title = URLEncoder.encode(wx.j2f(title),"big5");
			txt = URLEncoder.encode(wx.j2f(txt),"big5");
		} catch (UnsupportedEncodingException e) {
			
		}
		
		String v = "1.0";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			
		}
		String user = wx.getSetting(this,"User");
		String userid = "";
		String email = "user@" + wx.getPackageName(this).replace(".com","") + v + ".com";
		if(user!=null && !user.isEmpty()){
    		// The setting is split on "|": for "a|b|42|amy" the third field "42" becomes userid
    		// and the fourth "amy" the email's local part, and any missing field gives an empty
    		// string.
    		String[] users =  user.split("\\|");
    		
    		userid = (users.length > 2 ? users[2].trim() : "");
    		
    		String username = (users.length > 3 ? users[3].trim() : "");
    		
    		email = username + "@" + wx.getPackageName(this).replace(".com","") +  v + ".com";
	    }
		
		// Appended after encoding, so this suffix goes into the URL as it stands.
		txt += " - Android" + Build.VERSION.RELEASE;
		
		final String url = wx.baseUrl + "/member/msgedit.aspx?submit=1&userid=10000&fuserid="+ userid +"&email=" + email + "&title=" + title + "&content=" + txt;
	
		// Identical text resubmitted shows a notice instead of sending; a failed post clears
		// sendText, so the same text can be sent again.
		if(this.sendText.equals(txt)){
			Toast t = Toast.makeText(this,R.string.commented, Toast.LENGTH_LONG);
    		t.setGravity(Gravity.CENTER, 0, 0);
    		t.show();
		} else {
			sendText = txt;
			
			Thread thread= new Thread(){  
	    		public void run(){  
	    			Message msg = new Message();
	    			msg.what = 1;
	    			msg.obj = wx.geturl(url);
	    			handler.sendMessage(msg);
	    	   }  	
			};  

	    	thread.start();  
		}
	}
	
	/**
	 * Created with the activity on the main thread, so getResult runs there and may show toasts;
	 * only what == 1 is handled.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message message){
			if(message.what == 1){
	    		getResult((String)message.obj);
	    	}
		}
	};
	
	void getResult(String result) {
		if(result.indexOf("|ok|")<0)
			sendText = "";
		Toast t = Toast.makeText(this,result.indexOf("|ok|")>=0 ? getResources().getString(R.string.commentok) : getResources().getString(R.string.commentfail), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	 String getInfo(String urlstr) throws IOException{ 
		URL url = new URL(urlstr);
		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		InputStreamReader inputReader = new InputStreamReader(httpconn.getInputStream());
		BufferedReader bufReader = new BufferedReader(inputReader);
		String line = "";
		String result = "";
		while ((line = bufReader.readLine()) != null)
			result += line;
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Up closes this screen, and super is still called afterwards.
	            finish();
				break;

	        default:
	        	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
