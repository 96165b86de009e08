/*
 * Checks the coordinate converter, which is built from parameter arrays looked up by EPSG-style
 * codes. It covers point conversion between geographic, UTM and Mercator systems, conversion of a
 * bounding box, an optional affine transform applied to the output, length and area measurement
 * over an index range, and which codes count as compatible or unknown.
 */
package norbebex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConverterTest {

    /**
     * Looks up both codes with getParameters and passes null as the second and fourth constructor
     * arguments; an unknown code makes getParameters return null (see the last test).
     */
    static Converter converter(String from, String to) {
        return new Converter(Converter.getParameters(from), null, Converter.getParameters(to), null);
    }

    @Test
    public void wgs84ToUtmAndBack() {
        double[] utm = converter("EPSG:4326", "EPSG:32632").convert(9, 48, true, true);
        // 9 degrees east is the central meridian of UTM zone 32 (6 × 32 − 183 = 9), so the easting
        // is exactly the 500000 m false easting.
        assertArrayEquals(new double[] {500000, 5316300.22}, utm, 0.01);

        double[] lonLat = converter("EPSG:32632", "EPSG:4326").convert(utm[0], utm[1], true, true);
        assertArrayEquals(new double[] {9, 48}, lonLat, 1e-7);

        // The same zone in the south adds the false northing.
        double[] south = converter("EPSG:32632", "EPSG:32732").convert(utm[0], utm[1], true, true);
        // The easting stays the same; only the northing moves.
        assertArrayEquals(new double[] {utm[0], utm[1] + 10000000}, south, 0.01);
    }

    @Test
    public void logProjectionAndBoundingBox() {
        // Mercator y is ln(tan(45° + 22.5°)) = 0.88137 radians for latitude 45, which is 50.499
        // once expressed in degrees rather than metres.
        assertEquals(50.4990, converter("EPSG:4326", "EPSG:3857").convert(9, 45, true, true)[1], 0.0001);

        // The box's corners land on a UTM grid that is not parallel to it, so the result is the
        // extent of all four converted corners.
        Converter c = converter("EPSG:4326", "EPSG:32632");
        double[] bb = c.convert(new double[] {8, 47, 10, 49}, true, true);
        double[] lowLeft = c.convert(8, 47, true, true);
        double[] lowRight = c.convert(10, 47, true, true);
        double[] topLeft = c.convert(8, 49, true, true);
        // The box is {minX, minY, maxX, maxY}; maxX comes from the lower right corner because the
        // lower latitude is the wider one on the grid.
        assertArrayEquals(new double[] {lowLeft[0], lowLeft[1], lowRight[0], topLeft[1]}, bb, 1e-6);
        // At 8° (west of the 9° central meridian) going north moves east on the grid, so the
        // minimum easting is the lower left corner, not the upper left.
        assertTrue(topLeft[0] > lowLeft[0]);
    }

    @Test
    public void aClientAffineTransformMovesTheOutput() {
        Converter c = converter("EPSG:4326", "EPSG:4326");
        norbebex.api3.client.AffineTransform shift = new norbebex.api3.client.AffineTransform();
        shift.translate(1, 2);
        c.setAffineTransform(shift, false);
        // translate(1, 2) adds 1 to x and 2 to y: (9, 48) becomes (10, 50).
        assertArrayEquals(new double[] {10, 50}, c.convert(9, 48, true, true), 1e-9);
        // Output scaling off leaves the transform out.
        assertArrayEquals(new double[] {9, 48}, c.convert(9, 48, true, false), 1e-9);
    }

    @Test
    public void measureLengthAndArea() {
        double[] wgs84 = Converter.getParameters("EPSG:4326");
        double[] x = {9, 9.01, 9.01, 9};
        double[] y = {48, 48, 48.01, 48.01};
        // 0.01 degrees of longitude at 48 degrees is about 745 m, of latitude about 1112 m.
        assertEquals(2 * 745 + 1112, Converter.measure(x, y, 0, 4, wgs84, 0), 5);
        // The range 1 to 3 takes points 1 and 2, which form one north-going segment, so the end
        // index is exclusive.
        assertEquals(1112, Converter.measure(x, y, 1, 3, wgs84, 0), 5);
        // Mode 1 is area: about 745 × 1112 = 828,440 square metres.
        assertEquals(745 * 1112, Converter.measure(x, y, 0, 4, wgs84, 1), 2000);
        double[] xBack = {9, 9, 9.01, 9.01};
        double[] yBack = {48, 48.01, 48.01, 48};
        // Mode 2 is a signed area: running the same square the other way round flips the sign.
        assertEquals(-Converter.measure(x, y, 0, 4, wgs84, 2), Converter.measure(xBack, yBack, 0, 4, wgs84, 2), 1e-6);
        // An empty range measures zero.
        assertEquals(0, Converter.measure(x, y, 2, 2, wgs84, 1), 0);
    }

    @Test
    public void compatibleSystemsAndUnknownCodes() {
        assertTrue(Converter.compatible("EPSG:3857", "LEPSG:4326"));
        assertTrue(Converter.compatible("EPSG:4283", "EPSG:4326"));
        assertFalse(Converter.compatible("EPSG:4326", "LEPSG:4326"));
        assertFalse(Converter.compatible("EPSG:4326", "EPSG:1"));
        // Both an unknown number and a non-numeric code give null instead of throwing.
        assertNull(Converter.getParameters("EPSG:1"));
        assertNull(Converter.getParameters("EPSG:abc"));
    }
}
