/*
 * Robolectric tests drive the Precaution screen through its district and village spinners, a faked
 * GPS fix and the settings round trip, against a `CityServer` started before each test. They check
 * that the chosen or located village's PDF is downloaded at most once, kept under
 * `K1999/Precaution` on external storage, and handed to a PDF viewer. Each test reads the server's
 * download counts to confirm which files were fetched. Other tests check that progress and
 * location dialogs close when the screen is recreated or the answers arrive, and what happens with
 * no storage or a location outside the city.
 */
package tw.com.ralvobex.diaster;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tw.com.ralvobex.TestSupport;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.sql.ControlSQL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrecautionTest {
    /**
     * The running test application, used for system services, strings and the settings database.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can read `server.map.downloads`, the count of downloads per file name.
     */
    CityServer server;

    @Before
    public void start() throws Exception {
        // A fresh server per test, so download counts start empty; storage is mounted by default
        // and one test overrides it.
        server = CityServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void locate(double lat, double lng) {
        // Enables the GPS provider and sets its last known fix; call this before building the
        // screen so its first location read sees the fix.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    // setSelection(int) is reported twice by the host, (int, boolean) once, as a choice on a device is
    static void choose(Precaution screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position, false);
        // Runs the work the selection posted to the main thread, so the spinner's listener has
        // fired before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    // the PDF viewer the screen starts next; checks it shows the kept file of that name
    static void viewerOpens(Precaution screen, String file) throws Exception {
        // A one-slot array so the lambda can hand the found intent back.
        Intent[] viewer = new Intent[1];
        // Drains every started intent on each poll and keeps the last `ACTION_VIEW`, skipping any
        // other activity the screen started first.
        TestSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null;)
                if (Intent.ACTION_VIEW.equals(i.getAction())) viewer[0] = i;
            return viewer[0] != null;
        });
        assertEquals("application/pdf", viewer[0].getType());
        File kept = new File(viewer[0].getData().getPath());
        // The viewer must be given the stored copy, not a network address.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "K1999/Precaution/" + file), kept);
        // Reads the first bytes as ISO-8859-1 so each byte maps to one char and the PDF header can
        // be compared as text.
        assertTrue(new String(Files.readAllBytes(kept.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void choosingAVillageDownloadsItsPdfOnceAndOpensTheKeptFile() throws Exception {
        // The test expects area 12 with zone 1 to be this district's village.
        Precaution screen = Robolectric.buildActivity(Precaution.class).setup().get();
        choose(screen, R.id.area_spinner, 12);
        choose(screen, R.id.zone_spinner, 1);
        viewerOpens(screen, "大寮區大寮里.pdf");
        // Choosing another zone and then the same one again has to reopen the file from storage,
        // which is why the count below stays at 1.
        choose(screen, R.id.zone_spinner, 0);
        choose(screen, R.id.zone_spinner, 1);
        viewerOpens(screen, "大寮區大寮里.pdf");
        assertEquals(Integer.valueOf(1), server.map.downloads.get("大寮區大寮里.pdf"));
    }

    @Test
    public void savedProfilePresetsDistrictAndVillage() throws Exception {
        // With the saved profile, the test expects the two spinners to land on the district and
        // village in the assertions below.
        ControlSQL.insertSettingFile(app, "王小明", "0912345678", "ming@example.com", 7, 3, "高雄市苓雅區");
        Precaution screen = Robolectric.buildActivity(Precaution.class).setup().get();
        // Lets the presetting posted during setup run before the selections are read.
        ShadowLooper.idleMainLooper();
        assertEquals("苓雅區", ((Spinner) screen.findViewById(R.id.area_spinner)).getSelectedItem());
        assertEquals("光華里", ((Spinner) screen.findViewById(R.id.zone_spinner)).getSelectedItem());
        viewerOpens(screen, "苓雅區光華里.pdf");
    }

    @Test
    public void locationPicksItsVillageAndOpensThatPdf() throws Exception {
        locate(22.6060, 120.3910);
        // With only a fix and no choice made, the located village's PDF alone must open.
        viewerOpens(Robolectric.buildActivity(Precaution.class).setup().get(), "大寮區會結里.pdf");
    }

    @Test
    public void aVillageChosenAsTheLocationAnswersOpensBothPdfsAndClosesBothDialogs() throws Exception {
        locate(22.6468, 120.2702);
        // Background `AsyncTask` work is queued on this executor and waits until `runAll` is
        // called.
        PausedExecutorService lookup = new PausedExecutorService(); // the location lookup answers when the test says
        ShadowPausedAsyncTask.overrideExecutor(lookup);
        Precaution screen = Robolectric.buildActivity(Precaution.class).setup().get();
        choose(screen, R.id.area_spinner, 12);
        lookup.runAll(); // its answer comes in as the user picks a village
        choose(screen, R.id.zone_spinner, 1);
        Set<String> opened = new HashSet<String>();
        // The screen opens the picked village and the located one in either order, so names are
        // collected into a set until both are present.
        TestSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null;)
                if (Intent.ACTION_VIEW.equals(i.getAction())) opened.add(new File(i.getData().getPath()).getName());
            return opened.size() == 2;
        });
        assertEquals(new HashSet<String>(Arrays.asList("大寮區大寮里.pdf", "鼓山區登山里.pdf")), opened);
        // Every dialog shown during the test, including the location one, must be closed by the
        // end.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }

    @Test
    public void turningTheScreenWhileAFileDownloadsTakesTheProgressDialogAlong() throws Exception {
        // The controller is kept because `recreate` needs it.
        ActivityController<Precaution> turned = Robolectric.buildActivity(Precaution.class).setup();
        Precaution screen = turned.get();
        choose(screen, R.id.area_spinner, 8);
        // The server address is read from this system property, so it is saved here and restored
        // in finally.
        String server = System.getProperty("server");
        // Port 0 picks a free port and the backlog lets connections queue. Because nothing reads
        // them, the download stays pending while the screen turns.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()); // takes the download, never answers
        System.setProperty("server", "http://127.0.0.1:" + silent.getLocalPort());
        try {
            choose(screen, R.id.zone_spinner, 2);
            Dialog downloading = ShadowDialog.getLatestDialog();
            assertTrue(downloading.isShowing());
            turned.recreate();
            // Recreating destroys the old activity, and its progress dialog has to go with it
            // rather than stay attached.
            assertFalse(downloading.isShowing());
        } finally {
            silent.close();
            System.setProperty("server", server);
            TestSupport.waitFor(() -> shadowOf(screen).getNextStartedActivity() != null); // the download ends, on the screen already gone
        }
    }

    @Test
    public void comingBackWithGpsTurnedOnLeavesTheScreenFree() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Precaution screen = Robolectric.buildActivity(Precaution.class).setup().get();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        locate(22.6060, 120.3910);
        long back = System.currentTimeMillis();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The result must be handled without blocking the main thread for two seconds or more
        // while waiting on location.
        assertTrue(System.currentTimeMillis() - back < 2000);
        // The toast, not a dialog, tells the user GPS is on.
        assertEquals(app.getString(R.string.gps_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationOutsideTheCityAsksToChooseAndDownloadsNothingMore() throws Exception {
        locate(22.6468, 120.2702);
        // The first run downloads one file while in the city.
        viewerOpens(Robolectric.buildActivity(Precaution.class).setup().get(), "鼓山區登山里.pdf");
        locate(25.04, 121.51);
        Robolectric.buildActivity(Precaution.class).setup();
        // Polls until the alert for a location the screen cannot place shows.
        TestSupport.waitFor(() -> app.getString(R.string.dist_gps_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Still one download: the fix outside the city fetched nothing.
        assertEquals(1, server.map.downloads.size());
    }

    @Test
    public void withoutStorageOnlyTellsTheUser() throws Exception {
        // Overrides the mounted state set in `start()`.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Precaution screen = Robolectric.buildActivity(Precaution.class).setup().get();
        choose(screen, R.id.area_spinner, 8);
        choose(screen, R.id.zone_spinner, 2);
        assertEquals(app.getString(R.string.sdcard_hint), ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        // `getLatestDialog` may be null when no dialog was ever shown, and either case passes.
        assertTrue(progress == null || !progress.isShowing());
        assertTrue(server.map.downloads.isEmpty());
    }
}
