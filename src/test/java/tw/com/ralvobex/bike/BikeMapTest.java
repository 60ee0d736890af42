/*
 * A single Robolectric test opens the bike map from the traffic screen's bike button and waits for
 * all fourteen station pins. From the map's camera position it checks that every pin fits on a 360
 * x 640 dp screen. It then checks that tapping the tenth pin shows the station name with bikes to
 * borrow and free slots. The pins helper comes from BusTest.
 */
package tw.com.ralvobex.bike;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;
import tw.com.ralvobex.traffic.TrafficEntry;
import tw.com.ralvobex.utilities.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvobex.TestSupport.waitFor;
import static tw.com.ralvobex.bus.BusTest.pins;

@RunWith(RobolectricTestRunner.class)
public class BikeMapTest {

    @Test
    public void bikeMapPinsTheStationsWithTheirCounts() throws Exception {
        assertEquals(true, Config.TRACE); // loaded on the main thread, as the app's first screen does
        // The server is started without keeping a reference, since only its default station data
        // is used.
        CityServer.start();
        TrafficEntry traffic = Robolectric.buildActivity(TrafficEntry.class).setup().get();
        traffic.findViewById(R.id.bike).performClick();
        BikeMap map = Robolectric.buildActivity(BikeMap.class, shadowOf(traffic).getNextStartedActivity()).setup().get();
        waitFor(() -> pins(map.getWindow().getDecorView()).size() == 14);

        // it opens on the city, zoomed in so far that a 360 x 640 dp screen (256 * 2^zoom dp around the world) shows every station
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.bikeMap)).getMap();
        Field field = GoogleMap.class.getDeclaredField("camera");
        field.setAccessible(true);
        // The camera position is read by reflection from GoogleMap's private camera field.
        CameraPosition camera = (CameraPosition) field.get(googleMap);
        assertTrue(camera.zoom >= 12);
        // For example, at zoom 12 the world is 256 times 4096, or 1,048,576 dp wide, so one dp
        // spans about 0.00034 degrees.
        double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
        List<TextView> pins = pins(map.getWindow().getDecorView());
        for (TextView pin : pins) {
            LatLng at = ((Marker) pin.getTag()).getPosition();
            // The screen is 360 dp wide, so a pin may be at most 180 dp east or west of the
            // center.
            assertTrue(Math.abs(at.longitude - camera.target.longitude) < 180 * degreesPerDp);
            // The screen is 640 dp tall, so the limit is 320 dp. This latitude bound is scaled by
            // the cosine of the pin's latitude.
            assertTrue(Math.abs(at.latitude - camera.target.latitude) < 320 * degreesPerDp * Math.cos(Math.toRadians(at.latitude)));
        }
        // Index 9 is the tenth pin in view-tree order, as pins returns them.
        TextView park = pins.get(9);
        park.performClick();
        assertEquals("城市光廊\n可借車輛：5 可停空位：15", park.getText().toString());
    }
}
