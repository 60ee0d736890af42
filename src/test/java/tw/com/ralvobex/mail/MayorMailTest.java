/*
 * Robolectric tests cover the mayor's mail flow against a `CityServer`: the menu screen, the send
 * form, the sent list and the detail screen with replies. `send` fills the form, accepts the
 * chooser result and waits for the done dialog. The tests then read the registered mail on the
 * server by the id cut from the subject, and `replies()` counts rows in the local `reply` table
 * that the menu screen synchronises. Every test starts with a stored registration id and a saved
 * profile unless it deletes the `setting` rows itself.
 */
package tw.com.ralvobex.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.faq.FAQActivity;
import tw.com.ralvobex.question.CallCenterTest;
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
public class MayorMailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CityServer server;

    @Before
    public void setUp() throws Exception {
        server = CityServer.start();
        // Clears a camera URI left in the static field by an earlier test.
        Config.MAYOR_CAMERA_TEMP_URI = null;
        // The id stored here is what the server must record as the mail's push id.
        app.getSharedPreferences("regID_Pref", Context.MODE_PRIVATE).edit().putString("regId", "device-1").commit();
        // The saved profile supplies name, phone, mail and address, so a filled title and text
        // make a complete mail.
        ControlSQL.insertSettingFile(app, "王小明", "0912345678", "ming@example.com", 0, 0, "中山路1號");
    }

    @Test
    public void theMenuLeadsToTheFormTheSentListAndTheFaq() {
        MayorMailEntry menu = Robolectric.buildActivity(MayorMailEntry.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog()); // no sent mail: nothing to synchronise
        menu.findViewById(R.id.mail).performClick();
        // The menu first asks a question; the negative button is the path that goes on to the
        // form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MayorMailSend.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.remain).performClick();
        assertEquals(MayorMailList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.faq).performClick();
        assertEquals(FAQActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMailWithFieldsMissingIsRefusedNamingThem() {
        // a fresh install: no saved profile and no location fix
        new SQLiteHelper(app, "info.db", null, 1).getWritableDatabase().delete("setting", null, null);
        MayorMailSend form = Robolectric.buildActivity(MayorMailSend.class).setup().get();
        fill(form, "路燈不亮", "中山路的路燈不亮");
        form.findViewById(R.id.commit).performClick();
        // The toast lists each missing field on its own line in this order: name, mail, phone,
        // address.
        assertEquals(form.getString(R.string.forget) + "\n" + form.getString(R.string.smail_name) + "\n" + form.getString(R.string.smail_mail)
                + "\n" + form.getString(R.string.smail_tel) + "\n" + form.getString(R.string.smail_address), ShadowToast.getTextOfLatestToast());
        // A refused mail starts nothing, not even the chooser.
        assertEquals(null, shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void aCompleteMailGoesToTheChooserIsStoredAndRegistered() throws Exception {
        MayorMailSend form = Robolectric.buildActivity(MayorMailSend.class).setup().get();
        Intent mail = send(form);
        assertArrayEquals(new String[] { "mayor@cityhall.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject holds a fixed code, a 32-hex-digit mail id and the title, each in brackets.
        assertTrue(subject, subject.matches("\\[397220000A\\]\\[[0-9a-f]{32}\\]\\[路燈不亮\\]"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("中山路的路燈不亮"));
        // The mail is registered with the server under the device's push id.
        assertEquals("device-1", server.mail.mailById(mid(mail)).pushid);
        // The form is cleared once the mail is sent.
        assertEquals("", ((EditText) form.findViewById(R.id.mail_Title)).getText().toString());

        ListView list = Robolectric.buildActivity(MayorMailList.class).setup().get().findViewById(R.id.maillist);
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("路燈不亮", row.get("Title"));
        // Until the server assigns a case number, the list shows the "not yet" text in its place.
        assertEquals(form.getString(R.string.mail_casenotyet), row.get("Case_ID"));
    }

    @Test
    public void theCaseNumbersAndTheRepliesOfEveryMailShowOnTheMailScreens() throws Exception {
        String[] caseNos = new String[2];
        for (int i = 0; i < 2; i++) {
            Intent mail = send(Robolectric.buildActivity(MayorMailSend.class).setup().get());
            // Delivering the mail lets the server give it a case number, which the reply is then
            // attached to.
            server.mail.deliver(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT), "citizen@example.com");
            caseNos[i] = server.mail.mailById(mid(mail)).caseNo;
            server.mail.addReply(caseNos[i], "已派員修復。" + i, "工務局", "養護工程處", "2024031" + i, "林先生", "07-1234567");
        }

        Activity menu = Robolectric.buildActivity(MayorMailEntry.class).setup().get();
        // Opening the menu synchronises replies, giving one stored reply per mail.
        waitFor(() -> replies() == 2);
        menu.findViewById(R.id.remain).performClick();
        Activity list = Robolectric.buildActivity(MayorMailList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.maillist);
        for (int row = 0; row < 2; row++) {
            Map<?, ?> item = (Map<?, ?>) rows.getAdapter().getItem(row);
            // The list order is not fixed, so the loop index is found from the case number.
            int i = item.get("Case_ID").equals(caseNos[0]) ? 0 : 1;
            assertEquals(caseNos[i], item.get("Case_ID"));
            rows.performItemClick(null, row, row);
            Activity detail = Robolectric.buildActivity(MayorMailDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
            ListView talk = detail.findViewById(R.id.listView1);
            // Two rows, with the reply at position 1.
            assertEquals(2, talk.getAdapter().getCount());
            Map<?, ?> reply = (Map<?, ?>) talk.getAdapter().getItem(1);
            assertEquals("已派員修復。" + i, reply.get("content"));
            // The compact reply date is shown with dashes.
            assertTrue(reply.get("date").toString().contains("2024-03-1" + i));
        }

        // a later reply is added once, the earlier ones are not stored again
        server.mail.addReply(caseNos[0], "已完成復舊。", "工務局", "養護工程處", "20240312", "林先生", "07-1234567");
        Robolectric.buildActivity(MayorMailEntry.class).setup();
        // 3 rather than 4: a second sync stores only the new reply.
        waitFor(() -> replies() == 3);
    }

    @Test
    public void aPhotoThatCanNoLongerBeReadLeavesTheFormFilledFromTheProfile() throws Exception {
        MayorMailSend form = Robolectric.buildActivity(MayorMailSend.class).setup().get();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a small 8x8 JPEG so the gallery result points at a readable file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id.pic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // from the gallery
        ShadowLooper.idleMainLooper();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.back).performClick();
        photo.delete(); // the photo is removed from the phone before the form is opened again

        // Reopening after the photo is gone must still fill the form from the profile rather than
        // fail on the photo.
        MayorMailSend again = Robolectric.buildActivity(MayorMailSend.class).setup().get();
        assertEquals("王小明", ((EditText) again.findViewById(R.id.ename)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = CallCenterTest.ShadowPlace.class)
    public void turningGpsOnInTheSettingsFillsTheAddressFromTheLocation() {
        // With no profile the address can only come from the location, once GPS is turned on.
        new SQLiteHelper(app, "info.db", null, 1).getWritableDatabase().delete("setting", null, null);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MayorMailSend> form = Robolectric.buildActivity(MayorMailSend.class).setup();
        Intent settings = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Stopping the form and restarting it after the result mirrors leaving for the settings
        // screen and coming back.
        form.pause().stop();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.64);
        here.setLongitude(120.31);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(form.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        form.restart().resume();
        // The address the test expects for the fix once GPS is back on.
        assertEquals("九如一路100號", ((EditText) form.get().findViewById(R.id.eaddress)).getText().toString());
    }

    private static void fill(Activity form, String title, String content) {
        ((EditText) form.findViewById(R.id.mail_Title)).setText(title);
        ((EditText) form.findViewById(R.id.econtext)).setText(content);
    }

    /** Sends a complete mail (the sender's details come from the saved profile); returns the intent the chooser offers to the mail apps, once the mail is registered. */
    private Intent send(MayorMailSend form) throws Exception {
        fill(form, "路燈不亮", "中山路的路燈不亮");
        form.findViewById(R.id.commit).performClick();
        // The form starts the chooser for a result, so it is taken from the started-for-result
        // record.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result makes the form register the mail, which ends with the done dialog awaited
        // next.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(form.getString(R.string.maildone_1)));
        // The mail intent itself sits inside the chooser as `EXTRA_INTENT`.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String mid(Intent mail) {
        // Cuts out the 32-digit id: the opening bracket, the 10-character code and the two
        // brackets take up indices 0 to 12, so the id runs from 13 up to 45.
        return mail.getStringExtra(Intent.EXTRA_SUBJECT).substring(13, 45);
    }

    private long replies() {
        // Counts every row of the `reply` table in the app's `info.db`.
        return DatabaseUtils.queryNumEntries(new SQLiteHelper(app, "info.db", null, 1).getReadableDatabase(), "reply");
    }
}
