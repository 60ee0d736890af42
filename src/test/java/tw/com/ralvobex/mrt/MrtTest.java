/*
 * Tests the metro station map and station detail screens against the local city server, whose
 * metro clock is set to 08:03 with the device located before each test. Stations are opened the
 * way a user would: by clicking a pin twice and then building the detail screen from the intent
 * the map started. Each check then waits for the progress wheel to go before reading the shown
 * train minutes, bike counts and nearby bus stops.
 */
package tw.com.ralvobex.mrt;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.util.List;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.bus.BusMapDetail;
import tw.com.ralvobex.bus.BusTest;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;
import static tw.com.ralvobex.bus.BusTest.locate;
import static tw.com.ralvobex.bus.BusTest.pins;
import static tw.com.ralvobex.bus.BusTest.row;
import static tw.com.ralvobex.bus.BusTest.text;

@RunWith(RobolectricTestRunner.class)
public class MrtTest {

    @Before
    public void start() throws Exception {
        // the app loads Config on the main thread from its first screen on; HttpHelper would load it off it
        assertEquals(true, Config.TRACE);
        // The train minutes asserted below are counted from this fixed server time, so changing it
        // changes every expected minute.
        CityServer.start().mrt.time = LocalTime.of(8, 3);
        // Sets the device location the map screens read when they open.
        locate(22.6314, 120.3020);
    }

    /** Opens the station whose pin has this title from the station map. */
    static MrtMapDetail station(String title) throws Exception {
        MrtMap map = Robolectric.buildActivity(MrtMap.class).setup().get();
        // The title is compared before the clicks, because after the first click the pin's text
        // gains an English line and would no longer match.
        for (TextView pin : pins(map.getWindow().getDecorView())) {
            if (pin.getText().toString().equals(title)) {
                pin.performClick();
                pin.performClick();
            }
        }
        // If several pins matched, each started an activity, but only the first queued intent is
        // taken here.
        MrtMapDetail station = Robolectric.buildActivity(MrtMapDetail.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // Station data loads in the background and the wheel is hidden when it is done, so values
        // read after this are final.
        waitFor(() -> station.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
        return station;
    }

    static String shown(MrtMapDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void mapPinsEveryStationAndAPinOpensIt() {
        MrtMap map = Robolectric.buildActivity(MrtMap.class).setup().get();
        List<TextView> pins = pins(map.getWindow().getDecorView());
        // There are 37 station pins; index 8 is the interchange station checked below.
        assertEquals(37, pins.size());
        TextView formosa = pins.get(8);
        formosa.performClick();
        // After the first click the pin shows the Chinese and English names on two lines.
        assertEquals("美麗島\nFormosa Boulevard", formosa.getText().toString());
        formosa.performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(MrtMapDetail.class.getName(), open.getComponent().getClassName());
        // The intent carries the combined id of both lines for an interchange, the bike station id
        // as a string and the station latitude.
        assertEquals("O5_R10", open.getStringExtra("Id"));
        assertEquals("3", open.getStringExtra("BikeId"));
        assertEquals(22.6314, open.getDoubleExtra("MrtLat", 0), 1e-9);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusTest.CityOnlyAddress.class)
    public void mapOpensWhereTheAddressLineEndsAtTheCity() {
        MrtMap map = Robolectric.buildActivity(MrtMap.class).setup().get();
        assertEquals(37, pins(map.getWindow().getDecorView()).size());
    }

    @Test
    public void interchangeStationShowsBothLinesTrainsAndItsBikeStation() throws Exception {
        MrtMapDetail screen = station("美麗島");
        // An interchange shows the orange line panel, whose platform fields end in _o, alongside
        // the red line's fields.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orangeline).getVisibility());
        assertEquals("往大寮", shown(screen, R.id.station_platform_1_o));
        // Minutes to the next and the second train for each platform, counted from the server
        // clock of 08:03.
        assertEquals("3", shown(screen, R.id.min_next_train_platform_1_o));
        assertEquals("11", shown(screen, R.id.min_2nd_train_platform_1_o));
        assertEquals("往西子灣", shown(screen, R.id.station_platform_2_o));
        assertEquals("2", shown(screen, R.id.min_next_train_platform_2_o));
        assertEquals("往南岡山", shown(screen, R.id.station_platform_1));
        assertEquals("1", shown(screen, R.id.min_next_train_platform_1));
        assertEquals("7", shown(screen, R.id.min_2nd_train_platform_1));
        assertEquals("往小港", shown(screen, R.id.station_platform_2));
        assertEquals("5", shown(screen, R.id.min_next_train_platform_2));
        // The bike station block shows the station's name and its two counts.
        assertEquals("美麗島站", shown(screen, R.id.name_of_rental));
        assertEquals("9", shown(screen, R.id.count_of_bikes));
        assertEquals("21", shown(screen, R.id.count_of_available_bikes));
    }

    @Test
    public void onlyBikeIdZeroMeansNoBikeStation() throws Exception {
        // A station with a non-zero bike id shows its rental station and counts, while one with
        // bike id zero shows the no-bike-station text and 0.
        MrtMapDetail park = station("中央公園");
        assertEquals("城市光廊", shown(park, R.id.name_of_rental));
        assertEquals("5", shown(park, R.id.count_of_bikes));
        assertEquals("15", shown(park, R.id.count_of_available_bikes));

        MrtMapDetail caoya = station("草衙");
        assertEquals(caoya.getString(R.string.krt_no_bike_station), shown(caoya, R.id.name_of_rental));
        assertEquals("0", shown(caoya, R.id.count_of_bikes));
    }

    @Test
    public void nearbyBusesListsOnlyStopsWithin150mAndOpensTheirArrivals() throws Exception {
        MrtMapDetail screen = station("美麗島");
        screen.findViewById(R.id.search_bus_nearby).performClick();
        MrtBusSearch search = Robolectric.buildActivity(MrtBusSearch.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.list);
        // Only two bus stops lie within 150 m of the station, listed in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("大港埔", text(row(list, 0), R.id.stop_name));
        assertEquals("美麗島站", text(row(list, 1), R.id.stop_name));

        // Clicking the second row opens the bus detail screen for that stop, passing its name as
        // StopName.
        list.performItemClick(row(list, 1), 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(BusMapDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("美麗島站", open.getStringExtra("StopName"));
    }
}
