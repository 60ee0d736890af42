/*
 * Robolectric tests open the FAQ screen against a `CityServer` and page through its list, where a
 * footer row loads the next page and disappears when there is no more. Each test starts with the
 * first page of 20 titles loaded. Category choices, searches, failed requests and a server that
 * answers slowly or not at all are checked through the list contents, the category spinner and
 * whether progress dialogs close. One test also opens an entry in the `FAQdetail` screen.
 */
package tw.com.ralvobex.faq;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {
    FAQActivity faq;
    ListView list;

    @Before
    public void open() throws Exception {
        // Starting the server before building the screen means the first requests find it.
        CityServer.start();
        faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        list = faq.findViewById(R.id.faqContent);
        // Each test begins only after the first page of 20 entries has arrived.
        waitFor(() -> titles().size() == 20);
    }

    /**
     * Collects item texts up to the footer. Adapter positions past the items belong to footer
     * rows, which is where the "more" row sits.
     */
    List<String> titles() {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            t.add((String) list.getAdapter().getItem(i));
        return t;
    }

    void more() {
        // The first position after the items is the footer, so this click asks for the next page.
        list.performItemClick(null, titles().size(), 0);
    }

    void search(String text) {
        EditText field = faq.findViewById(R.id.queryField);
        field.setText(text);
        // Only a key-down Enter is sent, which is enough for the field to start the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void categoriesAndFirstPageLoad() {
        Spinner spinner = faq.findViewById(R.id.categorySpinner);
        // Five entries, with "全部" at position 0 ahead of the categories.
        assertEquals(5, spinner.getCount());
        assertEquals("全部", spinner.getItemAtPosition(0));
        assertEquals("環保", spinner.getItemAtPosition(2));
        assertEquals("如何申請身心障礙停車位識別證？", titles().get(0));
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void categoryFiltersAndHidesMore() throws Exception {
        ((Spinner) faq.findViewById(R.id.categorySpinner)).setSelection(2, false); // reported once, as on a device
        waitFor(() -> titles().size() == 6);
        assertEquals("如何申請大型廢棄物清運？", titles().get(0));
        // A filtered list of 6 is expected without the "more" footer.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void moreLoadsSecondPage() throws Exception {
        more();
        // 30 titles means a second page of 10 arrived, after which no footer remains.
        waitFor(() -> titles().size() == 30);
        assertEquals("住宅用火災警報器如何安裝？", titles().get(29));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void searchFindsChinesePhraseWithSpace() throws Exception {
        search("1999 專線");
        waitFor(() -> titles().size() == 1);
        assertEquals("撥打 1999 專線要付費嗎？", titles().get(0));
    }

    @Test
    public void moreAfterSearchKeepsTheSearch() throws Exception {
        search("申請");
        // Waits for the footer too, so the click below finds the "more" row in place.
        waitFor(() -> titles().size() == 20 && list.getFooterViewsCount() == 1);
        more();
        // 23 in all: the second search page has 3, and each must still match the query.
        waitFor(() -> titles().size() == 23);
        for (String title : titles()) assertTrue(title, title.contains("申請"));
    }

    @Test
    public void offlineOnlyTheMessageShowsAndEnterSearchesNothing() {
        Config.context = RuntimeEnvironment.getApplication(); // the network state is read through the running application
        shadowOf((ConnectivityManager) Config.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals(faq.getString(R.string.network_connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No assertion follows; the test fails only if the offline search or the work it posts
        // throws.
        search("申請");
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen again with the requests going to the given address, as the network then answers. */
    static Dialog openThrough(String address) throws Exception {
        // The finally block restores the address even when the wait times out, so later tests
        // still reach the server.
        String server = System.getProperty("server");
        System.setProperty("server", address);
        try {
            Robolectric.buildActivity(FAQActivity.class).setup();
            Dialog waiting = ShadowDialog.getLatestDialog();
            // Returns once the progress dialog of the new screen is no longer showing; it times
            // out if a failed request leaves it up.
            waitFor(() -> !waiting.isShowing());
            return waiting;
        } finally {
            System.setProperty("server", server);
        }
    }

    @Test
    public void aFailedCategoryRequestClosesTheProgressDialog() throws Exception {
        // Port 1 on the loopback normally refuses connections, so the request fails at once.
        openThrough("http://127.0.0.1:1"); // nothing answers there: a network error
        openThrough(System.getProperty("server") + "/moved"); // a page that is not the category list
    }

    @Test
    public void categoriesTheServerCannotGiveStillListEveryCategory() throws Exception {
        CityServer server = CityServer.start();
        // Only the request whose `Type` parameter is empty, the category list, gets a reply with
        // no list; the FAQ pages are still served as usual.
        server.route("/JsonAPI.aspx", r -> "".equals(r.param("Type"))
                ? CityServer.Reply.utf8("application/json", "{\"RS\":0,\"Data\":\"no data\"}") : server.faq.answer(r));
        faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        list = faq.findViewById(R.id.faqContent);
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> titles().size() == 20 && !waiting.isShowing());
        // Only the first entry remains when the category list cannot be read.
        assertEquals(1, ((Spinner) faq.findViewById(R.id.categorySpinner)).getCount());
    }

    static boolean failed(String tag) {
        // True once any log line under the tag reads exactly "FAILED".
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals("FAILED"));
    }

    @Test
    public void leavingWhileAReplyIsPendingTakesTheProgressDialogAlong() throws Exception {
        // Position 6 of the first page is expected to be the bulky-waste entry shown in
        // `entryOpensItsDetail`.
        list.performItemClick(null, 6, 0);
        Intent entry = shadowOf(faq).getNextStartedActivity();
        String server = System.getProperty("server");
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()); // takes requests, never answers
        System.setProperty("server", "http://127.0.0.1:" + silent.getLocalPort());
        try {
            ActivityController<FAQdetail> detail = Robolectric.buildActivity(FAQdetail.class, entry).setup();
            Dialog reading = ShadowDialog.getLatestDialog();
            ActivityController<FAQActivity> again = Robolectric.buildActivity(FAQActivity.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            // Both screens' requests hang on the silent socket, so both dialogs stay up until the
            // screens are destroyed.
            assertTrue(reading.isShowing() && loading.isShowing());
            detail.pause().stop().destroy();
            again.pause().stop().destroy();
            assertFalse(reading.isShowing());
            assertFalse(loading.isShowing());
        } finally {
            silent.close(); // the pending requests now fail, on the screens already gone
            try {
                // Restoring the address only after both failures are logged keeps these late
                // requests from reaching the real server in a later test.
                waitFor(() -> failed("RESPONSE") && failed(Config.FAQ_TAG));
            } finally {
                System.setProperty("server", server);
            }
        }
    }

    @Test
    public void entryOpensItsDetail() throws Exception {
        list.performItemClick(null, 6, 0);
        FAQdetail detail = Robolectric.buildActivity(FAQdetail.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        TextView content = detail.findViewById(R.id.content);
        waitFor(() -> content.getText().length() > 0);
        // The detail screen fills its four fields from the server's entry.
        assertEquals("請先電話預約，清潔隊將依約定時間到府收運。", content.getText().toString());
        assertEquals("如何申請大型廢棄物清運？", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("2024.02.03", ((TextView) detail.findViewById(R.id.date)).getText().toString());
        assertEquals("環保局", ((TextView) detail.findViewById(R.id.pubUnit)).getText().toString());
    }
}
