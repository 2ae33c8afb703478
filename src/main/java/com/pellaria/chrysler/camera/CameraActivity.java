package com.pellaria.chrysler.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("DefaultLocale")
public class CameraActivity extends AppActivity {

	public static final int REQUEST_CODE_FRONT = 1;
	public static final int REQUEST_CODE_BACK = 2;

	private Camera mCamera;
	private View mCameraView;
	private View mFrameView;
	private CameraPreview mPreview;
	private Integer mCaptureType;

	public void __Index (final Integer pType)
	{
		mCaptureType = pType;
		// pType REQUEST_CODE_FRONT gets the front view title; any other value, including null,
		// gets the posterior one.
		setContentView( (pType == REQUEST_CODE_FRONT) ? R.string.VISTA_FRONTAL : R.string.VISTA_PROSTERIOR, R.layout.camera__take);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		HeaderBH.addBackButton(this);
		// oculta la línea divisoria derecha del encabezado
		findViewById(R.id.header_right_line).setVisibility( View.GONE );
		
		// The opened camera is shared by loadFlashModes and the take button. When the open fails,
		// no flash modes are listed and the take button does nothing.
		final boolean opened = safeCameraOpenInView( findViewById( R.id.camera_index_container ) );
		if (!opened)
		{
			Log.d("CameraGuide","Error, Camera failed to open");
		}

		loadFlashModes();

		mFrameView = findViewById( R.id.view_frame );

		onClick( R.id.btn_take, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// generar imagen con el tamaño correspondiente y el subdirectorio camera dentro
				if (mCamera != null) mCamera.takePicture(null, null, mPicture);
			}
		});
		
		mBtnFlashController = (TextView) findViewById(R.id.btn_flash_controller);
		onClick( mBtnFlashController, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if( mFlashModesContainer.getVisibility() == View.VISIBLE )
				{
					mFlashModesContainer.setVisibility( View.GONE );
				}
				else
				{
					mFlashModesContainer.setVisibility( View.VISIBLE );
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A discarded preview leaves this capture open, its camera ready for another shot. Any
		// other result code and intent go back unchanged to whoever started this capture, and
		// this screen closes with it.
		if (resultCode == RESULT_FIRST_USER) return;
		setResult(resultCode, data);
		finish(); 
	}
	
	private TextView mBtnFlashController;
	private ViewGroup mFlashModesContainer;
	private void loadFlashModes()
	{
		mFlashModesContainer = (ViewGroup) findViewById(R.id.flash_modes_container);
		if( mCamera == null )
		{
			return;
		}
		
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		// la cámara no soporta flash
		if( modes == null )
		{
			return;
		}
		// There is one item per supported mode, in the order the camera lists them.
		for( final String mode : modes )
		{
			// el texto necesita comenzar con un String, no un Char, no puedo convertir directamente
			String newMode = mode.replace(mode.charAt(0), ( new String(mode.charAt(0) + "====") ).toUpperCase().charAt(0) );
			// eliminar caracteres que no sean letras ni dígitos
			newMode = newMode.replaceAll("[^\\p{L}\\p{Nd}]+", "");
			
			TextView item = (TextView) inflate( R.layout.camera__take_flash_item, mFlashModesContainer);
			item.setText( newMode );
			// This only colours the "auto" item; it does not set the camera's flash mode.
			if( mode.contains("auto") )
			{
				item.setTextColor( getResources().getColor( R.color.txt_color_primary ) );
			}
			
			item.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Camera.Parameters parameters = mCamera.getParameters();
					// The raw camera mode string is applied, not the formatted label shown to the
					// user.
					parameters.setFlashMode( mode );
					mCamera.setParameters(parameters);
					// cambiar texto
					toggleFlashMode( (TextView) v );
				}
			});
		}
	}
	
	/**
	 * Every child of the container must be a TextView for the cast below to work. Exactly one item
	 * ends up highlighted, and the controller button shows its label.
	 */
	protected void toggleFlashMode(TextView activeItem)
	{
		for( int i = 0; i < mFlashModesContainer.getChildCount(); i++ )
		{
			TextView item = (TextView) mFlashModesContainer.getChildAt(i);
			if( activeItem.equals(item) )
			{
				// marcar el elemento activo
				mBtnFlashController.setText( activeItem.getText() );
				activeItem.setTextColor( getResources().getColor( R.color.txt_color_primary ) );
			}
			else
			{
				item.setTextColor( getResources().getColor( R.color.txt_color_grey ) );
			}
		}
	}
	
	private boolean safeCameraOpenInView(View view)
	{
		boolean qOpened = false;
		// Any camera still held is released first, so a reopen never holds two instances.
		releaseCameraAndPreview();
		mCamera = getCameraInstance();
		mCameraView = view;
		qOpened = (mCamera != null);

		if (qOpened == true)
		{
			// The preview of an earlier open is taken out, so only one stays in the container.
			((FrameLayout) view.findViewById(R.id.camera_preview)).removeView(mPreview);
			mPreview = new CameraPreview(CameraActivity.this, mCamera, view);
			FrameLayout preview = (FrameLayout) view.findViewById(R.id.camera_preview);
			preview.addView(mPreview);
			mPreview.startCameraPreview();
		}
		return qOpened;
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try
		{
			// With no camera, or one that is busy, this returns null instead of throwing.
			c = Camera.open();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return c;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The camera is freed for other apps while this screen is away, and opened again on resume.
		releaseCameraAndPreview();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mCamera == null && mCameraView != null)
		{
			safeCameraOpenInView(mCameraView);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseCameraAndPreview();
	}

	private void releaseCameraAndPreview()
	{
		if (mCamera != null)
		{
			// The preview is stopped before the camera is released.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mPreview != null)
		{
			mPreview.destroyDrawingCache();
			// Clearing the preview's mCamera keeps it from using a camera that has been released.
			mPreview.mCamera = null;
		}
	}
	
	private final Camera.PictureCallback mPicture = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			File pictureFile = getOutputMediaFile();
			if (pictureFile == null)
			{
				Toast toast = Toast.makeText(CameraActivity.this, "Image retrieval failed.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				try
				{
					FileOutputStream fos = new FileOutputStream(pictureFile);
					try
					{
						fos.write(data);
					}
					finally
					{
						fos.close();
					}

					// obtenemos el tamaño del frame guía
					safeCameraOpenInView(mCameraView);
					int[] location = new int[2];
					mFrameView.getLocationOnScreen(location);
					// The frame's edges are taken relative to its parent, and its size is the
					// measured size.
					Record record = new Record( "left", mFrameView.getLeft(), "top", mFrameView.getTop(), "bottom", mFrameView.getBottom(), "right", mFrameView.getRight(), "width", mFrameView.getMeasuredWidth(), "height", mFrameView.getMeasuredHeight() );

					// The preview step's outcome returns through onActivityResult.
					triggerActionForResult(CameraActivity.class, "Preview", 0, record, pictureFile.getAbsolutePath(), mCaptureType);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Toast.makeText(CameraActivity.this, "Image retrieval failed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private File getOutputMediaFile()
	{
		File mediaStorageDir = new File(ImageRecord.getCachePath(this), "camera" );

		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
		{
			Log.d("Camera Guide", "Required media storage does not exist");
			return null;
		}

		// Names are only unique to the second, so two shots in the same second write to the same
		// file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	}

	public void __Preview (final Record pRecord, final String pImagePath, final Integer pType)
	{
		// preview, donde escogemos guardar o descartar
		// pRecord contiene la posición y el tamaño del frame guía en la pantalla

		setContentView( R.string.VERIFICAR, R.layout.camera__preview );
		HeaderBH.addHeaderButton( this, new HeaderBH.Button( HeaderBH.HEADER_BUTTON_CAMERA, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Discarding drops this preview and goes back to the capture.
				setResult( RESULT_FIRST_USER );
				CameraActivity.this.finish();
			}
		}), new HeaderBH.Button( HeaderBH.HEADER_BUTTON_ACCEPT, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// The extra key is the type as text, "1" or "2".
				intent.putExtra( pType + "", pImagePath );
				setResult( RESULT_OK, intent );
				CameraActivity.this.finish();
			}
		}));

		// 1. leer imagen en los límites de la pantalla
		Bitmap bitmap = ImageRecord.decodeScaledFile(pImagePath, ImageRecord.getScreenWidth(this), ImageRecord.getScreenHeight(this) );

		// 2. recortar
		if( pRecord != null )
		{
			// With a screen width of 1080, a bitmap width of 540, left 100, right 980 and width
			// 880: left = 50, right = 50 and width = 440. Integer division truncates.
			int left = pRecord.getInt("left") * bitmap.getWidth() / ImageRecord.getScreenWidth(this);
			int right = ( ImageRecord.getScreenWidth(this) - pRecord.getInt("right") ) * bitmap.getWidth() / ImageRecord.getScreenWidth(this);
			int width = bitmap.getWidth() - left - right;
			int top = pRecord.getInt("top") * bitmap.getHeight() / ImageRecord.getScreenHeight(this);
			int bottom = ( ImageRecord.getScreenHeight(this) - pRecord.getInt("bottom") ) * bitmap.getHeight() / ImageRecord.getScreenHeight(this);
			int height = bitmap.getHeight() - top - bottom;
			// The rectangle has to fit inside the bitmap, or createBitmap throws.
			bitmap = Bitmap.createBitmap( bitmap, left, top, width, height );

			((ImageView) findViewById(R.id.img_preview)).setImageBitmap( bitmap );

			// 3. reemplazar imagen original
			ImageRecord.saveBitmap( bitmap , new File( pImagePath ), null );
		}
	}

}
