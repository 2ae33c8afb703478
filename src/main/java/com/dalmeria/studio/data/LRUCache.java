/*
 * Process-wide in-memory cache of drawables keyed by string, with a capacity in kilobytes of a
 * quarter of the VM's maximum heap. ImageRecord obtains it through getInstance, stores with
 * addDrawable, which never replaces an existing entry, and reads with get; sizeOf weighs each
 * entry from its intrinsic dimensions.
 */
package com.dalmeria.studio.data;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

public class LRUCache extends LruCache<String, Drawable> {
	
	public LRUCache(int maxSize) {
		super(maxSize);
	}
	
	private static LRUCache mInstance = null;
	public static int mMaxMemory;

	
	  public static LRUCache getInstance(){
	    	// Recomputed on every call and published in mMaxMemory, but only the first call sets
	    	// the capacity: a 256 MB heap gives 262144 KB and a 65536 KB cache.
	    	final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);
			final int cacheSize = maxMemory/4;  
	    	mMaxMemory = cacheSize;
			if(mInstance == null){
				mInstance = new LRUCache(cacheSize);
	       }
	        return mInstance;
	 }
	
	  public void addDrawable(String url, Drawable image){
	    		// A key already present keeps its drawable and its place in the eviction order is
	    		// refreshed by the lookup.
	    		if(getDrawableFromMemCache(url) == null){
	    			put(url, image);
	    		}
	  }

	  @Override
	 protected int sizeOf(String key, Drawable value) {
		  // Size in kilobytes, rounded up so that every entry counts
		    return (getDrawableSize(value) + 1023)/1024;
	  }

	  public Drawable getDrawableFromMemCache(String url){
	    	return get(url);
	  }
	  

	  public static int sizeOfCache() {
		  return mInstance != null ?  mInstance.size() : 0; 
	  }
	  private int getDrawableSize(Drawable drawable) {
	    	int width = drawable.getIntrinsicWidth();
	    	int height = drawable.getIntrinsicHeight();
	    	if(width == -1 || height == -1) {
	    		return 1;
	    	}
	    	// Estimates 8 bytes per pixel, so 100x100 is 80000 bytes, or 79 KB. An unknown size
	    	// counts as 1 KB.
	    	return width * height * 8;
	  }
	
}
