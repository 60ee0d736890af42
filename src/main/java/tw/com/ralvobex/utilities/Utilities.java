/*
 * Static helpers behind the screens' shared controls and image handling. setupBottomFunctionEvent,
 * initPopMenu and mainMenuButtonClick wire the bottom bar, the camera popup and the main-menu
 * button. Every screen they open goes through start, which uses activityOf to find the Activity
 * behind a view's context. With an Activity it plays the slide animation; otherwise it starts a
 * new task. The remaining helpers stand alone: vibration, thumbnail decoding in powers of two
 * through sampleSize, view cleanup, distance and MD5 digests.
 */
package tw.com.ralvobex.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.camera.CameraActivity;
import tw.com.ralvobex.camera.UploadPhotos;
import tw.com.ralvobex.map.CityServiceMap;
import tw.com.ralvobex.settings.Setting;

/** Helpers shared by the screens. Callers may pass the Application as context, so screens are
 *  started and dialogs built from the activity behind the views they hand in.
 */
public class Utilities {
	/**
	 * The default target width in pixels. getPhotoFromBundle asks for three times this, 600.
	 */
	private static final int THUMBNAIL_WIDTH = 200;

	// short haptic feedback on a button press
	public static void vibratePhone() {
		// Uses the application-wide context so any click handler can call this; it does nothing
		// while App has no context.
		Context ctx = App.getContext();
		if (ctx == null) return;
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// A 40 ms buzz.
		if (vibrator != null) vibrator.vibrate(40);
	}

	// the activity behind a view's context, or null
	private static Activity activityOf(Context ctx) {
		// Unwraps ContextWrapper layers until an Activity appears. Reaching a base context that is
		// not a wrapper means there is no Activity, and the method returns null.
		while (ctx instanceof ContextWrapper) {
			if (ctx instanceof Activity) return (Activity) ctx;
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		return null;
	}

	private static void start(Context ctx, Intent intent) {
		Activity activity = activityOf(ctx);
		if (activity == null) {
			// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
			// context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} else {
			activity.startActivity(intent);
			// Must come right after startActivity to replace the default transition with the
			// slide.
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}

	// camera popup (layout camera_pup): take a photo, pick from the album, cancel
	public static void initPopMenu(Context ctx, final PopupWindow pop) {
		// A background drawable, here transparent, lets touches outside the popup and the back key
		// dismiss it.
		pop.setBackgroundDrawable(new ColorDrawable(0));
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		final View view = pop.getContentView();
		view.findViewById(R.id.picture).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				pop.dismiss();
				// Uses the popup view's context rather than ctx, so start finds the activity that
				// inflated the popup.
				start(view.getContext(), new Intent(view.getContext(), CameraActivity.class));
			}
		});
		view.findViewById(R.id.gallery).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				pop.dismiss();
				// without a file path the photo screen lets the user pick one from the album
				start(view.getContext(), new Intent(view.getContext(), UploadPhotos.class));
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				pop.dismiss();
			}
		});
	}

	// the bottom bar's four buttons do what the home screen's do
	public static void setupBottomFunctionEvent(ImageButton call1999, ImageButton map, ImageButton camera, ImageButton setting,
			Context ctx, final PopupWindow pop, final RelativeLayout root) {
		call1999.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				// The clicked view's context builds the dialog on that view's window.
				showCall1999Dialog(v.getContext());
			}
		});
		map.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				start(v.getContext(), new Intent(v.getContext(), CityServiceMap.class));
			}
		});
		camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only warns when there is no connection; the popup below is still toggled.
				if (!Config.haveInternet()) {
					new AlertDialog.Builder(v.getContext())
							.setMessage(R.string.network_connection_error)
							.setPositiveButton(R.string.fb_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).show();
				}
				vibratePhone();
				// The same button toggles the popup: a second press closes it.
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.setAnimationStyle(R.style.PopupAnimation);
					// Anchored at the bottom centre with no offset; root only supplies the window.
					pop.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
		setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				start(v.getContext(), new Intent(v.getContext(), Setting.class));
			}
		});
	}

	private static void showCall1999Dialog(final Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// An empty operator name is taken to mean no SIM or network, so a "cannot call" dialog is
		// shown instead.
		if (tm.getNetworkOperatorName().equals("")) {
			builder.setIcon(android.R.drawable.sym_call_missed).setTitle(R.string.call_unsim)
					.setMessage(R.string.call_uncall).show();
			return;
		}
		builder.setIcon(android.R.drawable.sym_action_call)
				.setMessage(ctx.getString(R.string.report_1999_1) + '\n' + ctx.getString(R.string.report_1999_2) + '\n'
						+ ctx.getString(R.string.report_1999_3))
				.setPositiveButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.call_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ACTION_CALL places the call to 1999 directly, without the dialer, and
						// needs the CALL_PHONE permission.
						ctx.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:1999")));
					}
				}).create().show();
	}

	// the main-menu button goes back to the home screen
	public static void mainMenuButtonClick(ImageButton button, Context ctx, final Class<?> target) {
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibratePhone();
				Intent intent = new Intent(v.getContext(), target);
				// CLEAR_TOP with SINGLE_TOP returns to an existing instance of target in the back
				// stack and closes the screens above it, instead of creating a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				start(v.getContext(), intent);
				Activity activity = activityOf(v.getContext());
				// Also finishes the screen the button was on.
				if (activity != null) activity.finish();
			}
		});
	}

	// a scaled-down bitmap of the image at uri (source 1 camera or stored file, 2 album), or null
	public static Bitmap getThumbnail(int source, Context ctx, Uri uri, int targetWidth) {
		// A null uri gives null.
		if (uri == null) return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the image's dimensions. The stream is opened again because
			// this pass has consumed it.
			bounds.inJustDecodeBounds = true;
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size is derived from the width alone.
			options.inSampleSize = sampleSize(bounds.outWidth, targetWidth);
			in = ctx.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any I/O or decode failure gives null.
			e.printStackTrace();
			return null;
		}
	}

	private static int sampleSize(int width, int targetWidth) {
		// A target of zero or below falls back to 200.
		if (targetWidth <= 0) targetWidth = THUMBNAIL_WIDTH;
		int sample = 1;
		while (width / (sample * 2) >= targetWidth) sample *= 2;
		return sample;
	}

	// the photo whose file path an extra holds, scaled down, or null
	public static Bitmap getPhotoFromBundle(Activity activity, String key) {
		// Returns null when the intent has no extras or no string under key.
		if (activity.getIntent().getExtras() == null) return null;
		String path = activity.getIntent().getExtras().getString(key);
		if (path == null) return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With a target of 600, a 1600-wide photo gets 2 (800≥600, then 400<600), so it decodes
		// 800 wide.
		options.inSampleSize = sampleSize(bounds.outWidth, THUMBNAIL_WIDTH * 3);
		return BitmapFactory.decodeFile(path, options);
	}

	// releases a view tree's drawables and children
	public static void unbindDrawables(View view) {
		if (view == null) return;
		// Detaching the background's callback drops the drawable's reference back to the view, so
		// the view tree can be freed.
		if (view.getBackground() != null) view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) unbindDrawables(group.getChildAt(i));
			// AdapterView does not support removeAllViews. Its children are still unbound by the
			// loop above.
			if (!(view instanceof AdapterView)) group.removeAllViews();
		}
	}

	// great-circle distance in metres
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula: a is the squared half-chord between the points, and atan2 turns it
		// into the central angle.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// 6378137 m is the WGS 84 equatorial radius. Points one degree of latitude apart come out
		// at about 111,319 m.
		return 6378137 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// MD5 of the UTF-8 bytes as 32 lower-case hex digits
	public static String MD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// The mask b & 0xff turns the signed byte into 0..255, so %02x prints two digits: byte
			// -1 becomes ff.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// Any failure gives null.
			return null;
		}
	}

	// Base64 of the MD5 of the UTF-8 bytes
	public static String EncoderByMd5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The 16 digest bytes become 24 Base64 characters; NO_WRAP keeps them free of line breaks.
		return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
