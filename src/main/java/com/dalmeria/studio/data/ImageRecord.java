/*
 * Describes one image, given by a web URL or a local path plus a target size, a density factor and
 * a fit mode, and loads it into an ImageView. showImage first looks in the shared in-memory
 * LRUCache under an id built from URL, width, mode and height. On a miss, getDrawable reads a
 * thumbnail file from the cache directory, or else starts an AsyncTask that fetches through the
 * resizing service (remote) or decodes a scaled local file, saves it as a thumbnail and retries,
 * up to three attempts in total. Running tasks sit in a static Record keyed by URL so
 * cancelLoading(String) can stop them, and results go through applyImage and the optional
 * TaskListener.
 */
package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class ImageRecord extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	private static final boolean DEBUG = true;
	/**
	 * Base of the resizing service; getManicureUrl appends size, mode, bg, q and src query
	 * parameters to it.
	 */
	public static final String URL_MANICURE = "http://imageresizer.example/";
	/**
	 * Being null, MODE_NONE falls through getConnector to the default connector "x".
	 */
	public static final String MODE_NONE = null;
	public static final String MODE_WRAP = "wrap";
	public static final String MODE_CLIP = "clip";
	public static final String MODE_MATCH = "match";

	/**
	 * Static, so a preloader set through any record applies to every ImageRecord.
	 */
	public static Integer mPreloader;

	/**
	 * Fixed at construction and forced to MODE_NONE when either dimension is zero.
	 */
	protected final String mMode;
	protected String mURL;
	
	/**
	 * Either 1 or Global.getDensity(); it scales mWidth and mHeight into pixels for the view
	 * layout, the resize URL and local decoding.
	 */
	protected final float mDensity;
	/**
	 * Key into the shared drawable cache, taken from toString() once, so later setWidth or
	 * setHeight calls do not change it.
	 */
	private final String mUniqueId;
	public int mWidth;
	public int mHeight;
	protected String mBackgoundColor = null;
	protected Integer mQuality = null;
	
	/**
	 * True for paths starting with '/'; such images are decoded from disk instead of going through
	 * the resizing service.
	 */
	protected boolean mLocal;
	/**
	 * When null, saveBitmap infers the format from the cache file's extension.
	 */
	private Bitmap.CompressFormat mFormat = null;

	private boolean useCache = true;
	private String mCacheName = null;

	private final LRUCache mDrawableCache;

	/**
	 * Shared by all records and keyed by URL, so two records with the same URL share one slot;
	 * entries are removed in onPostExecute, onCancelled and cancelLoading(String).
	 */
	private static final Record mTasks = new Record();

	/**
	 * Total attempts: onPostExecute retries while iteration + 1 < 3, so iterations 0, 1 and 2 run.
	 */
	private final int MAX_TRIES = 3;
	/**
	 * A value of 0 turns animation off; getDrawable sets it to 0 on a file-cache hit.
	 */
	private int mAnimationResource = android.R.anim.fade_in;

	private Animation.AnimationListener mAnimationListener;


	private AsyncTask<Object, File, BitmapDrawable> mTask = null;

	private Listener mListener;
	private TaskListener<Drawable> mOnLoadingCompleteListener;

	/**
	 * Null width or height becomes 0, and then the mode is dropped: for example 200 by null with
	 * "clip" gives MODE_NONE.
	 */
	public ImageRecord(String URL, Integer width, Integer height, Boolean useDensityPixels, String mode) {
		mDrawableCache = LRUCache.getInstance();
		setURL(URL);
		mWidth = width != null ? width : 0;
		mHeight = height != null ? height  : 0;
		mDensity = useDensityPixels ? Global.getDensity() : 1f;
		mMode = mWidth == 0 || mHeight == 0 ? MODE_NONE : mode;
		// Must run last because toString reads the URL, size and mode set above.
		mUniqueId = toString();
	}

	private void setURL(String URL) {
		if( URL != null) {
			// Any path beginning with '/' counts as local and is kept unchanged; everything else
			// goes through Global.validURL.
			mLocal = URL.length() > 0 && URL.charAt(0) == '/';
			mURL = !mLocal ? Global.validURL(URL) : URL;
			// Removes everything from the first '#', so "a.jpg#x" becomes "a.jpg"; a null URL
			// leaves mURL null and mLocal false.
			mURL = mURL.replaceAll("#.*","");
		}
	}

	public ImageRecord setPreloader(int preloader) {
		mPreloader = preloader;
		return this;
	}

	public boolean showImage(final ImageView imageView) {
		return showImage(imageView, 0);
	}

	/**
	 * Returns true whenever the URL is non-empty, even if the later load fails or throws.
	 */
	private boolean showImage(final ImageView imageView, int iteration) {
		boolean shown = false;

		// Clip mode keeps the view's own layout size; otherwise 100 by 50 at density 2 sets the
		// view to 200 by 200... rather 200 by 100 pixels.
		if(mMode != MODE_NONE && mMode != MODE_CLIP && mWidth != 0 && mHeight != 0) {
			imageView.getLayoutParams().width = (int)(mWidth * mDensity);
			imageView.getLayoutParams().height = (int)(mHeight * mDensity);
		} 

		if(mPreloader != null && mPreloader > 0)
			imageView.setImageResource(mPreloader);
		else
			imageView.setImageDrawable(null);

		if (mURL != null && !mURL.equals("")) {
			// Marks which URL the view now waits for; applyImage compares against it so a late
			// result for a reused view is dropped.
			imageView.setContentDescription(mURL);
			Drawable bitmap = tryCache(); 

			if(bitmap != null) {
				applyImage(imageView, bitmap, false);
				shown = true;
			} else {
				try {
					getDrawable(imageView.getContext(), new ImageDownloaderListener() {
						@Override
						public void onComplete(BitmapDrawable drawable, boolean imageOperation) {
							applyImage(imageView, drawable, false);
							if(mOnLoadingCompleteListener != null)
								mOnLoadingCompleteListener.onSuccess(drawable);
						}
					}, 0);
				} catch (Exception e) {
					Global.debug("Image record could not apply the image", 3);
					e.printStackTrace();
				}
				shown = true;
			}

		}
		return shown;
	}

	public void applyImage(ImageView imageView, Drawable bitmap, boolean animate) {
		if(bitmap != null) {
			if(mListener != null)
				bitmap = mListener.onImageLoad(imageView, bitmap); 

			// A view with no description accepts any image; one tagged with another URL keeps its
			// current content.
			if(imageView.getContentDescription() == null || imageView.getContentDescription().equals(mURL)) {
				// The drawable enters the memory cache only here, once it is actually shown.
				imageView.setImageDrawable(putDrawable(bitmap));
				if(animate && mAnimationResource != 0) {
					Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), mAnimationResource);
					if(mAnimationListener != null)
						animation.setAnimationListener(mAnimationListener);

					animation.setFillAfter(true);
					imageView.startAnimation(animation);
				}
			}
		}
	}

	public static void setImage(Record record, String field, ImageRecord image) {
		// The copy keeps image's size, density flag and mode but takes the field's current value
		// as its URL, falling back to image's own URL when that value is null.
		record.put(field, image.clone(record.get(field)));
	}

	public static void setImage(RecordSet records, String field, ImageRecord image) {
		for (Record record : records)
			setImage(record, field, image);
	}

	public ImageRecord clone(String url) {
		// Density is recovered as mDensity != 1, so a device density of exactly 1 rebuilds as
		// unscaled, which gives the same 1f. Colour, quality, format, cache settings and listeners
		// are not carried over.
		return new ImageRecord(url != null ? url : mURL, mWidth, mHeight, mDensity != 1 ? true : false, mMode); 
	}

	public File getCacheStorage(Context context) {
		File cacheFile = null;
		if(useCache) {
			String source = mCacheName;
			if(source == null) {
				source = mURL.subSequence(mURL.indexOf("://") + 3, mURL.length()).toString();
				String connector = getConnector(mMode);
				source = source.replace(
								source.split("/")[source.split("/").length - 1],
								mWidth + connector + mHeight + "_" + source.split("/")[source.split("/").length - 1]
								).replaceAll("[|<>]", "_");
			}

			String cacheStorage = getCachePath(context) + File.separator + ".thumbs" + File.separator;
			cacheStorage += source;

			// Paths over 127 characters switch to the MD5 of the name plus the first extension
			// match Global.match returns, so the file name length stays bounded.
			if(cacheStorage.length() > 127) {
				cacheStorage = getCachePath(context) +  File.separator + ".thumbs" + File.separator + Global.md5(source);
				ArrayList<String> match = Global.match("\\.(jpe?g|bmp|png|gif)\\b", source, Pattern.CASE_INSENSITIVE);
				if(match != null && match.size() > 0)
					cacheStorage += match.get(0);
			}

			try {
				// Decoding runs after the name is built, so escaped sequences such as %2F become
				// real path characters; the containment check below depends on this order.
				cacheFile = new File(URLDecoder.decode(cacheStorage, "UTF-8"));
			} catch (UnsupportedEncodingException e) {

			}

			File thumbsDir = new File(getCachePath(context) + File.separator + ".thumbs");
			// If the decoded path leads outside .thumbs, for instance through "..", the file is
			// placed directly in .thumbs under the hashed name.
			if(cacheFile != null && !isInsideDirectory(thumbsDir, cacheFile)) {
				String hashedName = Global.md5(source);
				ArrayList<String> match = Global.match("\\.(jpe?g|bmp|png|gif)\\b", source, Pattern.CASE_INSENSITIVE);
				if(match != null && match.size() > 0)
					hashedName += match.get(0);
				cacheFile = new File(thumbsDir, hashedName);
			}
		}
		return cacheFile;
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// The trailing separator keeps a sibling such as ".thumbsX" from matching; an
			// IOException counts as outside and so triggers the hashed-name fallback.
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uses the external cache only when storage is mounted and the directory exists, otherwise the
	 * internal cache.
	 */
	public static String getCachePath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalCacheDir() != null)
			return context.getExternalCacheDir().getPath();
		else
			return context.getCacheDir().getPath();
	}

	/**
	 * Local images give null. With both dimensions 0 the plain URL is used; for 100 by 0 at
	 * density 2 the mode is already MODE_NONE, so the result is the service base plus
	 * "?size=200x&src=" and the source URL.
	 */
	protected String getManicureUrl() throws IllegalArgumentException {

		String manicureURL = null;

		if(!mLocal) {

			if(mWidth == 0 && mHeight == 0) { 
				manicureURL = mURL;
			} else {
				int width = (int)(mWidth * mDensity);
				int height = (int)(mHeight * mDensity);

				manicureURL = URL_MANICURE + 
						"?size=" + 
						(width != 0 ? width : "") + "x" + 
						(height != 0 ? height : "");
				if(mMode != MODE_NONE)					
					manicureURL += "&mode=" + mMode;

				if(mBackgoundColor != null)
					manicureURL += "&bg=" + mBackgoundColor;

				if(mQuality != null)					
					manicureURL += "&q=" + mQuality;
				// Escape ampersands so the source URL is passed as a single query parameter
				manicureURL += "&src=" + mURL.replace("&", "%26");

			}
		}
		return manicureURL;
	}

	public Bitmap readBitmapFromFile(File cacheFile) throws IOException {

		// Decoding goes through FlushedInputStream; BitmapFactory returns null for data it cannot
		// decode, and callers wrap that null in a BitmapDrawable.
		System.gc();
		Bitmap bitmap = null;
		FileInputStream stream = null;
		FlushedInputStream bufferedStream = null ;

		stream = new FileInputStream(cacheFile);

		bufferedStream = new FlushedInputStream(stream);
		bitmap = BitmapFactory.decodeStream(bufferedStream);

		if (stream != null)
			stream.close();

		return bitmap;
	}

	public static void saveBitmap(Bitmap bitmap, File cacheFilename, Bitmap.CompressFormat bitmapType) {
		String filename = cacheFilename.getAbsolutePath();
		try {
			cacheFilename.getParentFile().mkdirs();		

			// Extensions are compared case-sensitively first: jpg, jpeg, gif and bmp give JPEG,
			// png gives PNG; then case-insensitive searches anywhere in the path, so "A.PNG" still
			// resolves to PNG.
			if (bitmapType == null) {
				String extension = filename.substring(filename.lastIndexOf('.') + 1);
				if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif") || extension.equals("bmp"))
					bitmapType = Bitmap.CompressFormat.JPEG;
				else if(extension.equals("png"))
					bitmapType = Bitmap.CompressFormat.PNG;
				else if (Global.match("\\.jpe?g\\b", filename, Pattern.CASE_INSENSITIVE) != null)
					bitmapType = Bitmap.CompressFormat.JPEG;
				else if (Global.match("\\.png\\b", filename, Pattern.CASE_INSENSITIVE) != null)
					bitmapType = Bitmap.CompressFormat.PNG;
			}

			if (bitmapType != null) {
				new File(filename).getParentFile().mkdirs();		
				FileOutputStream out = new FileOutputStream(filename);
				// Quality 80 applies to JPEG; PNG ignores it.
				bitmap.compress(bitmapType, 80, out);
				out.flush();
				out.close();
				Global.debug("Image saved to: " + filename, 6);
			} else
				throw new IOException("Uknown filetype for file: " + filename);

		} catch (Exception e) {
			Global.debug("Error saving image to: " + filename, 3);
			e.printStackTrace();
		}

	}


	/**
	 * For a 4000 by 3000 image and a 1000 by 1000 request the ratios are 4 and 3, so inSampleSize
	 * is 3; when neither dimension exceeds the request the full image is decoded.
	 */
	public static Bitmap decodeScaledFile(String filename, int reqWidth, int reqHeight){
		BitmapFactory.Options options = getImageOriginalDimension(filename);

		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		// Determine how much to scale down the image; with no requested size it is kept whole
		if ((reqWidth > 0 || reqHeight > 0) && (imageHeight > reqHeight || imageWidth > reqWidth)) {

			// Calculate ratios of height and width to requested height and width
			final int widthRatio = Math.round((float) imageWidth / (float) reqWidth);
			final int heightRatio = Math.round((float) imageHeight / (float) reqHeight);

			// Prefer the smaller ratio as that will ensure that the image is larger than the requested width/height
			options.inSampleSize  = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		// The options come from the bounds-only pass, so this flag must be reset or decodeFile
		// would return no pixels.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
		// add orientaion to bitmap
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			ExifInterface exif = new ExifInterface(filename);

			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// At most one orientation branch matches; each builds a new rotated bitmap, while
			// mirrored EXIF orientations are left as decoded.
			final Matrix matrix = new Matrix();

			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				Log.e("in orientation", ""+orientation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
						true);

			}

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				Log.e("in orientation", ""+orientation);

				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
						true);
			}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
				Log.e("in orientation", ""+orientation);

				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
						true);
			}
		}

		catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}


	/**
	 * Reads only the header; BitmapFactory sets outWidth and outHeight to -1 when the file cannot
	 * be decoded.
	 */
	public static BitmapFactory.Options getImageOriginalDimension(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		return options;
	}

	/**
	 * Interrupts only the task this record last started; its onCancelled then removes the entry
	 * from mTasks.
	 */
	public boolean cancelLoading() {
		boolean status = false;
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
			status = true;
		}
		return status;
	}

	@SuppressLint("NewApi")
	private void getDrawable(final Context context, final ImageDownloaderListener imageDownloadListener, final int iteration) throws IOException {
		
		final File cache = getCacheStorage(context);
		final String manicureURL = getManicureUrl(); 

		// Try first reading from FileCache storage
		if (cache != null && cache.exists() && !cache.isDirectory()) {
			Global.debug("Reading image from FileCache\n" + cache.getAbsolutePath(), 6);
			setAnimation(0);
			imageDownloadListener.onComplete(new BitmapDrawable(context.getResources(), readBitmapFromFile(cache)), true);
		} else if(Global.hasNetworkConnection(context)) {
			mTask = new AsyncTask<Object, File, BitmapDrawable >() {

				@Override
				protected BitmapDrawable doInBackground(Object... params) {
					BitmapDrawable d = null;
					try {
						Bitmap bmp = null;
						// Repeats the file check on the worker thread before any fetch or decode.
						if (cache != null && cache.exists() && !cache.isDirectory()) {
							Global.debug("Reading image from FileCache\n" + cache.getAbsolutePath(), 6);
							bmp = readBitmapFromFile(cache);
						} else {
							if (!mLocal) {
								Global.debug("Reading image from Remote\n" + manicureURL, 6);
								bmp = RemoteContent.readImage(manicureURL);
							} else {
								bmp = decodeScaledFile(mURL, (int)(mWidth * mDensity), (int)(mHeight * mDensity));
								
							}

							// A cancelled task saves nothing, so no thumbnail from an abandoned
							// load is written.
							if (!isCancelled()){
								if (cache != null && bmp != null)
									saveBitmap(bmp, cache, mFormat );
								else 
									Global.debug("Cache file could not be determined.", 6);
							}
						}

						System.gc();

						d = new BitmapDrawable(context.getResources(), bmp);
					} catch (FileNotFoundException e) {
						d = null;
					} catch (Exception e) {
						e.printStackTrace();
						d = null;
					}
					return d;
				}

				@Override
				protected void onCancelled() {
					mTasks.remove(mURL);
					Global.debug("Canceled image: " + mURL, 6);
				}

				// A null result, from an exception or missing file, starts a new getDrawable call
				// that rechecks cache and network; after the third failure onError runs.
				protected void onPostExecute(BitmapDrawable bitmap) {
					mTasks.remove(mURL);
					if(bitmap != null) {
						imageDownloadListener.onComplete(bitmap, false);
					} else {

						if(iteration + 1 < MAX_TRIES)
							try {
								getDrawable(context, imageDownloadListener, iteration + 1);
							} catch (IOException e) {
								e.printStackTrace();
								imageDownloadListener.onError();
							}
						else 
							imageDownloadListener.onError();
					}
				}
			};

			// From API 11 tasks run on the parallel pool; older systems use execute().
			if(Build.VERSION.SDK_INT >= 11)
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mTask.execute();

			mTasks.put(mURL, mTask);
		}
	}

	/**
	 * Wrap gives "w", clip "c", and match, null or anything else "x"; the letter appears in cache
	 * file names and in toString.
	 */
	private String getConnector(String mode) {
		if (mode != null) {
			if (mode.equals(MODE_WRAP))  
				return "w";
			else if (mode.equals(MODE_CLIP)) 
				return "c";
		}
		return "x";
	}

	/**
	 * The default callbacks forward to mOnLoadingCompleteListener; each call site overrides
	 * onComplete with its own handling.
	 */
	private abstract class ImageDownloaderListener {
		public void onComplete(BitmapDrawable drawable, boolean imageOperation) {
			if(mOnLoadingCompleteListener != null)
				mOnLoadingCompleteListener.onSuccess(drawable);
		}

		public void onError() {
			logError();
		}
	}
	
	private void logError() {
		if(mOnLoadingCompleteListener != null)
			mOnLoadingCompleteListener.onError(-1);
	}	
	

	/**
	 * Doubles inSampleSize while both halved dimensions stay above the request: 4000 by 3000
	 * against 500 by 500 gives halves 2000 by 1500, then 2, 4, and stops at 4, leaving a 1000 by
	 * 750 decode.
	 */
	public static BitmapFactory.Options calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return options;
	}
	public interface Listener {
		public Drawable onImageLoad(ImageView imageView, Drawable drawable);
	}

	@Override
	public boolean isEmpty() {
		return mURL == null || mURL.equals("") ? true : false;
	}

	public static boolean cancelLoading(String URL) {
		boolean cancel = false;
		try {
			// The entry is removed before cancelling; cancel(false) lets a running download finish
			// but skips onPostExecute, and a wrong entry type is caught and reported as false.
			AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>) mTasks.getObject(URL);
			if(task != null) {
				mTasks.remove(URL);
				cancel =  task.cancel(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cancel;
	}

	
	public static int getScreenWidth(Context context) {
		return   ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		return   ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	public void setOnLoadingCompleteListener(TaskListener<Drawable> onLoadingCompleteListener) {
		mOnLoadingCompleteListener = onLoadingCompleteListener;
	}

	/**
	 * addDrawable keeps an existing entry, so the first drawable cached for an id stays even if a
	 * listener later returns a different one.
	 */
	private Drawable putDrawable(Drawable drawable) {
		mDrawableCache.addDrawable(mUniqueId, drawable);
		return drawable;
	}

	private Drawable tryCache() {
		return mDrawableCache.get(mUniqueId);
	}

	public String getBackgoundColor() {
		return mBackgoundColor;
	}

	public void setBackgoundColor(String backgoundColor) {
		this.mBackgoundColor = backgoundColor;
	}

	public void setQuality(Integer quality) {
		this.mQuality = quality;
	}

	public Integer getQuality() {
		return mQuality;
	}

	public void setFormat(Bitmap.CompressFormat format) {
		this.mFormat = format;
	}

	public Bitmap.CompressFormat getFormat() {
		return mFormat;
	}

	public void setAnimation(Animation animation) {
		// Only a null argument has an effect, turning animation off.
		if(animation == null) setAnimation(0);
	}

	public void setAnimation(int animation){
		mAnimationResource = animation;
	}

	public void setAnimationListener(Animation.AnimationListener animationListener) {
		this.mAnimationListener = animationListener;
	}

	public ImageRecord setListener(Listener listener) {
		this.mListener = listener;
		return this;
	}

	/**
	 * Changes the size used for layout, URLs and cache names, but not the mode or the memory-cache
	 * id.
	 */
	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void disableCache() {
		useCache = false;
	}

	public void setForcedCacheFilename(String cacheName) {
		mCacheName = cacheName;
	}

	public void setForcedExtension(Bitmap.CompressFormat extension) {
		mFormat = extension;
	}

	public String getURL() {
		return mURL;
	}

	public String getUniqueIdentifier() {
		return mUniqueId;
	}

	@Override
	public String toString() {
		return mURL != null && !mURL.equals("") ? mURL + "#ImageRecord " + mWidth + getConnector(mMode)  +mHeight : "";
	}

	/**
	 * Errors from the synchronous cache read reach taskListener directly; background failures
	 * arrive after all retries through onError.
	 */
	public void getDrawable(Context context, final TaskListener<BitmapDrawable>  taskListener) {
		try {
			getDrawable(context, new ImageDownloaderListener() {
				@Override
				public void onComplete(BitmapDrawable drawable, boolean imageOperation) {
					if(taskListener != null)
						taskListener.onSuccess(drawable);
				}

				@Override
				public void onError() {
					if(taskListener != null)
						taskListener.onError(-1);
				}
			}, 0);
		} catch (IOException e) {
			e.printStackTrace();
			taskListener.onError(-1);
		}
	}

}
