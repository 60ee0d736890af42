/*
 * Tests the city news screen, which loads its items from the local server's RSS route, covering
 * category filtering, opening an item and leaving while the feed still loads. Each setup starts
 * the server and a news activity, then waits until the list holds at least one item. The shared
 * fields server, news and list are therefore fresh for each test.
 */
package tw.com.ralvobex.news;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CityNewsTest {
    CityServer server;
    CityNews news;
    ListView list;

    @Before
    public void open() throws Exception {
        server = CityServer.start();
        news = Robolectric.buildActivity(CityNews.class).setup().get();
        list = news.findViewById(R.id.newslistshow);
        // The feed is fetched off the main thread, so the list is empty right after setup and has
        // to be polled.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /**
     * Collects the title entry of every adapter item, each item being a map, in list order.
     */
    List<String> titles() {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            t.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")));
        return t;
    }

    @Test
    public void listsAllItemsAndFiltersByCategory() {
        assertEquals(8, titles().size());
        Spinner spinner = news.findViewById(R.id.newsspinner);
        assertEquals("交通建設", spinner.getItemAtPosition(2).toString());
        // Position 2 is the transport category; after idling only its two items remain, and
        // selecting position 0 brings back all eight.
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("輕軌二階路段今起試營運", "市區道路夜間刨鋪施工公告"), titles());
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(8, titles().size());
    }

    @Test
    public void rowOpensItsDetail() {
        // The click needs no view; the detail screen is built from the intent the list started.
        list.performItemClick(null, 2, 0);
        CityNewsDetail detail = Robolectric.buildActivity(CityNewsDetail.class, shadowOf(news).getNextStartedActivity()).setup().get();
        assertEquals("港灣燈會週末登場", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("2025/01/07 10:00", ((TextView) detail.findViewById(R.id.pubdate)).getText().toString());
        assertEquals("燈會", ((TextView) detail.findViewById(R.id.keywords)).getText().toString());
        assertEquals("港灣本週末登場，市府加開接駁公車，請多利用大眾運輸。", ((TextView) detail.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void leavingWhileTheFeedLoadsLeavesNoDialogBehind() throws Exception {
        CountDownLatch feed = new CountDownLatch(1);
        // Makes the RSS route block on the latch, so the feed is still loading when the screen
        // goes away.
        server.route("/Common/Rss.ashx", r -> { feed.await(); return server.news.rss(r); });
        try {
            ActivityController<CityNews> loading = Robolectric.buildActivity(CityNews.class).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            loading.pause().stop().destroy(); // e.g. the phone is turned
            // Moves the main looper clock on 15 seconds so any delayed work, such as a timeout
            // alert, gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertFalse(progress.isShowing());
            // The progress dialog is still the latest dialog, so nothing new was shown after the
            // activity was destroyed.
            assertEquals(progress, ShadowDialog.getLatestDialog()); // no timeout alert over the next screen
        } finally {
            // Releases the blocked request whatever the outcome, so the server thread does not
            // stay waiting.
            feed.countDown();
        }
    }
}
