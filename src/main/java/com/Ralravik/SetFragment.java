/*
 * Builds a settings screen from three fixed-height lists, each filled from a string-array resource
 * whose entries start with an id word that decides how the row looks and what a tap does.
 * onCreateView reads display metrics, sets up the action bar's custom view, measures the cache
 * size into CacheSpace, then gives each list its own Adapter and one shared click listener.
 * onResume calls reloadView, which redraws the rows and resizes each list to fit all of them.
 * Switch rows read and save a per-key setting, and the clearcache row shows CacheSpace and, after
 * a confirmation dialog, runs ClearCache, which resets that text and reloads.
 */
package com.Ralravik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

public class SetFragment extends Fragment{
	Context context;
	View parentView;
	/**
	 * Text shown on the clearcache row, set by getCacheSpace and reset to "0KB" by ClearCache.
	 */
	String CacheSpace;
	/**
	 * Scale factor that turns the per-row dp heights in reloadView into pixels.
	 */
	float density;
	int screenWidth,screenHeight;

	/**
	 * A public no-argument constructor lets the framework re-create the fragment.
	 */
	public SetFragment(){
		super();
	}
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
   }  
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_set, container, false);
		// getCacheSpace and the adapters use this context, so it must be set before the calls
		// below.
		context=parentView.getContext();
		screenWidth=this.getResources().getDisplayMetrics().widthPixels;
		screenHeight=this.getResources().getDisplayMetrics().heightPixels;
		density=this.getResources().getDisplayMetrics().density;
		initActionBar();
		getCacheSpace();
		initView();
		return parentView;
	}
	public void onResume(){
		super.onResume();
		// Runs after onCreateView, so the adapters exist; redrawing here picks up changed switch
		// states, login name or cache size.
		reloadView();
	}
	/**
	 * The activity's action bar must already hold a custom view with actionbar_title and
	 * actionbar_bt, or the lookups below fail.
	 */
	private void initActionBar(){
		ActionBar actionBar=getActivity().getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		View view=actionBar.getCustomView();
		TextView title=(TextView)view.findViewById(R.id.actionbar_title);
		title.setText(R.string.tab4);
		Button actionbar_bt=(Button)view.findViewById(R.id.actionbar_bt);
		actionbar_bt.setVisibility(View.INVISIBLE);
	}
	/**
	 * Needs initView to have set the adapters first. Heights are rows times a dp size times
	 * density, e.g. 4 rows at density 2.0 give set1 50*4*2 = 400 px and 3 rows give set2 47*3*2 =
	 * 282 px.
	 */
	public void reloadView(){
		ListView set1=(ListView)parentView.findViewById(R.id.set1);
		ListView set2=(ListView)parentView.findViewById(R.id.set2);
		ListView set3=(ListView)parentView.findViewById(R.id.set3);
		Adapter adapter1=(Adapter)set1.getAdapter();
		adapter1.notifyDataSetChanged();
		Adapter adapter2=(Adapter)set2.getAdapter();
		adapter2.notifyDataSetChanged();
		Adapter adapter3=(Adapter)set3.getAdapter();
		adapter3.notifyDataSetChanged();
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)set1.getLayoutParams();
		lp.height=(int)(50*adapter1.getCount()*density);
		set1.setLayoutParams(lp);
		lp=(LinearLayout.LayoutParams)set2.getLayoutParams();
		lp.height=(int)(47*adapter2.getCount()*density);
		set2.setLayoutParams(lp);
		lp=(LinearLayout.LayoutParams)set3.getLayoutParams();
		lp.height=(int)(47*adapter3.getCount()*density);
		set3.setLayoutParams(lp);
	}
	public void initView() {
		String[] set1=getResources().getStringArray(R.array.set1);
		String[] set2=getResources().getStringArray(R.array.set2);
		String[] set3=getResources().getStringArray(R.array.set3);
		ListView listview1=(ListView)parentView.findViewById(R.id.set1);
		ListView listview2=(ListView)parentView.findViewById(R.id.set2);
		ListView listview3=(ListView)parentView.findViewById(R.id.set3);
		listview1.setAdapter(new Adapter(context,listview1,set1));
		listview2.setAdapter(new Adapter(context,listview2,set2));
		listview3.setAdapter(new Adapter(context,listview3,set3));
		// One listener serves all three lists; it reads the id and name back from the row's setid
		// and setname views written in getView.
		AdapterView.OnItemClickListener listclick=new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv1=(TextView)view.findViewById(R.id.setid);
				TextView tv2=(TextView)view.findViewById(R.id.setname);
				String setid=(String)tv1.getText();
				String name=(String)tv2.getText();
				// Assumes the host activity is a MainFragmentActivity.
				if(setid.equals("version")){
					((MainFragmentActivity)getActivity()).checkVersion(true);
				}else if(setid.equals("clearcache")){
					// Cancel has no listener, so it only closes the dialog and nothing is deleted.
					AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
					builder.setTitle(name)
					.setMessage(R.string.confirmdel)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0,int arg1){
									ClearCache();
								}
								})
					.setNegativeButton(R.string.cancel,null)
					.show();
				}else if(setid.endsWith("Activity")){
					try{
					// The class name is the string from wx.getPackageName plus "." plus the id; if
					// no such class exists the exception is ignored and the tap does nothing.
					Intent intent = new Intent(context,Class.forName(wx.getPackageName(context)+"."+setid));
					SetFragment.this.startActivity(intent);
					}catch(ClassNotFoundException e1){

					}
				}else if(setid.endsWith("Fragment")){

				}else if(setid.toLowerCase().startsWith("http://")){

					// The prefix test above ignores case, but the id is parsed unchanged.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(setid));
					startActivity(intent);

				}
			}
		};
		listview1.setOnItemClickListener(listclick);
		listview2.setOnItemClickListener(listclick);
		listview3.setOnItemClickListener(listclick);
		// Consume move events so the fixed-height lists do not scroll
		View.OnTouchListener touch=new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and up events return false, so taps still reach the item click listener.
				switch(event.getAction()){
				case MotionEvent.ACTION_MOVE:
					return true;
				}
				return false;
			}
		};
		listview1.setOnTouchListener(touch);
		listview2.setOnTouchListener(touch);
		listview3.setOnTouchListener(touch);
	}
	public void setSwitch(){
	}
	public void getCacheSpace(){
		// When external storage is mounted, the internal cache path is appended to the external
		// storage root, so the folder measured lies under external storage.
		File dir = this.context.getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	dir = new File(Environment.getExternalStorageDirectory(),dir.getAbsolutePath());
        }
	    long totalspace=0;
	    // Only files up to three directory levels below the cache dir are counted; files directly
	    // in it and anything deeper are skipped. A folder not made yet counts nothing.
	    File[] fl1=dir.listFiles();
	    for(int i=0;fl1!=null && i<fl1.length;i++){
	    	if(fl1[i].isDirectory()){
	    		File[] fl2=fl1[i].listFiles();
		    	for(int j1=0;j1<fl2.length;j1++){
		    		if(fl2[j1].isFile()){
		    			totalspace+=fl2[j1].length();
		    		}
		    		if(fl2[j1].isDirectory()){
		    			File[] fl3=fl2[j1].listFiles();
				    	for(int j2=0;j2<fl3.length;j2++){
				    		if(fl3[j2].isFile()){
				    			totalspace+=fl3[j2].length();
				    		}
				    		if(fl3[j2].isDirectory()){
				    			File[] fl4=fl3[j2].listFiles();
						    	for(int j3=0;j3<fl4.length;j3++){
						    		if(fl4[j3].isFile()){
						    			totalspace+=fl4[j3].length();
						    		}
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
	    }
		// Sizes keep one decimal by counting integer tenths, e.g. 1,572,864 bytes: times 10,
		// divided by 1024 twice gives 15, shown as "1.5MB". The tests are strict, so exactly
		// 1,048,576 bytes falls to the KB branch as "1024.0KB".
		if(totalspace>1024*1024*1024){
			totalspace=totalspace*10/1024/1024/1024;
			CacheSpace=totalspace/10.0f+"GB";
		}else if(totalspace>1024*1024){
			totalspace=totalspace*10/1024/1024;
			CacheSpace=totalspace/10.0f+"MB";
		}else if(totalspace>0){
			totalspace=totalspace*10/1024;
			CacheSpace=totalspace/10.0f+"KB";
		}else{
			// Reached when no file was counted, including when the folder does not exist.
			CacheSpace="0KB";
		}
	}
	
	/**
	 * Uses the same folder choice and the same three levels as getCacheSpace. Files directly in
	 * the cache folder and the top-level folders are kept. File.delete removes a folder only when
	 * it is empty, so a folder that still holds anything stays.
	 */
	public void ClearCache(){
		File dir = this.context.getCacheDir();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	dir = new File(Environment.getExternalStorageDirectory(),dir.getAbsolutePath());
        }
	    File[] fl1=dir.listFiles();
	    for(int i=0;fl1!=null && i<fl1.length;i++){
	    	if(fl1[i].isDirectory()){
	    		File[] fl2=fl1[i].listFiles();
		    	for(int j1=0;j1<fl2.length;j1++){
		    		if(fl2[j1].isFile()){
		    			fl2[j1].delete();
		    		}
		    		if(fl2[j1].isDirectory()){
		    			File[] fl3=fl2[j1].listFiles();
				    	for(int j2=0;j2<fl3.length;j2++){
				    		if(fl3[j2].isFile()){
				    			fl3[j2].delete();
				    		}
				    		if(fl3[j2].isDirectory()){
				    			File[] fl4=fl3[j2].listFiles();
						    	for(int j3=0;j3<fl4.length;j3++){
						    		if(fl4[j3].isFile()){
						    			fl4[j3].delete();
						    		}
		    					}
						    	fl3[j2].delete();
		    				}
		    			}
	    			}
		    		fl2[j1].delete();
	    		}
	    	}
	    }
	    // The text is reset without measuring again; reloadView then redraws the clearcache row.
	    this.CacheSpace="0KB";
		reloadView();
	}
	
	
	/**
	 * Binds one string array to one list; every row is built from the same layout and shows or
	 * hides its widgets by the id.
	 */
	public class Adapter extends BaseAdapter {
		private Context mContext;
		private int mCount;
		private String[] itemArray;
		private ListView listView;
		
		public Adapter(Context context,ListView lv,String[] objArray) {
			mContext = context;
			itemArray=objArray;
			listView=lv;
			mCount = objArray.length;
		}

		@Override
		public int getCount() {
			return mCount;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(position<mCount){
				ViewHolder viewHolder;
				if (convertView == null) {
					// Inflated with a null parent; the ViewHolder is stored in the tag so later
					// binds of this view skip the lookups.
					convertView=LayoutInflater.from(mContext).inflate(R.layout.layout_set, null);
					viewHolder = new ViewHolder();
					viewHolder.id=(TextView)convertView.findViewById(R.id.setid);
					viewHolder.name=(TextView)convertView.findViewById(R.id.setname);
					viewHolder.text=(TextView)convertView.findViewById(R.id.settext);
					viewHolder.sw=(Switch)convertView.findViewById(R.id.setswitch);
					viewHolder.img=(ImageView)convertView.findViewById(R.id.setimg);
					viewHolder.more=(ImageView)convertView.findViewById(R.id.setmore);
					viewHolder.type=(TextView)convertView.findViewById(R.id.settext);
					convertView.setTag(viewHolder);
				}else{
					viewHolder=(ViewHolder)convertView.getTag();
				}
				String item=itemArray[position%itemArray.length];
				// An item such as "set_push Push alerts" gives id "set_push" and name "Push
				// alerts", the name being the text after the id, trimmed.
				String id=item.split(" ")[0].trim();
				String name=item.substring(id.length()).trim();
				// Recycled views may come from another kind of row, so every optional widget and
				// the name colour are reset first.
				viewHolder.sw.setVisibility(View.GONE);
				viewHolder.text.setVisibility(View.GONE);
				viewHolder.more.setVisibility(View.GONE);
				viewHolder.img.setVisibility(View.GONE);
				viewHolder.name.setTextColor(getResources().getColor(R.color.color_gray));
				// "set_" switches count as on when the stored value is empty or "1"; "set-"
				// switches count as off when it is empty or "0". The key is the text between the
				// first and second separator, so "set_push" gives "push".
				if(id.startsWith("set_")){
					viewHolder.sw.setVisibility(View.VISIBLE);
					String key=id.split("_")[1];
					viewHolder.sw.setTag(key);
					String sw=wx.getSetting(context,key);
					if(sw.isEmpty() || sw.equals("1")){
						viewHolder.sw.setChecked(true);
					}else{
						viewHolder.sw.setChecked(false);
					}
				}else if(id.startsWith("set-")){
					viewHolder.sw.setVisibility(View.VISIBLE);
					String key=id.split("-")[1];
					viewHolder.sw.setTag(key);
					String sw=wx.getSetting(context,key);
					if(sw.isEmpty() || sw.equals("0")){
						viewHolder.sw.setChecked(false);
					}else{
						viewHolder.sw.setChecked(true);
					}
				}else if(id.equals("clearcache")){
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					viewHolder.text.setText(CacheSpace);
				}else if(id.startsWith("version")){
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					viewHolder.text.setText(getResources().getString(R.string.currentversion)
							+wx.getVersion(context)
							+"("+wx.getBuild(context)+")");
				}else if(id.endsWith("Activity") || id.endsWith("Fragment") || id.toLowerCase().startsWith("http://")){
					viewHolder.more.setVisibility(View.VISIBLE);
				}
				// Checked apart from the branches above, so a "User" row can also show a switch or
				// arrow; logged out it shows the login text, logged in the user name in blue.
				if(id.startsWith("User")){
					if(!wx.checkLogin(context)){
						name=getString(R.string.loginreg);
					}else{
						name=wx.getUsername(context);
						viewHolder.name.setTextColor(getResources().getColor(R.color.color_blue));
					}
				}
				// The key comes from the switch's tag, not a captured variable, so it always
				// matches the row last bound to this view. Saves "1" when checked and "0" when
				// not.
				viewHolder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						String sw=isChecked?"1":"0";
						String key=(String)buttonView.getTag();
						wx.saveSetting(context,key,sw);
					}
				});
				// The click listener reads this id back to choose its action.
				viewHolder.id.setText(id);
				viewHolder.name.setText(name);
			}
			return convertView;
		}
	}
	/**
	 * Holds a row's child views so findViewById runs only once for each inflated row.
	 */
	public static class ViewHolder{
		public Switch sw;
		public TextView name;
		public TextView id;
		public TextView text;
		public ImageView img;
		public ImageView more;
		public TextView type;
	}
}
