/*
 * Tests the citizen report feature end to end against the local city server: the entry screen's
 * three actions, filing a report and looking up filed cases. Every test runs with the geocoder
 * shadowed to one fixed street and a freshly started server. form sets up device state, meaning
 * location providers and a saved profile in the local database, before building the report
 * activity, and then fills in the fields. send presses commit and then the dialog's send button.
 * The server records the cases and push registrations it receives, which the tests read back; the
 * lookup test relies on a report it files first.
 */
package tw.com.ralvobex.question;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.sql.SQLiteHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallCenterTest.ShadowPlace.class)
public class CallCenterTest {
    /** The phone's location resolves to this street address. */
    @Implements(Geocoder.class)
    public static class ShadowPlace {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.TRADITIONAL_CHINESE);
            address.setAddressLine(0, "九如一路100號");
            return Collections.singletonList(address);
        }
    }

    /**
     * Fake backend started before each test, holding the cases and push ids it receives.
     */
    private CityServer server;

    @Before
    public void startServer() throws Exception {
        server = CityServer.start();
        assertTrue(tw.com.ralvobex.utilities.Config.haveInternet()); // Config is first loaded on the main thread, as by the home screen
    }

    @Test
    public void entryOpensReportAndLookUpAndDials1999() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("Chunghwa");
        CallCenterEntry entry = Robolectric.buildActivity(CallCenterEntry.class).setup().get();
        entry.findViewById(R.id.online_report).performClick();
        assertEquals(CallCenterRequest.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.working_report).performClick();
        assertEquals(CallCenterQuery.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.call_1999).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialing first asks for confirmation; the negative button is the one that goes on to the
        // tel:1999 intent.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(entry.getString(R.string.report_1999_1)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("tel:1999", shadowOf(entry).getNextStartedActivity().getDataString());
    }

    private static void type(CallCenterRequest form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void select(CallCenterRequest form, int id, int position) {
        ((Spinner) form.findViewById(id)).setSelection(position);
        // Idling lets the spinner's selection handlers run before the next step, which is why
        // issue is set before issue_item.
        ShadowLooper.idleMainLooper();
    }

    /** Presses commit, then send in the reply-choice dialog, with or without asking for a reply by phone. */
    private static void send(CallCenterRequest form, boolean phoneReply) {
        form.findViewById(R.id.commit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox2)).setChecked(phoneReply);
        dialog.findViewById(R.id.sent).performClick();
    }

    /**
     * Opens the report form; an incomplete one has no saved profile and the phone's location turned off, a complete
     * one has name and phone from the saved profile, the address from the location, district 807, category 4 item 3,
     * content and sex.
     */
    private static CallCenterRequest form(boolean complete) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (!complete) {
            // With every provider off no address can be found, so the address shows up among the
            // missing fields.
            for (String provider : locations.getAllProviders()) shadowOf(locations).setProviderEnabled(provider, false);
        } else {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(22.64);
            here.setLongitude(120.31);
            // Both GPS and network report the same spot, and the geocoder shadow turns it into the
            // fixed street.
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
            SQLiteDatabase db = new SQLiteHelper(RuntimeEnvironment.getApplication(), "info.db", null, 1).getWritableDatabase();
            // The saved profile supplies name and phone, and it must exist before the activity is
            // built so the form can read it when it opens.
            db.execSQL("insert into setting(NAME, TEL, MAIL, SECTION, ZONE, ADDRESS) values(?, ?, '', 1, 1, '家')", new Object[] {"王小明", "071234567"});
            db.close();
        }
        CallCenterRequest form = Robolectric.buildActivity(CallCenterRequest.class).setup().get();
        if (complete) {
            // Area position 7 is district 807, as the sent Zipcode confirms; the issue and item
            // positions pick the category and item the form's comment names.
            select(form, R.id.area, 7);
            select(form, R.id.issue, 3);
            select(form, R.id.issue_item, 2);
            type(form, R.id.econtext, "路燈不亮");
            form.findViewById(R.id.boy).performClick();
        }
        return form;
    }

    private static CallCenterRequest report(boolean complete) {
        CallCenterRequest form = form(complete);
        send(form, false);
        return form;
    }

    @Test
    public void incompleteReportIsRefusedNamingWhatIsMissing() {
        CallCenterRequest form = report(false);
        // The refusal toast puts a heading first and then each missing field on its own line in
        // this order, ending with the no-phone notice.
        assertEquals(form.getString(R.string.forget) + "\n" + form.getString(R.string.question_faddress) + "\n" + form.getString(R.string.question_fcontext) + "\n"
                + form.getString(R.string.question_fname) + "\n" + form.getString(R.string.question_fsex) + "\n"
                + form.getString(R.string.question_nophone), ShadowToast.getTextOfLatestToast());
        // A refused report never reaches the server.
        assertTrue(server.question.cases.isEmpty());
    }

    @Test
    public void completeReportGetsNumberIsStoredAndRegisteredForPush() throws Exception {
        // The stored registration id is what the report sends for push, keyed by the new case
        // number.
        RuntimeEnvironment.getApplication().getSharedPreferences("regID_Pref", Context.MODE_PRIVATE).edit()
                .putString("regId", "device-42").commit();
        CallCenterRequest form = report(true);
        waitFor(() -> server.question.pushIds.size() == 1);
        // The only push key is the case number the server assigned.
        String number = server.question.pushIds.keySet().iterator().next();
        assertEquals("device-42", server.question.pushIds.get(number));
        Map<String, String> sent = server.question.cases.get(number);
        // The sent fields include the district's zip code, the item code, the geocoded address and
        // the profile's name and phone.
        assertEquals("807", sent.get("Zipcode"));
        assertEquals("00055", sent.get("InformNo"));
        assertEquals("九如一路100號", sent.get("Address"));
        assertEquals("王小明", sent.get("CustName"));
        assertEquals("071234567", sent.get("ReplyTel"));
        // The confirmation dialog gets its message only after the server replies, so the test
        // waits for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        assertEquals(form.getString(R.string.work_no) + number, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The case is also stored locally in work_data, with column 1 holding the number and
        // column 3 the district name.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(form.getDatabasePath("info.db").getPath(), null, 0);
        Cursor row = db.rawQuery("select * from work_data", null);
        assertTrue(row.moveToFirst());
        assertEquals(number, row.getString(1));
        assertEquals("三民區", row.getString(3));
        db.close();
    }

    @Test
    public void phoneReplyRefusedForAMissingMobileIsSentAsPhoneReplyOnceTheMobileIsTyped() throws Exception {
        CallCenterRequest form = form(true);
        send(form, true);
        // With phone reply ticked and no mobile number the send is refused; once a mobile is
        // typed, the same send goes through.
        assertEquals(form.getString(R.string.question_nophone), ShadowToast.getTextOfLatestToast());
        type(form, R.id.ephone, "0912345678");
        send(form, true);
        waitFor(() -> server.question.cases.size() == 1);
        // The resent case carries the ReplyType value this form sends when a phone reply is asked
        // for.
        assertEquals("011100", server.question.cases.values().iterator().next().get("ReplyType"));
    }

    @Test
    public void reportSentOfflineSaysItFailedAndKeepsTheForm() throws Exception {
        String online = System.getProperty("server");
        // Points the app at a port where nothing listens; the previous value is put back in
        // finally so later tests reach the local server.
        System.setProperty("server", "http://127.0.0.1:1"); // nothing answers there, as when the phone is offline
        try {
            CallCenterRequest form = report(true);
            waitFor(() -> form.getString(R.string.question_error1).equals(ShadowToast.getTextOfLatestToast()));
            // After the failure the typed content is still in the form.
            assertEquals("路燈不亮", ((EditText) form.findViewById(R.id.econtext)).getText().toString());
        } finally {
            System.setProperty("server", online);
        }
    }

    private static void search(CallCenterQuery query, String key) {
        EditText keyword = query.findViewById(R.id.keyword);
        keyword.setText(key);
        shadowOf(query).setCurrentFocus(keyword);
        query.findViewById(R.id.search).performClick();
    }

    private static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }

    @Test
    public void searchedNumberShowsServerRecordAndItsDetail() throws Exception {
        // Files a real case first so that there is a number to look up.
        report(true);
        waitFor(() -> server.question.pushIds.size() == 1);
        String number = server.question.pushIds.keySet().iterator().next();
        CallCenterQuery query = Robolectric.buildActivity(CallCenterQuery.class).setup().get();
        ListView list = query.findViewById(R.id.questionlist);
        // When it opens, the query list already shows the locally stored case.
        assertEquals(number, row(list, 0).get("fileno"));
        // Searching in lower case still finds the case, and the server's answer then fills in the
        // handling unit.
        search(query, number.toLowerCase());
        // Row 0 is replaced once the server answers, so the test waits for the unit name to
        // appear.
        waitFor(() -> "三民區公所".equals(row(list, 0).get("replyunitname")));
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(query).getNextStartedActivity();
        CallCenterQueryDetail screen = Robolectric.buildActivity(CallCenterQueryDetail.class, detail).setup().get();
        assertEquals(number, ((TextView) screen.findViewById(R.id.fileno)).getText().toString());
        assertEquals("九如一路100號", ((TextView) screen.findViewById(R.id.address)).getText().toString());
        assertEquals("處理中", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("路燈不亮", ((TextView) screen.findViewById(R.id.remark)).getText().toString());
    }

    @Test
    public void unknownNumberShowsNoData() throws Exception {
        CallCenterQuery query = Robolectric.buildActivity(CallCenterQuery.class).setup().get();
        // A number the server never issued ends in the no-data toast.
        search(query, "INS114999999");
        waitFor(() -> query.getString(R.string.question_nodata).equals(ShadowToast.getTextOfLatestToast()));
    }
}
