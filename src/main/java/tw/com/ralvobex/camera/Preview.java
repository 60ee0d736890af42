package tw.com.ralvobex.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//----------------------------------------------------------------------
class Preview extends SurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder _holder;
	public Camera 	camera;
	private static final String TAG = "Preview";

	Preview(Context context)
	{
		super(context);
		//Install SurfaceHolder.Callback
		_holder = getHolder();
		_holder.addCallback(this);
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Camera.open() throws outside the try when the camera is busy or missing.
		camera = Camera.open();
		camera.setDisplayOrientation(90);
		try 
		{
			camera.setPreviewDisplay(_holder);
			camera.setPreviewCallback(new Camera.PreviewCallback() 
			{
				public void onPreviewFrame(byte[] data, Camera arg1) 
				{	
					FileOutputStream _outStream = null;
					try
					{
						String _sdPath = Environment.getExternalStorageDirectory().getPath();
						
						// One file per frame, many each second; the frames are raw preview data
						// written under a .jpg name, not JPEG.
						_outStream = new FileOutputStream(String.format(_sdPath + "/%d.jpg", System.currentTimeMillis()));
						_outStream.write(data);
						
						Log.d(TAG, "onPreviewFrame - wrote bytes : " + data.length);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Closed even when the write fails, so no descriptor is left open per frame.
						try { if (_outStream != null) _outStream.close(); } catch (IOException e) { e.printStackTrace(); }
						// Invalidating forces draw() each frame so the label is redrawn.
						Preview.this.invalidate();
					}
				}
			});
		} catch (IOException exception) 
		{
			exception.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Released so that this or another app can open the camera again.
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		//Set preview size and start preview with new settings
		
		Camera.Parameters _parameters = camera.getParameters();
		// Requests a preview size equal to the surface size only when the camera supports it
		// (setParameters throws for any other); otherwise the camera keeps its default size.
		for (Camera.Size _size : _parameters.getSupportedPreviewSizes())
			if (_size.width == w && _size.height == h)
				_parameters.setPreviewSize(w, h);
		camera.setParameters(_parameters);
		
		camera.startPreview();	
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// The Paint(int) constructor takes flags, not a color, so this text is not drawn in red.
		Paint _paint = new Paint(Color.RED);
		Log.d(TAG, "draw");
		canvas.drawText("PREVIEW", canvas.getWidth()/2, canvas.getHeight()/2, _paint);
	}
}
