/*
 * Shows a live camera preview on a SurfaceView and takes a photo when the user taps it, then saves
 * the photo and hands its path to UploadPhotos. The surface callbacks drive the camera's life:
 * surfaceCreated opens it, surfaceChanged starts the preview and surfaceDestroyed releases it.
 * _camera is null whenever no camera is held, and the tap handler, the focus callback and the
 * camera helpers all check it before use. A tap starts auto-focus, and a successful focus calls
 * takePicture, whose JPEG callback decodes the image at half size, writes it to K1999/Photos on
 * external storage under a time-stamped name and starts UploadPhotos for a result. When that
 * result carries the cancel code, the camera is closed and the activity finishes.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CameraActivity extends Activity implements SurfaceHolder.Callback,Runnable {

	
	View	_view;
	
	Handler	_handler;
	
	//Camera
	Camera			_camera;
	ImageButton		_imageBtn;
	ImageView		_imageView;
	/**
	 * Shown on each accepted tap, and dismissed on a failed focus, after a successful save, or
	 * when saving throws.
	 */
	ProgressDialog	_progressDialog;
	/**
	 * External storage root, captured at tap time; the JPEG callback builds the save folder from
	 * it, so it must be set before a picture arrives.
	 */
	File			_sdCard;
	SurfaceView		_surfaceView;
	SurfaceHolder	_surfaceHolder;
	
	Camera.AutoFocusCallback	_autoFocusCallback;

	Button	_btnComplete;
	

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_camera);
        _btnComplete = (Button)findViewById(R.id.btn_complete);
        _imageView = (ImageView)findViewById(R.id.img_test);
        _view = findViewById(R.id.camera_rootview);
        
        _surfaceView = (SurfaceView)findViewById(R.id.camera_view);
        _surfaceHolder = _surfaceView.getHolder();
        _surfaceHolder.addCallback(this);
        // The push-buffer type is what camera preview needs on older Android releases; newer
        // releases set it themselves and ignore this call.
        _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        _autoFocusCallback  = new Camera.AutoFocusCallback()
        {
			public void onAutoFocus(boolean success, Camera camera)
			{
				if(_camera != null)
				{
					if(success)
					{
						// A picture is taken only when focus succeeds; on a failed focus nothing
						// is shot, and the surface and dialog are released so the user can tap again.
						_camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					}
					else
					{
						_surfaceView.setEnabled(true);
						_progressDialog.dismiss();
					}
				}
			}
		};
        
        
        _surfaceView.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// A shot is refused unless external storage is mounted, because the photo is saved
				// there.
				if(!Environment.getExternalStorageState().equals("mounted"))
				{
					Toast.makeText(CameraActivity.this, R.string.sdcard_hint, Toast.LENGTH_LONG).show();
				}
				// With no open camera (it failed to open) a tap does nothing.
				else if(_camera != null)
				{
					_sdCard = Environment.getExternalStorageDirectory();
					_camera.autoFocus(_autoFocusCallback);
					// Disabling the surface blocks a second tap while focus and capture are in
					// flight; it is enabled again once the photo is saved, or when focus or saving fails.
					_surfaceView.setEnabled(false);
					// An indeterminate dialog with an empty title; it stays up until one of the
					// callbacks dismisses it.
					_progressDialog = ProgressDialog.show(CameraActivity.this, "", getResources().getString(R.string.onprocessing).toString(), true);
				}
			}
		});
        
        _btnComplete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		});
       
        _handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
			}
        	
        };
    }
	
	/**
	 * Sleeps five seconds, then sends an empty Message to _handler, whose handleMessage only
	 * defers to the base Handler; if the sleep is interrupted, the trace is printed and no message
	 * is sent.
	 */
	public void run() {
		try {
			Thread.sleep(5000);
			Message msg = new Message();
			_handler.sendMessage(msg);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onStart() {
		ApplicationStateMonitor.getInstance().activityStarted();
		super.onStart();
		Toast.makeText(this, R.string.shot_hint, Toast.LENGTH_SHORT).show();
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the cancel code from the UploadPhotos request ends this screen; any other result
		// leaves the preview running so another photo can be taken.
		if(requestCode == Config.CAMERA_REQUEST_CODE && resultCode == Config.CAMERA_CANCEL_CODE) {
			closeCamera();
			finish();
		}
	}
	
	/**
	 * Called from surfaceCreated; any failure, such as the camera being held elsewhere or the
	 * display being refused, releases what was opened and leaves _camera null, so later taps and
	 * initCamera do nothing.
	 */
	private void openCamera()
	{
		try
		{
			_camera = Camera.open();
			// Rotates the preview by 90 degrees for a portrait screen.
			_camera.setDisplayOrientation(90);
			_camera.setPreviewDisplay(_surfaceHolder);
		}
		catch(Exception e)
		{
			if(_camera != null)
			{
				_camera.release();
			}
			_camera = null;
		}
	}
	
	/**
	 * Runs on every surfaceChanged; if starting the preview throws, the camera is released and
	 * _camera set to null, so the screen stays without a camera until the surface is created
	 * again.
	 */
	private void initCamera()
	{
		if(_camera != null)
		{
			try
			{
				Camera.Parameters _parameters = _camera.getParameters();
				_parameters.setPictureFormat(PixelFormat.JPEG);
				_parameters.setPictureSize(1024, 768);
				_camera.startPreview();
			}
			catch(Exception e)
			{
				_camera.release();
				_camera = null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reached from surfaceDestroyed, onDestroy and the cancel result; once _camera is null,
	 * further calls do nothing.
	 */
	private void closeCamera()
	{
		if(_camera != null)
		{
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}
	
	//CallBack function
	//ShutterCallback
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		public void onShutter() {
			
		}
	};
	
	//RawCallback
	private Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};
	
	//jpegCallback
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		// Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions,
		// and the second decodes pixels at inSampleSize 2. For a 2048x1536 JPEG, the bitmap is
		// 1024x768 and the temp buffer is max(16384, 1024*768*4) = 3,145,728 bytes.
		public void onPictureTaken(byte[] data, Camera camera)
		{
			Bitmap _bitmap = null;
			BitmapFactory.Options _options = new BitmapFactory.Options();
			_options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, _options);

			// Decode at half resolution
			int scale = 1;
			int width_tmp = _options.outWidth, height_tmp = _options.outHeight;
			width_tmp /= 2; 
			height_tmp /= 2; 
			scale *= 2; 
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inTempStorage = new byte[Math.max(1024*16, width_tmp*height_tmp*4)];
			_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
			
			
			try
			{
				String _photoName = getPhotoFileName();
				
				// Builds "<storage root>/K1999/Photos" from the root captured at tap time; mkdirs
				// creates any missing parent folders as well.
				File _directory = new File(_sdCard.getParent() + "/" + _sdCard.getName() + "/K1999/Photos");
				if(!_directory.exists())
				{
					_directory.mkdirs();
				}
				// Names have one-second resolution, so two shots within the same second get the
				// same name and the later write replaces the earlier file.
				File _captureFile = new File(_directory + "/" + _photoName);
				

				BufferedOutputStream _outputStream = new BufferedOutputStream(new FileOutputStream(_captureFile));
				
				// Re-encodes the half-size bitmap as JPEG at quality 80 rather than saving the
				// camera's original bytes.
				_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, _outputStream);
				
				//Flush and close
				_outputStream.flush();
				_outputStream.close();
				
				Intent _intent = new Intent();
				Bundle _bundle = new Bundle();
				// The absolute path reaches UploadPhotos under the key "filepath".
				_bundle.putString("filepath", _captureFile.getAbsolutePath());
				_intent.putExtras(_bundle);
				
				_surfaceView.setEnabled(true);
				_progressDialog.dismiss();
				
				_intent.setClass(CameraActivity.this, UploadPhotos.class);
				// Started with CAMERA_REQUEST_CODE so that onActivityResult can tell this
				// request's result apart.
				CameraActivity.this.startActivityForResult(_intent, Config.CAMERA_REQUEST_CODE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The photo could not be saved; the user can tap to shoot again.
				_surfaceView.setEnabled(true);
				_progressDialog.dismiss();
			}
		}
	};
	
	//SurfaceCallback
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Runs after surfaceCreated and again on every size change, so the preview is started each
		// time.
		initCamera();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		openCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		closeCamera();
	}
	
	//onConfigurationChanged
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	//get photo file name
	private String getPhotoFileName()
	{
		Date date = new Date(System.currentTimeMillis());
		// Quoted 'IMG' is literal text, so names read IMG_ followed by the date, an underscore and
		// the time to the second, plus ".jpg".
		SimpleDateFormat _dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return _dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * Releases the camera if surfaceDestroyed has not already done so, then passes the root view
	 * to Utilities.unbindDrawables.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeCamera();
		Utilities.unbindDrawables(findViewById(R.id.camera_rootview));
	}
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
