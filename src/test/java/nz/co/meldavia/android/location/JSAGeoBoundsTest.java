/*
 * Robolectric tests for JSAGeoBounds, covering bounds built around a centre point with two spans
 * in degrees and bounds that JSALocationUtil derives from a list of points. Points are made
 * through JSALocationUtil.newGeoPoint and cast to GeoPoint, so centres can be read back in
 * millionths of a degree. The first test checks the edges, the centre and containment, including a
 * box whose east edge passes 180. The second checks the spanning box's edges and that equal bounds
 * collapse to one entry in a HashSet.
 */
package nz.co.meldavia.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import nz.co.meldavia.android.util.JSALocationUtil;

@RunWith(RobolectricTestRunner.class)
public class JSAGeoBoundsTest {

    /**
     * The cast lets the tests read the point through GeoPoint's E6 getters.
     */
    private static GeoPoint point(double latitude, double longitude) {
        return (GeoPoint) JSALocationUtil.newGeoPoint(latitude, longitude);
    }

    @Test
    public void boundsAroundACentreContainTheirPointsAcrossTheAntimeridianToo() {
        // The asserts show that 2.0 is the north-south span and 4.0 the east-west span, each split
        // evenly about the centre: west 174 - 2 = 172, east 176, north -41 + 1 = -40, south -42.
        JSAGeoBounds bounds = new JSAGeoBounds(point(-41, 174), 2.0, 4.0);
        assertEquals(172, bounds.getWest(), 0.01);
        assertEquals(176, bounds.getEast(), 0.01);
        assertEquals(-40, bounds.getNorth(), 0.01);
        assertEquals(-42, bounds.getSouth(), 0.01);
        GeoPoint centre = (GeoPoint) bounds.getCenter();
        // The centre is compared in E6 units with a tolerance of 100, which is 0.0001 degree, so
        // small rounding in the conversion is allowed.
        assertEquals(-41000000, centre.getLatitudeE6(), 100);
        assertEquals(174000000, centre.getLongitudeE6(), 100);
        assertTrue(bounds.contains(point(-41.5, 175)));
        assertFalse(bounds.contains(point(-41.5, 177)));
        assertFalse(bounds.contains(point(-43, 174)));

        // A centre at longitude 179 with a width of 4 puts the east edge 2 degrees past 180, so a
        // point at -179.5 must count as inside while -170 stays outside.
        JSAGeoBounds wrapping = new JSAGeoBounds(point(0, 179), 2.0, 4.0);
        assertTrue(wrapping.crossesAntimeridian());
        assertTrue(wrapping.contains(point(0, -179.5)));
        assertTrue(wrapping.contains(point(0, 178)));
        assertFalse(wrapping.contains(point(0, -170)));
    }

    @Test
    public void pointBoundsSpanThePoints() {
        JSAGeoBounds bounds = JSALocationUtil.getGeoPointBounds(Arrays.asList(point(10, 20), point(-5, 30), point(2, 25)));
        assertEquals(20, bounds.getWest(), 1e-6);
        assertEquals(10, bounds.getNorth(), 1e-6);
        assertEquals(30, bounds.getEast(), 1e-6);
        assertEquals(-5, bounds.getSouth(), 1e-6);
        // Two bounds with the same edges must be equal and hash alike for the set to hold one;
        // this constructor takes west, north, east, south in that order.
        assertEquals(1, new HashSet<JSAGeoBounds>(Arrays.asList(bounds, new JSAGeoBounds(20, 10, 30, -5))).size());
    }
}
