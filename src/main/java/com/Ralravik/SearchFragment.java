/*
 * Shows a three-column grid that first lists keywords and, once the query field gains focus, lists
 * search results fetched from wx.baseUrl. onCreateView builds the views and starts a background
 * fetch. Each fetch thread posts its text to handler, which hands keyword text to loadViewKeywords
 * and result text to loadView. The flag searched picks which mode, adapter, URL and click extras
 * apply. Result rows load cover images through imgLoader, which scrolling locks, unlocks and
 * limits to the visible range.
 */
package com.Ralravik;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

@SuppressLint("NewApi")
public class SearchFragment extends Fragment  {
	
	View parentView;
	Context context;
	GridView gridView;// 列表
	SearchView searchView;
	float density;
	float touchx;
	float touchy;
	int currentpage;
	int downloading;
	int currentcat;
	/**
	 * Query text sent by loadUrl; the listeners overwrite it on each text change or submit.
	 */
	String key = "";
	/**
	 * First visible and one-past-last visible grid positions, updated on scroll and passed to
	 * imgLoader.setLimit; before the first scroll they span positions 0 to 11.
	 */
	int startPosition = 0;
    int stopPosition = 11;
	int screenWidth;
	int screenHeight;
	int viewheight;
	/**
	 * False shows keywords. It is set true by the first focus on the query field and never cleared
	 * here, so it outlives a recreated view.
	 */
	boolean searched = false;
	/**
	 * When true, both loaders read the temp paths, and result URLs carry temp=1.
	 */
	boolean temp = false;
	ImgLoader imgLoader= new ImgLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);		
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	parentView = inflater.inflate(R.layout.fragment_search, container, false);
    	context=parentView.getContext();
    	searchView = (SearchView) parentView.findViewById(R.id.search_view);
    	screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;
        // searchView must be found before initSearchView styles it, and the grid must exist before
        // either load, since both loads fill gridView through handler.
        initActionBar();
        initSearchView();
    	initViews();        
        initSearch();        
        // A view rebuilt after search mode began reloads prefix results for the current key
        // instead of keywords.
        if(searched){
        	loadThread(1);
        }else{
            loadKeyThread();	
        }
        
    	return parentView;
    }
    
    @SuppressLint("NewApi")
	private void initActionBar(){
    	// Expects the activity to have set a custom action bar view holding actionbar_title and
    	// actionbar_bt; the title becomes tab2, and the button is hidden but keeps its space.
    	ActionBar actionBar = getActivity().getActionBar();
    	actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		View view=actionBar.getCustomView();
		((TextView)view.findViewById(R.id.actionbar_title)).setText(R.string.tab2);
		((Button)view.findViewById(R.id.actionbar_bt)).setVisibility(View.INVISIBLE);
    }	
    
    public void initSearch(){    	
    	    	
    	searchView=(SearchView)parentView.findViewById(R.id.search_view);    	
        // The first focus on the query field switches to search mode and clears the keyword grid,
        // so later text changes load results; later focus changes leave the results.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus || searched) return;
				searched=true;
				gridView = (GridView) parentView.findViewById(R.id.search_result);
				gridView.setAdapter(null);
			}
        });    	
        
    	// Submit runs a key search (type 2) and each text change runs a prefix search (type 1).
    	// Both return false so the SearchView still handles the event itself.
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {		
    		public boolean onQueryTextSubmit(String query) {
    			if(searched){
    				key=query;
        			loadThread(2);		
    			}
    			return false;	
    		}
    		public boolean onQueryTextChange(String query) {
    			if(searched){
    				key=query;
        			loadThread(1);		 
    			}
    			return false;	
    		}
    	});
    }   
    
    
   @SuppressLint("NewApi") 
   private void initSearchView(){
	   
	   // Reaches private SearchView fields by name to hide the hint icon and give the query plate
	   // a rounded white background. A missing field throws, which skips the remaining steps but
	   // leaves earlier ones applied.
	   try {	
	     Class<?> argClass = searchView.getClass();
	     // mSearchHintIcon
	     Field ownField = argClass.getDeclaredField("mSearchHintIcon");
	     ownField.setAccessible(true);	
	     View v = (View) ownField.get(searchView);	
	     v.setVisibility(View.GONE);	      
	     // mSearchPlate
	     ownField = argClass.getDeclaredField("mSearchPlate");	
	     ownField.setAccessible(true);	
	     View mView = (View) ownField.get(searchView);	
	     mView.setBackground(getResources().getDrawable(R.drawable.roundwhite));
         
    	 // mQueryTextView
	     ownField = argClass.getDeclaredField("mQueryTextView");	     
	     ownField.setAccessible(true);	     
	     Object tv=ownField.get(searchView);
	     
	     ownField = tv.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mCursorDrawableRes");
	     ownField.setAccessible(true);     
	     
	   } 
	     catch (Exception e) {	
	    	 e.printStackTrace();	
	     }
   }
        
    
    private void initViews() {    	
    	
    	gridView = (GridView) parentView.findViewById(R.id.search_result);    	
    	LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);	    	    	
        // Three stretched columns; the later cache color hint call replaces the transparent one
        // with white.
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); 
		gridView.setVerticalSpacing(1);	
		gridView.setCacheColorHint(Color.TRANSPARENT);           
        gridView.setCacheColorHint(Color.WHITE);                  
        gp.setMargins(5, 5, 5, 5);        
        gridView.setLayoutParams(gp);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// Result rows carry itemid and name, while keyword rows carry keywordid and
			// keywordname, so the ids read must match the mode that built the grid. Both open
			// ItemActivity marked as coming from search.
			public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
				Intent intent = new Intent(parentView.getContext(),ItemActivity.class);	
			    if(searched){
			    	intent.putExtra("itemid", ((TextView)arg1.findViewById(R.id.itemid)).getText());		    
			    	intent.putExtra("itemname", ((TextView)arg1.findViewById(R.id.name)).getText());
			    	intent.putExtra("fromactivity","search");		    
					startActivity(intent);	
			    }else{
			    	intent.putExtra("itemid", ((TextView)arg1.findViewById(R.id.keywordid)).getText());		    
			    	intent.putExtra("itemname", ((TextView)arg1.findViewById(R.id.keywordname)).getText());
			    	intent.putExtra("fromactivity","search");		    
					startActivity(intent);					
			    }
			}        	
        });  
        
        gridView.setOnScrollListener(new AbsListView.OnScrollListener(){

			// Locks imgLoader during touch scrolling and flings and unlocks it when scrolling goes
			// idle.
			public void onScrollStateChanged(AbsListView v, int scrollstate) {				
				switch(scrollstate){					
				  case SCROLL_STATE_FLING:
					  imgLoader.lock();
					  break;
				  case SCROLL_STATE_TOUCH_SCROLL:
					  imgLoader.lock();
					  break;
				  case SCROLL_STATE_IDLE:
					  imgLoader.unlock();				 					
				}
			}

			// Example: a first visible item of 9 with 12 visible gives the range 9 to 21, where
			// the end is one past the last visible position.
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				startPosition = firstVisibleItem;
                stopPosition = firstVisibleItem + visibleItemCount;
                imgLoader.setLimit(startPosition,stopPosition);
				
			}
        	
        });   
        
    }
    
    /**
     * The fetch runs off the main thread after a 10 ms pause. An interrupt during the pause drops
     * the message, so the grid is not filled.
     */
    public void loadKeyThread(){    	     
        Runnable loadkey = new Runnable() {
            public void run() {	            	
                try {
                	 Thread.sleep(10);
                     Message msg = new Message();
                       msg.what = 0;
                     msg.obj = loadKeyUrl();
                     handler.sendMessage(msg);
                } catch (InterruptedException e) {
                     e.printStackTrace();
                }
            }
       };
        Thread thread1 = new Thread(loadkey);
        thread1.start();
    }
    
    /**
     * Works like loadKeyThread, but the message code is the search type, 1 or 2, so handler routes
     * the text to loadView with that type.
     */
    public void loadThread(final int type){    	    
        Runnable loadview = new Runnable() {
            public void run() {            	
                try {
                     Thread.sleep(10); 
                     Message msg = new Message();
                       msg.what = type;
                     msg.obj = loadUrl(type);    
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
     * Created with the looper of the thread that constructs the fragment, so messages from the
     * fetch threads are handled there, where the grid can be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// keywords that arrive after the search mode began are not shown over it
        	if(msg.what==0 && !searched){
        		loadViewKeywords((String) msg.obj);
        	}
        	if(msg.what==1||msg.what==2){
        		loadView(msg.what,(String) msg.obj);	
        	}
        }
    };  
    
    private String loadKeyUrl(){
    	// When wx.checkFileHour(filename, 2) is true, the list is fetched, cut and cached as
    	// keyword.html in the cache dir; otherwise wx.gethtml reads it using that file name.
    	String url =wx.baseUrl+"/i/keyword.html";
    	if(temp){url =wx.baseUrl+"/temp/keyword.html";}
    	String filename=context.getCacheDir() + "/keyword.html";
    	String text="";
    	if(wx.checkFileHour(filename, 2)){    		
    		text=wx.geturl(url).trim();
    		// Keeps only the text between the first and second '>', e.g. "x>a b,c d>y" gives "a
    		// b,c d". Text with no '>', or with '>' first, is kept whole.
    		if(text.indexOf(">")>0){
			   text=text.split(">")[1];
			}
			// Empty text is not written, so an empty fetch leaves any earlier cached file in
			// place.
			if(!text.isEmpty()){
				wx.saveHtml(filename, text);
			}    		
    	}else{    		
    		text=wx.gethtml(url,filename);    		
    	}
    	return text;
    }
    

    private String loadUrl(int type) {
    	String k=key;    	
    	// The keyboard is hidden only for a submitted search.
    	if(type==2){wx.hideKeyboard(context);}    	
		try {
			// The key is sent URL-encoded as GB2312; if that charset is unsupported, k keeps the
			// raw key.
			k = URLEncoder.encode(key,"gb2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}    	
    	String url="";
    	// Type 1 passes the key as the start parameter, and any other type passes it as key with a
    	// leading '@'; both ask for count 90.
    	if(type==1){
    	   url=wx.baseUrl+"/data/js.aspx?count=90&start="+k;     
    	}else{
    	   url=wx.baseUrl+"/data/js.aspx?count=90&key=@"+k;
    	}
    	if(temp){
    		url+="&temp=1";
    	}    	 	
    	String text=wx.geturl(url).trim();    
    	// Removes one trailing '|' and trims again, e.g. "a|b |" becomes "a|b". A reply of only
    	// '|' becomes empty, which loadView treats as no results.
    	if(text.endsWith("|")){
    		text=text.substring(0,text.length()-1).trim();
    	}    	
    	return text;
    }     
    
    /**
     * Keyword text is comma-separated; KeywordAdapter then splits each item by spaces.
     */
    private void loadViewKeywords(String text){
    	String[] items=text.split(",");  	    	
    	gridView.setAdapter(null);
    	KeywordAdapter adapter = new KeywordAdapter(parentView.getContext(),gridView,items);
    	gridView.setAdapter(adapter); 	
    }

    private void loadView(int type,String text){
    	// Empty text means no results. A submitted search shows a not-found toast 80 dp below the
    	// top and reopens the query field.
    	if(text.isEmpty()){ 
    		if(type==2){
    			Toast t=Toast.makeText(parentView.getContext(), R.string.search_notfound, Toast.LENGTH_LONG);    	
    			t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int) (80.0f * density));
    	        t.show();
    	        searchView.setIconified(false);
    		}    		
    		// Clearing the array and the count empties the grid without replacing the adapter.
    		if (gridView.getAdapter() != null){    		    
    		    // In search mode the grid holds an Adapter: late keywords are not shown.
    		    Adapter adapter=((Adapter)gridView.getAdapter());    	    	
    	    	adapter.itemArray=null;
    	    	adapter.mCount=0;    	    	
    	    	adapter.notifyDataSetChanged();
    	    }    		    		
    	}else{
            // Results are '|'-separated, and each one is a comma list read by Adapter.getView.
            String[] items=text.split("\\|");    	
            Adapter adapter = new Adapter(parentView.getContext(),gridView,items);
    	    gridView.setAdapter(adapter);    	    
    	}
    }
        
    /**
     * Adapter for the result grid. Its count is fixed when it is built and set to zero by loadView
     * when a search finds nothing.
     */
    public class Adapter extends BaseAdapter {
    	
    	private Context mContext;
    	private GridView gridview;
    	private String[] itemArray;    	
    	private int mCount;
    	
    	 public Adapter(Context context,GridView gridview, String[] items) {    		
    		mContext = context;
    		itemArray=items;
    		this.gridview =gridview;
    		mCount=items.length;  		    		
    	}
    	
    	private boolean mBusy = false;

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
    	
    	public View getView(int position, View convertView, ViewGroup parent) {    		
    		ViewHolder viewHolder =null;   		
    		// A row is inflated and tagged with a ViewHolder when none is recycled or the recycled
    		// view is a FooterView; any other recycled row is taken to carry one already.
    		if (convertView == null || convertView.getClass() == FooterView.class) {
    			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item, null);
    			viewHolder = new ViewHolder();    			
    			viewHolder.name = (TextView) convertView.findViewById(R.id.name); 
    			viewHolder.ch = (TextView) convertView.findViewById(R.id.ch);
    			viewHolder.lastupdate = (TextView) convertView.findViewById(R.id.lastupdate);
    			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
    			viewHolder.itemid = (TextView) convertView.findViewById(R.id.itemid);
    			convertView.setTag(viewHolder);
    		}else{    				
    			viewHolder = (ViewHolder) convertView.getTag();
    		} 
    		// The modulo keeps the index inside the array; since mCount equals its length, each
    		// position maps to itself.
    		String item=itemArray[position % itemArray.length];    		
    		String[] fields=item.split(",");    		
    		String id=fields[0];    		
	    		// Items need at least six fields: id, name, two fields joined around a fixed word,
	    		// the picture name and the last update text. Shorter items leave the row's
	    		// previous contents.
	    		if(fields.length>=6){
	    		String name=fields[1];
	    		// Names with '&#' entities go through wx.u2c, are cut to 20 characters, and pass
	    		// through wx.f2j when wx.isGB holds.
	    		if(name.indexOf("&#")>=0){name=wx.u2c(name);}    
		    	if(name.length()>20){ name=name.substring(0,20);}
		    	if(wx.isGB(parent.getContext())){
	    			name=wx.f2j(name);
	    		}    		    		
		    	viewHolder.itemid.setText(fields[0]);		    	
		    	viewHolder.name.setText(name);
	    		viewHolder.ch.setText(fields[2]+"篇"+fields[3]);
	    		viewHolder.lastupdate.setText(fields[5]); 
	    		// The picture is downloaded by its fields[4] name but cached under the item id.
	    		String url=wx.baseUrl+"/pics/"+fields[4]+".jpe";
	    		String path=context.getCacheDir()+"/pics/"+id+".jpe";    		    		
	    		// Tagging the ImageView with its URL lets the callback find it later. If the row
	    		// is recycled for another item before the image arrives, the tag no longer
	    		// matches, and the image is not set on the wrong row.
	    		viewHolder.img.setTag(url);
	    		// A cached file is shown at once; otherwise imgLoader fetches it for this position
	    		// and calls back with the url and path.
	    		Drawable d=wx.loadImageFile(path);
	    		if(d!=null){
	    			viewHolder.img.setImageDrawable(d);
    		    }else{
    		    	imgLoader.loadDrawable(url,path, position, new ImgLoader.ImageCallback(){
    		            public void imageLoaded(Drawable imageDrawable,String imageUrl,String imagePath) {        		            	
						    ImageView imageViewByTag = (ImageView)gridview.findViewWithTag(imageUrl);		    	          
						    if(imageViewByTag!=null){        		            
							      imageViewByTag.setImageDrawable(imageDrawable); 
						    }	    	          		            	
					    }
				    });        		            	   
    		    } 
    		}
    		return convertView;    
    	}
        
    } 
    
    /**
     * Holds a row's views so getView avoids repeated lookups; KeywordAdapter fills only itemid and
     * name.
     */
    public static class ViewHolder {    	
    	public TextView itemid;
    	public TextView name;
    	public TextView ch;
    	public TextView lastupdate;
    	public ImageView img;
    }
    
    /**
     * Adapter for the keyword grid. Each item is "id" or "id_hot", then a space, then the keyword
     * text.
     */
    public class KeywordAdapter extends BaseAdapter {
    	
    	private Context mContext;
    	private GridView gridview;
    	private String[] itemArray;    	
    	private int mCount;
    	
    	 public KeywordAdapter(Context context,GridView gridview, String[] items) {    		
    		mContext = context;
    		itemArray=items;
    		this.gridview =gridview;
    		mCount=items.length;  		    		
    	}
    	
    	private boolean mBusy = false;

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
    	
    	public View getView(int position, View convertView, ViewGroup parent) {    		
    		ViewHolder viewHolder =null;   		
    		if (convertView == null) {
    			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_keyword, null);
    			viewHolder = new ViewHolder();    			
    			viewHolder.name = (TextView) convertView.findViewById(R.id.keywordname);        			
    			viewHolder.itemid = (TextView) convertView.findViewById(R.id.keywordid);
    			convertView.setTag(viewHolder);
    		}else{    				
    			viewHolder = (ViewHolder) convertView.getTag();
    		}
    		
    		String item=itemArray[position % itemArray.length]; 
    		// Example: "12_5 Some Name" gives id "12" and name "Some Name". An item with no space
    		// is skipped, and the row keeps its prior text.
    		String[] fields=item.split(" ");
    		if(fields.length>=2){
    		    String idhot=fields[0];    		    
    		    String id=idhot.split("_")[0];
    		    if(idhot.indexOf("_")>0){
    		    	String hot=idhot.split("_")[1];
    		    }
    			// The name is everything after the first token, so keywords that contain spaces
    			// stay whole.
    			String name=item.substring(idhot.length()).trim();
		    	if(name.indexOf("&#")>=0){name=wx.u2c(name);}   
		    	if(name.length()>16){ name=name.substring(0,16);}
		    	// Longer names get smaller text: 4 characters give 18 dip and 16 give 12 dip, with
		    	// a floor of 10.
		    	int size=20-name.length()/2;
		    	if(size<10){size=10;}
		    	viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
		    	String[] colors=new String[]{"#ffcc00","#0066ff","#ff6600","#ff3366","#339900","#3366ee","#999900","#009999","#009933","#aaaaaa"};
		    	// The color is chosen by name length modulo ten, e.g. 13 characters give
		    	// colors[3], so names of equal length share a color.
		    	int c=name.length()%colors.length;
		    	viewHolder.name.setTextColor(Color.parseColor(colors[c]));
		    	viewHolder.itemid.setText(id);				    	
		    	viewHolder.name.setText(name);
    		}
    		
    		return convertView;    
    	}
        
    }
    
}
