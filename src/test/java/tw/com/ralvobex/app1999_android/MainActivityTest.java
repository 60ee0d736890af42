/*
 * These Robolectric tests cover the home screen's navigation. Each of eight buttons must start its
 * own screen, the camera button must open a popup whose picture choice starts the camera screen,
 * and the 1999 button must ask in a dialog before it places a call. Each test builds a fresh
 * MainActivity and reads what it started from the shadow's queue of started intents.
 */
package tw.com.ralvobex.app1999_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvobex.activity.CityActivity;
import tw.com.ralvobex.diaster.Precaution;
import tw.com.ralvobex.mail.MayorMailEntry;
import tw.com.ralvobex.map.CityServiceMap;
import tw.com.ralvobex.news.CityNews;
import tw.com.ralvobex.question.CallCenterEntry;
import tw.com.ralvobex.settings.Setting;
import tw.com.ralvobex.traffic.TrafficEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachHomeButtonOpensItsScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel arrays, so a new button needs its expected class at the
        // same index.
        int[] buttons = {R.id.mail, R.id.question, R.id.news, R.id.activity, R.id.traffic, R.id.protect, R.id.map, R.id.setting};
        Class<?>[] screens = {MayorMailEntry.class, CallCenterEntry.class, CityNews.class, CityActivity.class,
                TrafficEntry.class, Precaution.class, CityServiceMap.class, Setting.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void cameraButtonShowsThePopupWhoseFirstChoiceOpensTheCamera() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.camera).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.picture).performClick();
        // The camera screen is named by its class-name string.
        assertEquals("tw.com.ralvobex.camera.CameraActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void call1999AsksThenDials() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Chunghwa");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.call1999).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message must contain the report_1999_1 text.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(home.getString(R.string.report_1999_1)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button is the one that dials. The looper is idled so the work the click
        // posted runs before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", dial.getAction());
        // The intent uses ACTION_CALL with tel:1999, so it places the call directly rather than
        // opening a dialer.
        assertEquals("tel:1999", dial.getDataString());
    }
}
