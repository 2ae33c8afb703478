/*
 * Robolectric tests for the guided photo capture. The capture screen starts a dispatcher for a
 * result, the dispatcher starts the preview for a result, and each result has to be handed back by
 * hand along that chain in reverse order. The preview returns the saved picture's path under the
 * extra "2", cropped to the on-screen frame. The tests also cover the flash mode picker, a
 * discarded shot, releasing the camera on pause and a camera that cannot be opened. The shared
 * photo helper walks the whole chain for callers on other screens.
 */
package com.pellaria.chrysler.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The guided capture and its preview. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/** The request code of what the activity last started for a result. */
	private static int code(Activity from) {
		// getNextStartedActivityForResult consumes the launch, so each call reads the next request
		// code in order.
		return shadowOf(from).getNextStartedActivityForResult().requestCode;
	}

	/** Hands a finished activity's result to the one that started it, as the system does. */
	private static void giveBack(Activity child, Activity parent, int code) {
		assertTrue(child.isFinishing());
		// Robolectric does not deliver activity results by itself, so the child's result code and
		// intent are handed to the parent's onActivityResult here.
		shadowOf(parent).callOnActivityResult(code, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.settle(0);
	}

	/** Takes a photo from the screen whose button opens the camera, accepts it and returns the preview. */
	public static void photo(Activity caller, int button) throws Exception {
		Host.tap(caller, button);
		// Holds the request codes of the three launches in turn: caller to capture, capture to
		// dispatcher, dispatcher to preview.
		int[] codes = {code(caller), 0, 0};
		Activity camera = Host.next(caller);
		Host.tap(camera, R.id.btn_take);
		codes[1] = code(camera);
		Activity dispatcher = Host.next(camera);
		codes[2] = code(dispatcher);
		// The device's pictures, as large as its camera parameters say.
		for (File picture : new File(ImageRecord.getCachePath(camera), "camera").listFiles()) {
			// Robolectric does not decode real image files, so each saved picture is given the
			// 1280×960 size the bitmap factory should report for it.
			ShadowBitmapFactory.provideWidthAndHeightHints(picture.getPath(), 1280, 960);
		}
		Activity preview = Host.next(dispatcher);
		Host.withText(preview.getWindow().getDecorView(), preview.getString(R.string.ACEPTAR)).performClick();
		// Results unwind from the innermost screen outward, each one using the code its own parent
		// sent.
		giveBack(preview, dispatcher, codes[2]);
		giveBack(dispatcher, camera, codes[1]);
		giveBack(camera, caller, codes[0]);
	}

	@Test
	public void shutterSavesThePictureAndPreviewReturnsItCropped() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		Activity camera = Host.open(CameraActivity.class, "Index", 2);
		// Argument 2 shows the rear-view guide; the frontal test below uses argument 1.
		assertTrue(Host.screen(camera).contains(camera.getString(R.string.VISTA_PROSTERIOR)));
		ViewGroup modes = (ViewGroup) camera.findViewById(R.id.flash_modes_container);
		assertTrue(Host.screen(camera).contains(camera.getString(R.string.FLASH)));
		Host.tap(camera, R.id.btn_flash_controller);
		assertTrue(modes.isShown());
		// The picker offers three flash modes; the second of them sets the button text to "On",
		// and a second tap on the button closes the picker.
		assertEquals(3, modes.getChildCount());
		modes.getChildAt(1).performClick();
		assertEquals("On", ((TextView) camera.findViewById(R.id.btn_flash_controller)).getText().toString());
		Host.tap(camera, R.id.btn_flash_controller);
		assertFalse(modes.isShown());

		// A discarded shot goes back to the capture, which stays open for the next one.
		Host.tap(camera, R.id.btn_take);
		int code = code(camera);
		Activity dispatcher = Host.next(camera);
		int forward = code(dispatcher);
		File[] shots = new File(ImageRecord.getCachePath(camera), "camera").listFiles();
		ShadowBitmapFactory.provideWidthAndHeightHints(shots[0].getPath(), 1280, 960);
		Activity discarded = Host.next(dispatcher);
		// Pressing the CAMERA button discards the shot. After the results unwind, the capture
		// screen must still be open.
		Host.withText(discarded.getWindow().getDecorView(), discarded.getString(R.string.CAMERA)).performClick();
		giveBack(discarded, dispatcher, forward);
		giveBack(dispatcher, camera, code);
		assertFalse(camera.isFinishing());

		Host.tap(camera, R.id.btn_take);
		code = code(camera);
		dispatcher = Host.next(camera);
		forward = code(dispatcher);
		// Shots are named by their time, so the retaken one sorts last.
		shots = new File(ImageRecord.getCachePath(camera), "camera").listFiles();
		// The file names sort by time, so after sorting the last file is the shot just taken.
		Arrays.sort(shots);
		File picture = shots[shots.length - 1];
		ShadowBitmapFactory.provideWidthAndHeightHints(picture.getPath(), 1280, 960);
		// Decodes the shot the way the preview does, scaled to the screen size, to get the size
		// the crop starts from.
		Bitmap decoded = ImageRecord.decodeScaledFile(picture.getPath(), ImageRecord.getScreenWidth(camera), ImageRecord.getScreenHeight(camera));
		int width = decoded.getWidth();
		Activity preview = Host.next(dispatcher);
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.img_preview)).getDrawable()).getBitmap();
		View frame = camera.findViewById(R.id.view_frame);
		// The crop keeps the frame's share of the decoded width. For example, a 600-pixel frame on
		// a 720-pixel screen over a 720-pixel-wide bitmap gives a 600-pixel crop; one pixel of
		// slack covers rounding.
		assertEquals(frame.getWidth() * width / (double) ImageRecord.getScreenWidth(camera), shown.getWidth(), 1);
		// The frame sits below the header, so its top and bottom margins differ; each margin is rounded down.
		assertEquals(frame.getHeight() * decoded.getHeight() / (double) ImageRecord.getScreenHeight(camera), shown.getHeight(), 2);
		assertTrue(picture.length() > 0);
		Host.withText(preview.getWindow().getDecorView(), preview.getString(R.string.ACEPTAR)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		// The preview returns the saved file's path under the extra "2", and the same path reaches
		// the capture screen's own result.
		assertEquals(picture.getPath(), shadowOf(preview).getResultIntent().getStringExtra("2"));
		giveBack(preview, dispatcher, forward);
		giveBack(dispatcher, camera, code);
		assertEquals(picture.getPath(), shadowOf(camera).getResultIntent().getStringExtra("2"));
	}

	@Test
	public void leavingTheCaptureFreesTheCameraUntilItComesBack() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		ActivityController<CameraActivity> capture = Robolectric.buildActivity(CameraActivity.class,
				DalmeriaActivity.actionIntent(Host.context(), CameraActivity.class, "Index", 1)).setup();
		// Reads the private camera field by reflection to check the camera is released on pause
		// and a new unreleased one is held after resume.
		Camera held = ReflectionHelpers.getField(capture.get(), "mCamera");
		capture.pause();
		assertTrue(shadowOf(held).isReleased());
		capture.resume();
		Camera reopened = ReflectionHelpers.getField(capture.get(), "mCamera");
		assertFalse(shadowOf(reopened).isReleased());
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aBusyCameraLeavesTheCaptureOpenAndTheShutterIdle() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		Activity camera = Host.open(CameraActivity.class, "Index", 1);
		assertTrue(Host.screen(camera).contains(camera.getString(R.string.VISTA_FRONTAL)));
		// The flash button keeps its listener even without a camera, and the shutter starts
		// nothing.
		assertTrue(camera.findViewById(R.id.btn_flash_controller).hasOnClickListeners());
		Host.tap(camera, R.id.btn_take);
		assertEquals(null, shadowOf(camera).getNextStartedActivity());
	}
}
