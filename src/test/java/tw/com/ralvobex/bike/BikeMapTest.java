package tw.com.ralvobex.bike;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.traffic.TrafficEntry;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;
import static tw.com.ralvobex.bus.BusTest.pins;

@RunWith(RobolectricTestRunner.class)
public class BikeMapTest {

    @Test
    public void bikeMapPinsTheStationsWithTheirCounts() throws Exception {
        assertEquals(true, Config.TRACE); // loaded on the main thread, as the app's first screen does
        CityServer.start();
        TrafficEntry traffic = Robolectric.buildActivity(TrafficEntry.class).setup().get();
        traffic.findViewById(R.id.bike).performClick();
        BikeMap map = Robolectric.buildActivity(BikeMap.class, shadowOf(traffic).getNextStartedActivity()).setup().get();
        waitFor(() -> pins(map.getWindow().getDecorView()).size() == 14);

        List<TextView> pins = pins(map.getWindow().getDecorView());
        TextView park = pins.get(9);
        park.performClick();
        assertEquals("城市光廊\n可借車輛：5 可停空位：15", park.getText().toString());
    }
}
