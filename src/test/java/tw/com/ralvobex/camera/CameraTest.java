/*
 * These Robolectric tests cover the photo flow: the camera popup on the call center screen,
 * picking an album photo, and taking one with the camera. They also cover the share chain that
 * signs in, takes a caption and posts the photo to the local CityServer's graph endpoint. follow
 * builds each newly started screen from the intent the shadow recorded, and answer hands a
 * finished screen's result back. All screens run on the test thread in the order the system would
 * run them. HeldCamera and a null active network simulate a camera that cannot open and a device
 * that is offline.
 */
package tw.com.ralvobex.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.question.CallCenterEntry;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.server.GraphApi;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static File jpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A 40 x 30 bitmap is written as a JPEG at quality 90, so the file holds real image bytes
        // that the upload test later compares.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Builds the screen that from started last, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The target class is asserted before the screen is built, so a wrong target fails here.
        // The intent is removed from the queue.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it for one. */
    private static void answer(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished screen's own intent is passed as the request, with its result code and
        // result data.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static PopupWindow openPopup(Activity screen) {
        screen.findViewById(R.id.camera).performClick();
        // The popup is found as the application's latest popup window and must be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void popupOpensTheCameraOrClosesOnCancel() {
        CallCenterEntry screen = Robolectric.buildActivity(CallCenterEntry.class).setup().get();
        openPopup(screen).getContentView().findViewById(R.id.picture).performClick();
        follow(screen, CameraActivity.class);
        PopupWindow popup = openPopup(screen);
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        // After cancel the popup is closed and no screen was started. follow already took the
        // camera intent, so the queue is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void albumPhotoGoesToThePhotoScreenWhoseRetakeOpensTheCamera() throws Exception {
        CallCenterEntry screen = Robolectric.buildActivity(CallCenterEntry.class).setup().get();
        openPopup(screen).getContentView().findViewById(R.id.gallery).performClick();
        UploadPhotos photos = follow(screen, UploadPhotos.class);
        Intent pick = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The photo screen's pick result carries a file Uri to a real JPEG, so the image view
        // receives a drawable.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("album.jpg"))));
        assertNotNull(((ImageView) photos.findViewById(R.id.img_photo)).getDrawable());
        photos.findViewById(R.id.btn_retake_camera).performClick();
        follow(photos, CameraActivity.class);
    }

    /** The camera screen's preview as the system shows it: its surface created and sized. */
    private static SurfaceView preview(CameraActivity camera) {
        SurfaceView view = camera.findViewById(R.id.camera_view);
        SurfaceHolder holder = view.getHolder();
        // Each callback registered on the view's holder is told the surface was created and then
        // sized to 480 x 640 in RGBA_8888, in the system's order.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        return view;
    }

    @Test
    public void pictureTakenIsSavedAndOpensThePhotoScreenWhoseUploadClosesTheCamera() {
        // Mounted storage lets the photo be written under K1999/Photos.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(camera.getString(R.string.shot_hint), ShadowToast.getTextOfLatestToast());
        SurfaceView view = preview(camera);
        view.performClick();
        // A tap on the preview starts autofocus. Reporting success through the camera's callback
        // takes the picture, and the photo screen follows.
        shadowOf(camera._camera).invokeAutoFocusCallback(true, camera._camera);
        UploadPhotos photos = follow(camera, UploadPhotos.class);
        File photo = new File(photos.getIntent().getStringExtra("filepath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "K1999/Photos"), photo.getParentFile());
        // The photo must be saved under K1999/Photos on external storage and must not be empty.
        assertTrue(photo.length() > 0);
        assertNotNull(((ImageView) photos.findViewById(R.id.img_photo)).getDrawable());
        photos.findViewById(R.id.btn_upload).performClick();
        assertEquals(photo.getPath(), shadowOf(photos).getNextStartedActivity().getStringExtra("photo"));
        // Upload starts the next screen with the photo's path in the photo extra and sets result
        // code 11. Handing that result back must finish the camera screen.
        assertEquals(11, shadowOf(photos).getResultCode());
        answer(camera, photos);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aFailedFocusLetsTheUserTapAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView view = preview(camera);
        view.performClick();
        shadowOf(camera._camera).invokeAutoFocusCallback(false, camera._camera);
        // After a failed focus the preview stays enabled and no dialog is showing, so a second tap
        // with success reaches the photo screen.
        assertTrue(view.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        view.performClick();
        shadowOf(camera._camera).invokeAutoFocusCallback(true, camera._camera);
        follow(camera, UploadPhotos.class);
    }

    /** The camera as it is while another app holds it: opening it fails. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // open always throws, so the camera screen runs without a camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = HeldCamera.class)
    public void aTapWhileTheCameraCouldNotOpenDoesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView view = preview(camera);
        view.performClick();
        assertTrue(view.isEnabled());
        // The tap neither disables the preview nor shows any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Starts the share chain for the photo, as the photo screen's upload does. */
    private static CameraToFacebook chain(File photo) {
        // The photo path goes in the photo extra, the same extra the photo screen's upload sets.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraToFacebook.class).putExtra("photo", photo.getPath());
        return Robolectric.buildActivity(CameraToFacebook.class, start).setup().get();
    }

    /** Runs the share chain from its start to the posting screen: sign-in, then the caption, with the photo deleted first unless kept. */
    private static Post2FacebookActivity share(CameraToFacebook chain, File photo, String caption, boolean keepPhoto) {
        LoginFacebookActivity login = follow(chain, LoginFacebookActivity.class);
        // The looper is idled so the sign-in screen's posted work runs and it finishes before its
        // result is handed back.
        ShadowLooper.idleMainLooper();
        answer(chain, login);
        CustomFacebookPhotoDescActivity captionScreen = follow(chain, CustomFacebookPhotoDescActivity.class);
        assertNotNull(((ImageView) captionScreen.findViewById(R.id.uploadpic)).getDrawable());
        ((EditText) captionScreen.findViewById(R.id.fb_msg)).setText(caption);
        // Because of the short circuit, delete runs only when keepPhoto is false, and then it must
        // succeed.
        assertTrue(keepPhoto || photo.delete());
        captionScreen.findViewById(R.id.publish).performClick();
        answer(chain, captionScreen);
        // The caption screen's result goes back to the chain, which then starts the posting
        // screen.
        return follow(chain, Post2FacebookActivity.class);
    }

    @Test
    public void uploadRunsTheChainToTheSuccessMessageAndTheServerKeepsCaptionAndPhoto() throws Exception {
        CityServer server = CityServer.start();
        File photo = jpeg("shot.jpg");
        CameraToFacebook chain = chain(photo);
        Post2FacebookActivity post = share(chain, photo, "路燈修好了", true);
        // Posting runs in the background, so the test waits until the posting screen finishes.
        waitFor(post::isFinishing);
        answer(chain, post);
        assertEquals(chain.getString(R.string.facebook_success), ShadowToast.getTextOfLatestToast());
        GraphApi.Post kept = server.graph.posts().get(0);
        assertEquals("/me/photos", kept.path);
        assertEquals("路燈修好了", kept.message);
        // The server must keep one post to /me/photos with the caption and the exact bytes of the
        // JPEG file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), kept.photo);
    }

    @Test
    public void aFeedPostWithNoPhotoAndNoCaptionIsRefusedAndTheScreenStays() throws Exception {
        CityServer server = CityServer.start();
        File photo = jpeg("gone.jpg");
        CameraToFacebook chain = chain(photo);
        Post2FacebookActivity post = share(chain, photo, "", false);
        waitFor(() -> !ShadowLog.getLogsForTag("Facebook Error Response").isEmpty());
        // With the photo gone and the caption empty, the server refuses the post, and the app logs
        // the server's message under the tag read here.
        assertEquals("A feed post needs a message", ShadowLog.getLogsForTag("Facebook Error Response").get(0).msg);
        assertFalse(post.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The posting screen stays open, no toast is shown, and the server stored nothing.
        assertTrue(server.graph.posts().isEmpty());
    }

    @Test
    public void offlineTheChainStopsAtTheMessage() throws Exception {
        Config.context = RuntimeEnvironment.getApplication(); // the network state is read through the running application
        // Clearing the active network makes the app see no connection.
        shadowOf((ConnectivityManager) Config.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CameraToFacebook chain = chain(jpeg("shot.jpg"));
        assertEquals(chain.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(chain.isFinishing());
        // Offline, the chain shows the network_connection_error toast, finishes, and starts no
        // screen.
        assertNull(shadowOf(chain).getNextStartedActivity());
    }
}
