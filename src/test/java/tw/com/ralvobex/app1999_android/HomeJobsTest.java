/*
 * These Robolectric tests cover the home screen's background work against the local CityServer.
 * Button presses are counted per service and posted to the server; presses made offline are kept
 * in the countertemp table and sent with the next online press. The tests also check push
 * registration stored in preferences and reported to the server, pushes that raise a badge until
 * its button is pressed, and a stored mail with case number "0" taking the server's case number.
 * Config's static badge values and context are shared by all tests in the process.
 */
package tw.com.ralvobex.app1999_android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvobex.mail.MayorMailList;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private CityServer server;
    /**
     * This is Robolectric's application. Preferences, the database and the shadow's
     * started-service queue are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = CityServer.start();
    }

    // a fresh install: the first press creates the counter row and is counted as well; each press sends all ten
    // counts, and each test waits for all of its posts so that none reaches a later test
    @Test
    public void aPressReachesChWithItsServiceNumberAndCount() throws Exception {
        // The mail button is counted under service number 5, which is why total(5) is checked.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mail).performClick();
        waitFor(() -> server.home.total(5) == 1 && server.home.counterPosts() == 10);
    }

    @Test
    public void pressesOfflineAreKeptAndSentWithTheNextPressOnline() throws Exception {
        View mail = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mail);
        ConnectivityManager cm = (ConnectivityManager) Config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the press is stored instead of sent. finally restores the network
        // even if the click throws, so the rest of the test runs online.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            mail.performClick();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        // storedCount(5) reads column NO5, which holds the one press made offline.
        assertEquals(1, storedCount(5));
        mail.performClick();
        // The next online press sends the stored press along with itself, so the server's total
        // reaches 2 and the stored count drops back to 0.
        waitFor(() -> server.home.total(5) == 2 && storedCount(5) == 0);
        mail.performClick();
        // A third press shows the store was emptied rather than resent: the total is 3, and two
        // online presses at ten posts each make 20.
        waitFor(() -> server.home.total(5) == 3 && server.home.counterPosts() == 20);
    }

    @Test
    public void registrationEndsInThePreferencesAndAtJts() throws Exception {
        // A full lifecycle through destroy must leave no receiver registered for the
        // display-message action. It also leaves the registration service start queued.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE")).isEmpty());
        Intent registration = shadowOf(app).getNextStartedService();
        // The queued registration intent is run through GCMIntentService on the test thread. The
        // expected id is read from that same intent's extra.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        String regId = registration.getStringExtra("registration_id");

        // A second home screen finds the id in the regID_Pref preferences and reports it. The
        // server must then hold one device with that pushid and sys "A".
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(regId, app.getSharedPreferences("regID_Pref", Context.MODE_PRIVATE).getString("regId", ""));
        waitFor(() -> server.home.devices().size() == 1);
        assertEquals(regId, server.home.devices().get(0).getString("pushid"));
        assertEquals("A", server.home.devices().get(0).getString("sys"));
    }

    @Test
    public void aPushRaisesItsBadgeOnceUntilItsScreenIsOpened() throws Exception {
        // LocalBroadcastManager is one per process: drop the receivers of earlier tests' home screens
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new manager, so
        // receivers from home screens in earlier tests no longer get broadcasts.
        instance.set(null, null);
        // The counters are static, so they are reset to make each push below show exactly "1".
        Config.mailBadgeValue = Config.workBadgeValue = Config.newsBadgeValue = 0;
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        MainActivity home = controller.get();

        // These three arrays are parallel. Index 0 is mail with service "m", index 1 is work on
        // the question button with "w", and index 2 is news with "n".
        BadgeView[] badges = { MainActivity.mailBadgeView, MainActivity.workBadgeView, MainActivity.newsBadgeView };
        int[] buttons = { R.id.mail, R.id.question, R.id.news };
        String[] services = { "m", "w", "n" };
        for (int i = 0; i < 3; i++) {
            gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("srv", services[i]));
            // The push reaches the screen through the main looper, so the looper is idled before
            // the badge is read.
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, badges[i].getVisibility());
            assertEquals("1", badges[i].getText().toString());
            home.findViewById(buttons[i]).performClick();
            assertEquals(View.GONE, badges[i].getVisibility());
        }
        // Three presses at ten counter posts each give 30. Waiting for them keeps these posts out
        // of the next test.
        waitFor(() -> server.home.counterPosts() == 30);
        controller.destroy();
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("srv", "m"));
        ShadowLooper.idleMainLooper();
        // After the home screen is destroyed, a mail push no longer raises the mail badge value.
        assertEquals(0, (int) Config.mailBadgeValue);
    }

    @Test
    public void aStoredMailWithCaseZeroGetsTheServersCaseNumber() throws Exception {
        String mid = "0123456789abcdef0123456789abcdef";
        // The mail row and its count row are stored with case number "0", the case the home screen
        // must replace.
        ControlSQL.insertMail(app, "0", mid, "0", "2024-3-5 9:7:4", "路燈不亮", "中山路的路燈不亮");
        ControlSQL.insertMail_count(app, "0", mid, 0);
        HttpURLConnection registration = (HttpURLConnection) new URL(System.getProperty("server") + "/k1999/mail.php").openConnection();
        registration.setDoOutput(true);
        // The mail registration is posted straight to mail.php as a form field named mail, holding
        // URL-encoded JSON in UTF-8.
        registration.getOutputStream().write(("mail=" + URLEncoder.encode(
                "{\"mid\":\"" + mid + "\",\"pushid\":\"device-1\",\"sys\":\"A\",\"srv\":\"m\"}", "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, registration.getResponseCode());
        // The subject holds bracketed parts, including the mid. The server's mail record for that
        // mid then carries the case number read below.
        server.mail.deliver("[397220000A][" + mid + "][路燈不亮]", "中山路的路燈不亮", "citizen@example.com");
        String caseNo = server.mail.mailById(mid).caseNo;

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.mail.stored().size() == 1);
        // Opening the home screen must store exactly one pair on the server, the case number and
        // then the mid.
        assertArrayEquals(new String[] { caseNo, mid }, server.mail.stored().get(0));
        ListView list = Robolectric.buildActivity(MayorMailList.class).setup().get().findViewById(R.id.maillist);
        // The mail list's first row then shows the server's case number as Case_ID in place of
        // "0".
        assertEquals(caseNo, ((Map<?, ?>) list.getAdapter().getItem(0)).get("Case_ID"));
    }

    private void gcm(Intent intent) {
        // Each call builds a new intent service and handles the intent synchronously on the test
        // thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private int storedCount(int srv) {
        // The column name is NO plus the service number. moveToFirst assumes countertemp has a
        // row; if it is empty, getInt throws.
        Cursor cursor = new SQLiteHelper(app, "info.db", null, 1).getReadableDatabase().rawQuery("SELECT NO" + srv + " FROM countertemp", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
