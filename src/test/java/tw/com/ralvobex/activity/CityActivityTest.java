/*
 * These Robolectric tests cover the city events screen. Before each test they start the local
 * CityServer and delete the cached list file, so every test begins as a first open. Each test then
 * builds CityActivity, waits for the list to fill, and compares the date cells and shown titles as
 * days, week arrows and rows are clicked. The helpers shown and cell read the shared field screen,
 * so open or openedAndLeft must run first. Later tests re-route the events path or repoint the
 * server system property to check declared charsets, the cache, and feeds that fail.
 */
package tw.com.ralvobex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {
    /**
     * Index 0 to 6 is the column, Sunday first, mapped to the view id of that day's date cell.
     * cell indexes this array, so a day outside 0 to 6 throws.
     */
    static final int[] DAYS = {R.id.sun, R.id.mon, R.id.tue, R.id.wen, R.id.thu, R.id.fri, R.id.sat};
    // the Sunday that starts this week, as the server's events count from it
    final LocalDate sunday = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() % 7);
    /**
     * A fresh server is started for each test. Tests that re-route the events path use this
     * instance.
     */
    CityServer server;
    /**
     * This is the activity under test. shown and cell read from it, so it must be set before they
     * are called.
     */
    CityActivity screen;

    @Before
    public void start() throws Exception {
        server = CityServer.start();
        // Without this delete, a list stored by an earlier test would be shown instead of the
        // server's. A missing file just makes delete return false.
        new File(Environment.getExternalStorageDirectory(), "K1999/activity/activity_json.txt").delete();
    }

    CityActivity open() throws Exception {
        // setup runs the activity through its start-up lifecycle until it is resumed and visible.
        screen = Robolectric.buildActivity(CityActivity.class).setup().get();
        return screen;
    }

    List<String> shown() {
        ListView list = screen.findViewById(R.id.list);
        List<String> t = new ArrayList<String>();
        // The null check lets shown return an empty list before an adapter is set. Each item is
        // read as a map, and its title value is converted with toString.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            t.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("title").toString());
        return t;
    }

    String cell(int day) {
        return ((TextView) screen.findViewById(DAYS[day])).getText().toString();
    }

    @Test
    public void showsTheWeekAndFiltersByDay() throws Exception {
        open();
        // The feed loads in the background, so the test waits for at least one row before reading
        // the week.
        waitFor(() -> !shown().isEmpty());
        for (int d = 0; d < 7; d++)
            assertEquals(DateTimeFormatter.ofPattern("M/d").format(sunday.plusDays(d)), cell(d));
        // Picking a day narrows the list to the events that run on that day.
        screen.findViewById(R.id.mon).performClick();
        // 舊城歷史導覽 runs "即日起" (from now, no date) to Tuesday
        assertEquals(Arrays.asList("舊城歷史導覽", "城市攝影展", "冬季農產市集", "市民健走週", "親子繪本共讀"), shown());
        screen.findViewById(R.id.fri).performClick();
        assertEquals(Arrays.asList("城市攝影展", "市民健走週", "港邊音樂會"), shown());
    }

    @Test
    public void eventsWhoseCharsetIsDeclaredReadTheSame() throws Exception {
        // The reply keeps the server's body and content type but adds a charset parameter. The
        // same Monday titles must still appear.
        server.route("/xml/active.aspx", r -> {
            CityServer.Reply events = server.news.events(r);
            return new CityServer.Reply(200, events.type + "; charset=utf-8", events.body);
        });
        open();
        waitFor(() -> !shown().isEmpty());
        screen.findViewById(R.id.mon).performClick();
        assertEquals(Arrays.asList("舊城歷史導覽", "城市攝影展", "冬季農產市集", "市民健走週", "親子繪本共讀"), shown());
    }

    @Test
    public void arrowsPageByWeek() throws Exception {
        open();
        waitFor(() -> !shown().isEmpty());
        // One right arrow moves the week forward by seven days, so column 0 becomes sunday plus 7
        // and the list holds that week's events.
        screen.findViewById(R.id.arrow_right).performClick();
        assertEquals(DateTimeFormatter.ofPattern("M/d").format(sunday.plusDays(7)), cell(0));
        assertEquals(Arrays.asList("城市攝影展", "長者健康講座"), shown());
        screen.findViewById(R.id.arrow_left).performClick();
        // The first left arrow returns to the current week and the second goes one week earlier.
        screen.findViewById(R.id.arrow_left).performClick();
        assertEquals(DateTimeFormatter.ofPattern("M/d").format(sunday.minusDays(7)), cell(0));
        assertEquals(Arrays.asList("舊城歷史導覽", "城市攝影展"), shown());
    }

    @Test
    public void rowOpensItsDetail() throws Exception {
        open();
        waitFor(() -> !shown().isEmpty());
        screen.findViewById(R.id.fri).performClick();
        ListView list = screen.findViewById(R.id.list);
        // Position 1 of the Friday list is the second title asserted above, the walking week. No
        // row view is passed.
        list.performItemClick(null, 1, 0);
        // The detail screen is built from the intent the list started, as the system would.
        CityActivityDetailView detail = Robolectric.buildActivity(CityActivityDetailView.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        assertEquals("市民健走週", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The period runs from sunday to sunday plus 6 in yyyy/MM/dd format, so this event covers
        // the whole current week.
        assertEquals("活動期間：" + f.format(sunday) + " ~ " + f.format(sunday.plusDays(6)),
                ((TextView) detail.findViewById(R.id.activePeriod)).getText().toString());
        assertEquals("活動地點：中央公園", ((TextView) detail.findViewById(R.id.place)).getText().toString());
        assertEquals("聯絡方式：運動發展局 07-1234567", ((TextView) detail.findViewById(R.id.contact)).getText().toString());
        assertEquals("全週每日早上六點於中央公園集合，免費參加。", ((TextView) detail.findViewById(R.id.description)).getText().toString());
    }

    /** Opens the screen, waits for today's events, leaves it (which stores the list) and gives what it showed. */
    private List<String> openedAndLeft() throws Exception {
        ActivityController<CityActivity> first = Robolectric.buildActivity(CityActivity.class).setup();
        screen = first.get();
        waitFor(() -> !shown().isEmpty());
        List<String> today = shown();
        // Taking the first screen through pause, stop and destroy is what stores its list in the
        // cache file.
        first.pause().stop().destroy();
        return today;
    }

    @Test
    public void secondOpenShowsTheCachedList() throws Exception {
        List<String> today = openedAndLeft();
        CountDownLatch feed = new CountDownLatch(1);
        // Each events request blocks on the latch. While the second screen opens, the server
        // answers nothing, so any list shown must come from the cache.
        server.route("/xml/active.aspx", r -> { feed.await(); return server.news.events(r); });
        try {
            open();
            assertEquals(today, shown());
            // Passes if no progress dialog was the latest dialog, or if it is no longer showing. A
            // cached open must not sit behind a loading dialog.
            assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The latch is released in finally so the held request thread ends even when an
            // assertion fails.
            feed.countDown();
        }
    }

    @Test
    public void aFeedThatCannotBeReachedOrReadEndsTheWait() throws Exception {
        // The original feed address is kept so finally can restore it for later tests.
        String address = System.getProperty("server");
        File cache = new File(Environment.getExternalStorageDirectory(), "K1999/activity/activity_json.txt");
        try {
            for (String feed : new String[] {address + "/gone", "http://127.0.0.1:1"}) { // an error page; nothing answers
                System.setProperty("server", feed);
                open();
                // The latest dialog is taken to be the loading dialog. A failed load must still
                // close it, or this wait never ends.
                Dialog progress = ShadowDialog.getLatestDialog();
                waitFor(() -> !progress.isShowing());
                // With no cache and no feed, both the full list and a day filter stay empty.
                assertEquals(Arrays.asList(), shown());
                screen.findViewById(R.id.fri).performClick();
                assertEquals(Arrays.asList(), shown());
                // mkdirs makes sure the directory exists. On the second pass the screen then opens
                // with a cache file that is present but empty.
                cache.getParentFile().mkdirs();
                cache.createNewFile(); // the next open finds a cache that holds nothing
            }
        } finally {
            System.setProperty("server", address);
        }
    }

    @Test
    public void aFeedThatCannotBeReadKeepsTheCachedList() throws Exception {
        // The cache now holds the list from a successful load.
        List<String> today = openedAndLeft();
        String address = System.getProperty("server");
        try {
            System.setProperty("server", address + "/gone"); // the feed's address answers an error page
            ActivityController<CityActivity> second = Robolectric.buildActivity(CityActivity.class).setup();
            screen = second.get();
            // The test waits until the screen's HTTP task has ended, so the failed read is known
            // to be over before the day click.
            waitFor(() -> screen._httpHelper.getStatus() == AsyncTask.Status.FINISHED);
            screen.findViewById(R.id.fri).performClick();
            // The Friday filter still gives the same three titles as a live load, so the days are
            // served from the cached list.
            assertEquals(Arrays.asList("城市攝影展", "市民健走週", "港邊音樂會"), shown());
            second.pause().stop().destroy();
            open();
            // Leaving the second screen and opening again still shows the first list, so the
            // failed read did not replace the cache.
            assertEquals(today, shown());
        } finally {
            System.setProperty("server", address);
        }
    }
}
