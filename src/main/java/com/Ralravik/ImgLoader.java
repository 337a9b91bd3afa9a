/*
 * Loads drawables on a thread pool and hands each result back through a Handler to a callback.
 * lock makes new and queued tasks wait on a shared monitor until unlock. After the first lock,
 * tasks whose position lies outside the window set by setLimit are dropped without a callback.
 * reset returns to the starting window of 0 to 11 with no filtering.
 */
package com.Ralravik;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImgLoader {
	private BlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;
	
	private Object lock = new Object();
	private boolean canload = true;
	private boolean firstLoad = true;
    private int startLimit = 0;
    private int stoplimit = 11;
    
    //记录允许加载的起止位置
    public void setLimit(int start, int stop) {
    	// A reversed pair such as setLimit(5, 3) is ignored, and the old window is kept.
    	if(start <= stop){
    		startLimit = start;
    		stoplimit = stop;
    	}
    }
    
    public void lock(){
    	canload = false;
    	// Clearing firstLoad turns on the position-window check for later tasks.
    	firstLoad = false;
    }
    
    public void unlock(){
    	canload = true;
    	
    	synchronized(lock){
			lock.notifyAll();
		}
    }
    
    public void reset(){
    	canload = true;
    	firstLoad = true;
    	startLimit = 0;
    	stoplimit = 11;
    }
    
    public void restore(){
    	// Unlike reset, this keeps range filtering on and leaves the window as it is.
    	canload = true;
    	firstLoad = false;
    }

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl, String imagePath);
	}
	
	public interface OnImageLoadListener {
		public void onImageLoad(Integer t, Drawable drawable);  
		public void onError(Integer t); 
	} 
	
	public ImgLoader() {
		queue = new LinkedBlockingQueue<Runnable>();        //长度无限制[可能导致内存不足,设备消耗很多资源]
		// With an unbounded queue the pool stays at its 3 core threads, and further tasks wait in
		// the queue.
		executor = new ThreadPoolExecutor(3, 5, 180, TimeUnit.SECONDS, queue);    //空闲线程180秒后销毁
	}
	
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable loadDrawable(final String imageUrl, final String imagePath,
			final int position, final ImageCallback imageCallback) {

		// Built on the calling thread, so the callback runs on that thread's Looper, which the
		// thread must have.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl, imagePath);
			}
		};
		
		executor.execute(new Runnable() {
			public void run() {
				// After waking, canload is checked again because it may have been cleared before
				// this task ran. The first check is made holding the lock, so an unlock between the
				// check and the wait cannot be missed.
				synchronized(lock) {
					if(!canload)
					{
			            try {
			                lock.wait(); // 执行wait()，当前线程暂停，并释放被加锁的对象
			            } catch(Exception e) {
			            	
			            }
			        }
				}
				
				if(!canload)
					return;
				
				// Position -1 skips the window; otherwise, with limits 0 to 11 and filtering on,
				// position 15 returns here and no callback is made.
				if(position != -1 && !firstLoad && (position < startLimit || position > stoplimit))
					return;

				Drawable drawable = null;

				try {
					drawable = wx.loadImageUrl(imageUrl, imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If loading throws, drawable stays null and the callback still receives null.
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		});

		// The result only ever arrives through the callback.
		return null;
	}
}
