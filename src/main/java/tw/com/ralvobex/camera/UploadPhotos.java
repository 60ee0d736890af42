/*
 * Shows one photo and passes its path on to CameraToFacebook. With a "filepath" extra it shows
 * that file at once. Without one it launches the system picker, copies the chosen image into a
 * file on external storage and shows that copy. mPath holds the current file path, and the upload
 * button sends it as the "photo" extra.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

/** Shows a photo taken with the camera (extra "filepath") or picked from the album, and hands it on to be posted. */
public class UploadPhotos extends Activity {
	/**
	 * The request code that onActivityResult checks to recognise the picker's answer.
	 */
	private static final int PICK_PHOTO = 1;
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_photos);
		mPath = getIntent().getStringExtra("filepath");
		if (mPath == null) {
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_PHOTO);
		} else {
			showPhoto();
		}
		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				Intent intent = new Intent(UploadPhotos.this, CameraToFacebook.class);
				intent.putExtra("photo", mPath);
				startActivity(intent);
				// Gives CAMERA_CANCEL_CODE to any caller that started this screen for a result,
				// then closes this screen.
				setResult(Config.CAMERA_CANCEL_CODE);
				finish();
			}
		});
		findViewById(R.id.btn_retake_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.vibratePhone();
				// Opens CameraActivity itself only when no caller is waiting for a result; a
				// waiting caller gets control back when this screen finishes.
				if (getCallingActivity() == null) startActivity(new Intent(UploadPhotos.this, CameraActivity.class));
				finish();
			}
		});
	}

	private void showPhoto() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half the width and half the height, a quarter of the
		// pixels: a 3264x2448 photo becomes 1632x1224.
		options.inSampleSize = 2;
		((ImageView) findViewById(R.id.img_photo)).setImageBitmap(BitmapFactory.decodeFile(mPath, options));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a foreign request or an empty answer closes the screen, since there is
		// no photo to show.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		// keeps a copy of the picked image in the photo folder, since the later steps read a file path
		try {
			File directory = new File(Environment.getExternalStorageDirectory(), "K1999/Photos");
			directory.mkdirs();
			// The millisecond timestamp gives each copy its own file name.
			File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			in.close();
			out.close();
			mPath = file.getAbsolutePath();
			showPhoto();
		} catch (Exception e) {
			// A failed copy also closes the screen.
			e.printStackTrace();
			finish();
		}
	}
}
