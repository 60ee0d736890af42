/*
 * These Robolectric tests cover the bus screens against the local CityServer, with its bus clock
 * fixed at 08:03. The stop map pins stops near a simulated GPS fix, the route list is filtered by
 * a keypad, and the stop and route detail screens list arrival estimates and open each other. The
 * static helpers locate, CityOnlyAddress, pins, row and text are also used by other test classes.
 * row measures and lays out a list at a fixed size before reading a child, because a ListView has
 * no row views until it is laid out.
 */
package tw.com.ralvobex.bus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class BusTest {
    private CityServer server;

    @Before
    public void start() throws Exception {
        // the app loads Config on the main thread from its first screen on; HttpHelper would load it off it
        assertEquals(true, Config.TRACE);
        server = CityServer.start();
        // Fixing the server's clock makes the minute estimates asserted below independent of the
        // time the tests run.
        server.bus.time = LocalTime.of(8, 3);
    }

    /** The phone at a point; also used by the metro tests. */
    public static void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated, and the fix carries the current
        // time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The phone's position resolves to an address line that ends at the city's name; also used by the metro and service map tests. */
    @Implements(Geocoder.class)
    public static class CityOnlyAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.TRADITIONAL_CHINESE);
            address.setAddressLine(0, "台灣高雄市");
            // The same single address is returned whatever the coordinates or maxResults.
            return Collections.singletonList(address);
        }
    }

    /** The marker views of the map stand-in (each tagged with its Marker), in order. */
    public static List<TextView> pins(View view) {
        List<TextView> pins = new ArrayList<TextView>();
        // The search is depth first: a view tagged with a Marker is added before its children. The
        // cast assumes every tagged view is a TextView.
        if (view.getTag() instanceof Marker) pins.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) pins.addAll(pins(((ViewGroup) view).getChildAt(i)));
        return pins;
    }

    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (TextView pin : pins(screen.getWindow().getDecorView())) titles.add(pin.getText().toString());
        return titles;
    }

    /** Row i of a list as the user sees it. */
    public static View row(ListView list, int i) {
        // Idling first lets posted adapter updates land. The list is then measured and laid out at
        // exactly 480 by 2000 px.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list is at the top. A row beyond 2000 px gives null.
        return list.getChildAt(i);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> routes(ListView list) {
        List<String> names = new ArrayList<String>();
        // row is called for each position, so every route row must fit within the 2000 px layout.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) names.add(text(row(list, i), R.id.bus_route));
        return names;
    }

    static Intent tapRow(Activity screen, ListView list, int i) {
        // The row view is passed with its position as both position and id. The intent the click
        // started is then returned.
        list.performItemClick(row(list, i), i, i);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void locationPinsStopsInRangeNearestFirstAndAStopOpensItsArrivals() {
        locate(22.63140, 120.30200);
        BusMap map = Robolectric.buildActivity(BusMap.class).setup().get();
        // From this fix the default range pins two stops, nearest first.
        assertEquals(Arrays.asList("美麗島站", "大港埔"), titles(map));

        // The 500 meter button widens the range, and two farther stops are appended in order of
        // distance.
        map.findViewById(R.id.btnMeter500).performClick();
        assertEquals(Arrays.asList("美麗島站", "大港埔", "中正中華路口", "七賢中華路口"), titles(map));

        TextView pin = pins(map.getWindow().getDecorView()).get(2);
        pin.performClick();
        // The first tap shows the stop's name and its distance in meters. The second tap on the
        // same pin opens its arrivals screen.
        assertEquals("中正中華路口\n154公尺", pin.getText().toString());
        pin.performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(BusMapDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("中正中華路口", open.getStringExtra("StopName"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = CityOnlyAddress.class)
    public void mapOpensWhereTheAddressLineEndsAtTheCity() {
        locate(22.63140, 120.30200);
        BusMap map = Robolectric.buildActivity(BusMap.class).setup().get();
        assertEquals(Arrays.asList("美麗島站", "大港埔"), titles(map));
    }

    @Test
    public void keypadFiltersRoutesAndAfterAllTheNextDigitFiltersEveryRoute() throws Exception {
        BusStatus screen = Robolectric.buildActivity(BusStatus.class).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        // Once the progress wheel is gone, the route list has loaded.
        waitFor(() -> screen.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);

        screen.findViewById(R.id.key_red).performClick();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("紅1", "紅21"), routes(list));
        screen.findViewById(R.id.key_2).performClick();
        // After the red key, the digit 2 narrows the two red routes down to one.
        assertEquals(Arrays.asList("紅21"), routes(list));

        screen.findViewById(R.id.key_all).performClick();
        // The all key lists all eight routes.
        assertEquals(8, routes(list).size());
        screen.findViewById(R.id.key_6).performClick();
        assertEquals("6", ((TextView) screen.findViewById(R.id.hud)).getText().toString());
        // The next digit then filters every route afresh, so 6 shows 168 and 60, and the hud
        // echoes "6".
        assertEquals(Arrays.asList("168", "60"), routes(list));

        Intent open = tapRow(screen, list, 0);
        assertEquals(BusStatusDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("168", open.getStringExtra("BusName"));
        // Tapping row 0 passes the route name and its direction text to the route detail screen.
        assertEquals("高雄車站-三多商圈", open.getStringExtra("BusDirection"));
    }

    @Test
    public void stopListsItsRoutesEstimates() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusMapDetail.class).putExtra("StopName", "美麗島站");
        BusMapDetail screen = Robolectric.buildActivity(BusMapDetail.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);

        View first = row(list, 0);
        assertEquals("紅1", text(first, R.id.route_number));
        assertEquals(screen.getString(R.string.bus_go), text(first, R.id.route_direction));
        // Row 0 is the outbound estimate, with its coming background shown.
        assertEquals(View.VISIBLE, first.findViewById(R.id.bus_map_coming_bg).getVisibility());
        View back = row(list, 1);
        assertEquals(screen.getString(R.string.bus_back), text(back, R.id.route_direction));
        assertEquals("1", text(back, R.id.number_of_minute));
        // Row 1 is the return direction of the same route, due in 1 minute, with the background
        // hidden.
        assertEquals(View.INVISIBLE, back.findViewById(R.id.bus_map_coming_bg).getVisibility());
        assertEquals("168", text(row(list, 2), R.id.route_number));
        assertEquals("7", text(row(list, 2), R.id.number_of_minute));

        Intent open = tapRow(screen, list, 1);
        assertEquals("紅1", open.getStringExtra("BusName"));
        assertEquals("高雄車站-小港站", open.getStringExtra("BusDirection"));
        // Tapping the return-direction row passes Direction "2" along with the route and its
        // end-to-end text.
        assertEquals("2", open.getStringExtra("Direction"));
    }

    @Test
    public void routeListsItsStopsEstimatesStartingOnTheDirectionGiven() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStatusDetail.class)
                .putExtra("BusName", "紅1").putExtra("BusDirection", "高雄車站-小港站").putExtra("Direction", "2");
        BusStatusDetail screen = Robolectric.buildActivity(BusStatusDetail.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list_action);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("高雄車站", text(row(list, 0), R.id.name_of_bus));
        assertEquals("美麗島站", text(row(list, 1), R.id.name_of_bus));
        assertEquals("1", text(row(list, 1), R.id.number_of_minute));

        // The direction button switches to the other direction's stops, so row 1 changes to
        // another stop with another estimate.
        screen.findViewById(R.id.direction).performClick();
        assertEquals("前鎮高中", text(row(list, 1), R.id.name_of_bus));
        assertEquals("3", text(row(list, 1), R.id.number_of_minute));
        View arriving = row(list, 3);
        assertEquals("獅甲", text(arriving, R.id.name_of_bus));
        assertEquals(View.VISIBLE, arriving.findViewById(R.id.bus_coming_bg).getVisibility());
        // Row 3 has a bus arriving, so its background is shown along with the vehicle id.
        assertEquals("101-12", text(arriving, R.id.bus_id));
    }

    @Test
    public void unknownRouteOrMissingStopShowsTheErrorText() throws Exception {
        // Route 999 is unknown to the server, so the screen must show the bus_err100 text.
        Intent route = new Intent(RuntimeEnvironment.getApplication(), BusStatusDetail.class).putExtra("BusName", "999");
        BusStatusDetail detail = Robolectric.buildActivity(BusStatusDetail.class, route).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.bus_err100), shadowOf(dialog).getMessage().toString());

        // Resetting clears the latest dialog. Without it, the wait below would pass at once on the
        // first screen's dialog.
        ShadowAlertDialog.reset();
        // An empty stop name must lead to the bus_err200 text.
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), BusMapDetail.class).putExtra("StopName", "");
        Robolectric.buildActivity(BusMapDetail.class, stop).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(detail.getString(R.string.bus_err200), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
