/*
 * Drives the city service map screen under Robolectric to check that its pins, category picker and
 * detail rows lead to the expected screens and intents. Each test builds its own map activity. The
 * helpers find views by their visible text and open a unit's detail by clicking its pin twice and
 * building the activity the map started. Further helpers tap a detail row and press the dialog
 * button that proceeds, so detailOf, clickRow and confirm are used in that order.
 */
package tw.com.ralvobex.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import tw.com.ralvobex.TestSupport;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.bus.BusTest;
import tw.com.ralvobex.server.CityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CityServiceMapTest {
    /**
     * Titles of the service points the map must pin; find asserts each one matches exactly one
     * view in the map's window.
     */
    static final String[] UNITS = {"苓雅區公所", "前鎮區公所", "苓雅戶政事務所", "前鎮戶政事務所", "苓雅分局", "前鎮分局",
            "苓雅區衛生所", "前鎮區衛生所", "總圖書館", "苓雅分館"};

    static View find(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Fails unless exactly one view contains the text, so a missing or duplicated label stops
        // the test here; the text also serves as the failure message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    // opens a service point's detail through its pin's info window
    static ServiceMapDetail detailOf(String unit) {
        CityServiceMap map = Robolectric.buildActivity(CityServiceMap.class).setup().get();
        View pin = find(map, unit);
        // The first click on the pin shows its info window and the second starts the detail
        // activity, whose intent is read below.
        pin.performClick();
        pin.performClick();
        // The detail screen is built from the intent the map started, so it gets whatever extras
        // the map put there.
        return Robolectric.buildActivity(ServiceMapDetail.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    static void clickRow(ServiceMapDetail detail, String text) {
        ListView list = (ListView) detail.findViewById(R.id.list);
        // The matched text view sits inside the row, so its parent is the row; getPositionForView
        // maps that row back to its adapter position for the item click.
        View row = (View) find(detail, text).getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Runs the work the click posted to the main thread, so any dialog or activity it causes
        // exists before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    static Intent confirm(ServiceMapDetail detail) {
        // In these tests the negative button of the latest dialog is the one that goes ahead, for
        // example to place the call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void mapPinsEveryServicePointWithItsAddress() {
        CityServiceMap map = Robolectric.buildActivity(CityServiceMap.class).setup().get();
        for (String unit : UNITS) find(map, unit);
        find(map, "總圖書館").performClick();
        // The info window label joins title and address with a newline, so finding it proves the
        // first click revealed the address.
        find(map, "總圖書館\n高雄市前鎮區新光路61號");
    }

    @Test
    @Config(shadows = BusTest.CityOnlyAddress.class)
    public void mapOpensWhereTheAddressLineEndsAtTheCity() {
        // With the shadowed geocoder giving only the city as the address line, the map must still
        // open and pin every unit.
        BusTest.locate(22.6314, 120.3020);
        CityServiceMap map = Robolectric.buildActivity(CityServiceMap.class).setup().get();
        for (String unit : UNITS) find(map, unit);
    }

    @Test
    public void categoryListsItsUnitsAndAChoiceOpensItsDetail() {
        CityServiceMap map = Robolectric.buildActivity(CityServiceMap.class).setup().get();
        map.findViewById(R.id.button4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // The category behind button4 holds exactly two units, in this order.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("苓雅區衛生所", items.getAdapter().getItem(0));
        assertEquals("前鎮區衛生所", items.getAdapter().getItem(1));
        // Picking the second unit shows its info window; after idling, clicking that label opens
        // the unit's detail.
        shadowOf(items).performItemClick(1);
        ShadowLooper.idleMainLooper();
        find(map, "前鎮區衛生所\n高雄市前鎮區康定路82號").performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        // The detail intent carries the unit's record as a JSON string under the JsonObject extra.
        assertTrue(detail.getStringExtra("JsonObject").contains("\"unit\":\"前鎮區衛生所\""));
    }

    @Test
    public void detailDialsItsPhone() {
        ServiceMapDetail detail = detailOf("苓雅區公所");
        clickRow(detail, "07-3316111");
        // Confirming the phone row's dialog yields a CALL intent whose tel: URI is built from the
        // shown number.
        Intent call = confirm(detail);
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:07-3316111", call.getDataString());
    }

    @Test
    public void detailOpensItsWebPage() {
        ServiceMapDetail detail = detailOf("苓雅區公所");
        clickRow(detail, "http://lingya.district.example/");
        Web web = Robolectric.buildActivity(Web.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("http://lingya.district.example/", shadowOf((WebView) web.findViewById(R.id.WebView01)).getLastLoadedUrl());
    }

    @Test
    public void detailBusRowListsThatRoutesArrivals() throws Exception {
        // The local server must answer the bus arrival request made by the bus screen.
        CityServer.start();
        ServiceMapDetail detail = detailOf("苓雅分局");
        clickRow(detail, "168");
        ServiceMapDetailBus bus = Robolectric.buildActivity(ServiceMapDetailBus.class, confirm(detail)).setup().get();
        ListView list = (ListView) bus.findViewById(R.id.list_action);
        // The bus screen fills its list in the background, so the test waits for an adapter before
        // counting rows.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("高雄車站", BusTest.text(BusTest.row(list, 0), R.id.name_of_bus));
    }
}
