/*
 * Tests the parking entry screen against the local server, covering the lot map's pins, each lot's
 * detail rows and the tow-away page. Each test starts the server and a fresh entry activity. The
 * helpers wait for pins to appear and open a lot by clicking its pin twice. They then flatten the
 * detail screen's rows into one string so a whole detail can be compared at once.
 */
package tw.com.ralvobex.parking;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import tw.com.ralvobex.TestSupport;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingEntryTest {
    ParkingEntry entry;

    @Before
    public void open() throws Exception {
        CityServer.start();
        entry = Robolectric.buildActivity(ParkingEntry.class).setup().get();
    }

    View pin(String title) throws Exception {
        ArrayList<View> found = new ArrayList<View>();
        // Pins appear only after the lots are fetched, so the search repeats, clearing earlier
        // results, until some view holds the title; the first match is returned.
        TestSupport.waitFor(() -> {
            found.clear();
            entry.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    // opens a lot's detail through its pin's info window and returns the rows' texts
    String detailOf(String title) throws Exception {
        // The park_info button shows the lot map, which must happen before any pin can be found.
        entry.findViewById(R.id.park_info).performClick();
        View pin = pin(title);
        pin.performClick();
        pin.performClick();
        Intent started = shadowOf(entry).getNextStartedActivity();
        ParkingLotDetail detail = Robolectric.buildActivity(ParkingLotDetail.class, started).setup().get();
        assertEquals(title, ((TextView) detail.findViewById(R.id.title)).getText().toString());
        LinearLayout rows = (LinearLayout) detail.findViewById(R.id.detailContent);
        StringBuilder texts = new StringBuilder();
        // Only RelativeLayout children count as rows; each must have an icon at child 0 and its
        // text at child 1, and every text ends with a bar.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout row = (RelativeLayout) rows.getChildAt(i);
                assertTrue(((ImageView) row.getChildAt(0)).getDrawable() != null);
                texts.append(((TextView) row.getChildAt(1)).getText()).append('|');
            }
        }
        return texts.toString();
    }

    @Test
    public void parkingMapPinsTheServersLots() throws Exception {
        entry.findViewById(R.id.park_info).performClick();
        for (String title : new String[] {"文化中心地下停車場", "中央公園地下停車場", "三多路平面停車場", "鳳山車站立體停車場"}) {
            pin(title);
        }
    }

    @Test
    public void lotDetailShowsAddressChargeAndFreeSpaces() throws Exception {
        // Rows in order are type, address, charges and then the counts; this lot, counted live,
        // has one more count row than the lot in the next test.
        assertEquals("地下停車場|高雄市苓雅區五福一路67號|小型車每小時30元\n大型車每小時60元|420|0|300|50|128|", detailOf("文化中心地下停車場"));
    }

    @Test
    public void lotNotCountedLiveShowsNoFreeSpaceRow() throws Exception {
        assertEquals("平面停車場|高雄市苓雅區三多三路150號|小型車每小時20元|85|6|0|0|", detailOf("三多路平面停車場"));
    }

    @Test
    public void towAwayButtonLoadsTheTowAwayPage() {
        // The tow-away button starts a page whose WebView loads a fixed address.
        entry.findViewById(R.id.park_towed).performClick();
        Intent started = shadowOf(entry).getNextStartedActivity();
        ParkingTowAway page = Robolectric.buildActivity(ParkingTowAway.class, started).setup().get();
        WebView web = (WebView) page.findViewById(R.id.parking_rule);
        assertEquals("http://towaway.example:8082/vts/Pindex.aspx", shadowOf(web).getLastLoadedUrl());
    }
}
