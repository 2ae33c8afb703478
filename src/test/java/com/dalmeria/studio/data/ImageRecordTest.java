/*
 * Loads remote and local pictures through ImageRecord into ImageViews on the terms-and-conditions
 * screen, checking the resulting sizes, which cache supplied them, and the names of the cache
 * files. show hands a record to a fresh view and runs the looper until a drawable appears, because
 * loading happens on a thread pool. A picture already in the memory or file cache is set right
 * away, with no waiting. Each test starts with an empty memory cache.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remote pictures of the app's server through the image resizer (both served by
 * stubs/server), the file and memory caches, and local files, shown in a view of a real screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRecordTest {

	/**
	 * A picture from the stub server; loaded without sizes it comes back 480x270.
	 */
	private static final String PHOTO = "api.benefits.example/img/photo/ff0000.png";

	private Activity activity;

	@Before
	public void open() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		activity = Host.open(StartActivity.class, "TermsAndConditions");
		// The memory cache is shared, so it is emptied to keep bitmaps from an earlier test out of
		// this one.
		LRUCache.getInstance().evictAll();
	}

	/** Shows the record in a new view and waits for its picture. */
	private Bitmap show(ImageRecord image) {
		ImageView view = new ImageView(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		assertTrue(image.showImage(view));
		// Host.settle can return before a task just handed to the pool starts
		for (long end = System.currentTimeMillis() + 10000; view.getDrawable() == null && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void remotePicturesAreResizedAndCachedOnFileAndInMemoryAndLocalFilesShown() throws Exception {
		// MODE_CLIP returns exactly the requested 240x100.
		ImageRecord clip = new ImageRecord(PHOTO, 240, 100, false, ImageRecord.MODE_CLIP);
		Bitmap shown = show(clip);
		assertEquals("240x100", size(shown));
		// MODE_WRAP fits the picture inside the box: 480x270 scaled by 100/270 is 177.8 by 100,
		// rounded to 178x100.
		assertEquals("178x100", size(show(new ImageRecord(PHOTO, 240, 100, false, ImageRecord.MODE_WRAP))));
		// The resized picture is also written to a file in the cache.
		assertTrue(clip.getCacheStorage(activity).exists());

		ImageView again = new ImageView(activity);
		new ImageRecord(PHOTO, 240, 100, false, ImageRecord.MODE_CLIP).showImage(again);
		// With the same parameters, the memory cache supplies the same Bitmap object without
		// settling the looper.
		assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());

		LRUCache.getInstance().evictAll();
		ImageView fromFile = new ImageView(activity);
		new ImageRecord(PHOTO, 240, 100, false, ImageRecord.MODE_CLIP).showImage(fromFile);
		// With the memory cache emptied, the file cache supplies the 240x100 picture, again
		// without waiting.
		assertEquals("240x100", size(((BitmapDrawable) fromFile.getDrawable()).getBitmap()));

		File local = new File(activity.getFilesDir(), "icono.png");
		try (FileOutputStream out = new FileOutputStream(local)) {
			// The local file holds the bytes of a 64x64 icon from the stub server.
			out.write(RemoteContent.readBinary("api.benefits.example/img/icon/00ff00.png"));
		}
		// Given sizes scale the local file; with no sizes it keeps its own 64x64.
		assertEquals("32x32", size(show(new ImageRecord(local.getPath(), 32, 32, false, null))));
		assertEquals("64x64", size(show(new ImageRecord(local.getPath(), null, null, false, null))));
	}

	@Test
	public void aMissingSideKeepsTheAspectAndCacheNamesStayInsideTheThumbsFolder() throws Exception {
		// A width of 0 with a height of 200 keeps the aspect: 480 × 200 / 270 = 355.6, rounded to
		// 356.
		assertEquals("356x200", size(show(new ImageRecord(PHOTO, 0, 200, false, ImageRecord.MODE_CLIP))));
		// The "#top" fragment still loads the photo, at its full size.
		assertEquals("480x270", size(show(new ImageRecord(PHOTO + "#top", null, null, false, null))));
		// An empty or null path is refused at once, and showImage returns false.
		assertFalse(new ImageRecord("", 10, 10, false, null).showImage(new ImageView(activity)));
		assertFalse(new ImageRecord(null, 10, 10, false, null).showImage(new ImageView(activity)));

		String thumbs = new File(ImageRecord.getCachePath(activity), ".thumbs").getCanonicalPath() + "/";
		String clip = new ImageRecord(PHOTO, 240, 100, false, "clip").getCacheStorage(activity).getCanonicalPath();
		assertTrue(clip, clip.startsWith(thumbs) && clip.endsWith(".png"));
		// The fragment does not change the cache name, but the mode and the order of the sizes do.
		assertEquals(clip, new ImageRecord(PHOTO + "#top", 240, 100, false, "clip").getCacheStorage(activity).getCanonicalPath());
		assertFalse(clip.equals(new ImageRecord(PHOTO, 240, 100, false, "wrap").getCacheStorage(activity).getCanonicalPath()));
		assertFalse(clip.equals(new ImageRecord(PHOTO, 100, 240, false, "clip").getCacheStorage(activity).getCanonicalPath()));
		// A 120-character folder in the path still gives a 32-hex-digit name, and the extension
		// keeps its upper case.
		String name = new ImageRecord("cdn.example/" + new String(new char[120]).replace('\0', 'a') + "/foto.JPG", 50, 50, false, "wrap").getCacheStorage(activity).getPath();
		assertTrue(name, name.matches(".*/\\.thumbs/[0-9a-f]{32}\\.JPG"));
		File escaped = new ImageRecord("cdn.example/%2E%2E%2F%2E%2E%2Fshared_prefs%2Fx.png", 10, 10, false, "wrap").getCacheStorage(activity);
		// Escaped "../" segments in the path still lead to a file inside .thumbs.
		assertTrue(escaped.getCanonicalPath(), escaped.getCanonicalPath().startsWith(thumbs));

		ImageRecord none = new ImageRecord(PHOTO, 10, 10, false, "wrap");
		none.disableCache();
		// With the cache disabled, a record has no cache file.
		assertNull(none.getCacheStorage(activity));
	}

	@Test
	public void aPictureThatCannotBeDownloadedIsReportedToTheCaller() {
		final List<String> seen = new ArrayList<>();
		// A picture the stub cannot supply reaches onError with -1, and onSuccess is never called.
		new ImageRecord("api.benefits.example/img/photo/missing.png", null, null, false, null).getDrawable(activity, new TaskListener<BitmapDrawable>() {
			public void onSuccess(BitmapDrawable drawable) { seen.add("shown"); }
			public void onError(int code) { seen.add("error " + code); }
		});
		for (long end = System.currentTimeMillis() + 10000; seen.isEmpty() && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		assertEquals(Arrays.asList("error -1"), seen);
	}
}
