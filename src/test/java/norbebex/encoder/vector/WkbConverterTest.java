/*
 * Checks the WKB converter. It converts WKT to WKB and back for each geometry type, and refuses
 * malformed text and bytes. The stream constructor handles byte order and an optional per-point
 * transform. Also covered are bounding boxes and simple type strings, combining an outer polygon
 * with inner rings, writing decoded objects back as a collection, and joining polygon parts into
 * rings by matching their endpoint references.
 */
package norbebex.encoder.vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class WkbConverterTest {

    /**
     * Renders WKB as WKT through appendWkt, with null as the second argument.
     */
    static String wkt(byte[] wkb) throws Exception {
        return WkbConverter.appendWkt(wkb, null).toString();
    }

    static DataInputStream in(byte[] wkb) {
        return new DataInputStream(new ByteArrayInputStream(wkb));
    }

    @Test
    public void wktGoesToWkbAndBackForEveryType() throws Exception {
        // Each case is {input WKT, expected WKT}: output writes every coordinate as a double with
        // ".0" and puts no space after commas.
        String[][] cases = {
            {"POINT(1 2)", "POINT(1.0 2.0)"},
            {"LINESTRING(1 2, 3 4)", "LINESTRING(1.0 2.0,3.0 4.0)"},
            {"POLYGON((0 0,4 0,4 4,0 0),(1 1,2 1,2 2,1 1))",
                "POLYGON((0.0 0.0,4.0 0.0,4.0 4.0,0.0 0.0),(1.0 1.0,2.0 1.0,2.0 2.0,1.0 1.0))"},
            {"MULTIPOINT(1 2,3 4)", "MULTIPOINT(1.0 2.0,3.0 4.0)"},
            {"MULTILINESTRING((1 2,3 4),(5 6,7 8))", "MULTILINESTRING((1.0 2.0,3.0 4.0),(5.0 6.0,7.0 8.0))"},
            {"MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5)))",
                "MULTIPOLYGON(((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0)),((5.0 5.0,6.0 5.0,6.0 6.0,5.0 5.0)))"},
            {"GEOMETRYCOLLECTION(POINT(1 2),LINESTRING(3 4,5 6))",
                "GEOMETRYCOLLECTION(POINT(1.0 2.0),LINESTRING(3.0 4.0,5.0 6.0))"},
            {"POLYGON EMPTY", "GEOMETRYCOLLECTION EMPTY"},
        };
        // Each case goes text to bytes with wktToWkb and back to text with appendWkt.
        for (String[] c : cases) {
            assertEquals(c[1], wkt(WkbConverter.wktToWkb(c[0])));
        }
    }

    @Test
    public void badWktAndWkbAreRefused() throws Exception {
        try {
            // A ring of two points is refused with an IOException rather than written.
            WkbConverter.wktToWkb("POLYGON((0 0,1 1))");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("fewer than 3 points"));
        }
        try {
            // Text left over after a complete geometry is refused.
            WkbConverter.wktToWkb("POINT(1 2) x");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("rubbish"));
        }
        try {
            // The first WKB byte is the byte order, 0 for big-endian and 1 for little-endian; 2 is
            // neither.
            wkt(new byte[] {2, 0, 0, 0, 1});
            fail();
        } catch (norbebex.api2.server.NorbeBexException e) {
            assertEquals("Endian format unsupported.", e.getMessage());
        }
        try {
            // Big-endian, with type integer 9, which the converter does not accept.
            wkt(new byte[] {0, 0, 0, 0, 9});
            fail();
        } catch (norbebex.api2.server.NorbeBexException e) {
            assertEquals("Wrong type: 9", e.getMessage());
        }
    }

    @Test
    public void littleEndianWkbIsWrittenBigEndianAndTransformed() throws Exception {
        // LINESTRING(1 2,3 4) as ST_AsBinary gives it on a little-endian machine.
        ByteBuffer le = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
        // 41 bytes: 1 order byte, type 2 (linestring) and point count 2 as 4-byte ints, then four
        // 8-byte doubles.
        le.put((byte) 1).putInt(2).putInt(2).putDouble(1).putDouble(2).putDouble(3).putDouble(4);

        // The false flag gives big-endian output, equal byte for byte to what wktToWkb produces;
        // getObjects yields the line as a flat {x1, y1, x2, y2} array.
        WkbConverter plain = new WkbConverter(in(le.array()), false);
        assertArrayEquals(WkbConverter.wktToWkb("LINESTRING(1 2,3 4)"), plain.getBytes());
        assertArrayEquals(new double[] {1, 2, 3, 4}, (double[]) plain.getObjects().get(0), 0);

        // The lambda is applied to each point: (1, 2) becomes (11, 4) and (3, 4) becomes (13, 8).
        WkbConverter moved = new WkbConverter(in(le.array()), false, (x, y) -> new double[] {x + 10, y * 2});
        assertArrayEquals(WkbConverter.wktToWkb("LINESTRING(11 4,13 8)"), moved.getBytes());

        // The flag chooses the output byte order: true reproduces the hand-built little-endian
        // buffer from big-endian input.
        WkbConverter little = new WkbConverter(in(WkbConverter.wktToWkb("LINESTRING(1 2,3 4)")), true);
        assertArrayEquals(le.array(), little.getBytes());
    }

    @Test
    public void boundingBoxTypeStringAndRingCombining() throws Exception {
        byte[] poly = WkbConverter.wktToWkb("POLYGON((0 0,4 0,4 3,0 0))");
        // The box is {minX, minY, maxX, maxY} over all points.
        assertArrayEquals(new double[] {0, 0, 4, 3}, WkbConverter.getBoundingBox(poly), 0);
        assertNull(WkbConverter.getBoundingBox(WkbConverter.createWkbNull()));

        assertEquals("POLYGON", WkbConverter.getGeometrySimpleTypeString(in(poly)));
        assertEquals("MULTI_PART,AREA", WkbConverter.getGeometrySimpleTypeString(
            in(WkbConverter.wktToWkb("MULTIPOLYGON(((0 0,1 0,1 1,0 0)))"))));
        assertEquals("LINE", WkbConverter.getGeometrySimpleTypeString(in(WkbConverter.wktToWkb("LINESTRING(0 0,1 1)"))));
        assertEquals("NIL", WkbConverter.getGeometrySimpleTypeString(in(WkbConverter.createWkbNull())));

        byte[] inner = WkbConverter.wktToWkb("POLYGON((1 1,2 1,2 2,1 1))");
        // Null entries in the inner array are skipped, and each inner polygon's ring is added as a
        // hole.
        assertEquals("POLYGON((0.0 0.0,4.0 0.0,4.0 3.0,0.0 0.0),(1.0 1.0,2.0 1.0,2.0 2.0,1.0 1.0))",
            wkt(WkbConverter.combineToWkbRingedPolygon(poly, new byte[][] {null, inner})));
        // With no usable inner ring, the result is null.
        assertNull(WkbConverter.combineToWkbRingedPolygon(poly, new byte[][] {null}));
        // An inner of two rings is not a single ring.
        assertNull(WkbConverter.combineToWkbRingedPolygon(poly, new byte[][] {
            WkbConverter.wktToWkb("POLYGON((0 0,4 0,4 3,0 0),(1 1,2 1,2 2,1 1))")}));
    }

    @Test
    public void objectsAreWrittenBackAsACollection() throws Exception {
        String wkt = "GEOMETRYCOLLECTION(POINT(1.0 2.0),LINESTRING(3.0 4.0,5.0 6.0),"
            + "POLYGON((0.0 0.0,4.0 0.0,4.0 4.0,0.0 0.0),(1.0 1.0,2.0 1.0,2.0 2.0,1.0 1.0)))";
        WkbConverter c = new WkbConverter(in(WkbConverter.wktToWkb(wkt)), false);

        // Decoding to objects and encoding them again with getWkbFromObjects gives the same
        // collection, hole included.
        assertEquals(wkt, wkt(WkbConverter.getWkbFromObjects(c.getObjects())));
    }

    static class Part implements WkbConverter.PolygonPart {
        final String name;
        final byte[] wkb;
        final String start, end;

        Part(String name, String wkt, String start, String end) throws IOException {
            this.name = name;
            this.wkb = WkbConverter.wktToWkb(wkt);
            this.start = start;
            this.end = end;
        }

        public byte[] getWkb() { return wkb; }
        public Object getStartPointReference() { return start; }
        public Object getEndPointReference() { return end; }
        public Object getReference() { return name; }
        public int compareTo(WkbConverter.PolygonPart o) { return name.compareTo((String) o.getReference()); }
    }

    @Test
    public void partsJoinIntoAnOuterRingHoldingAnInnerRing() throws Exception {
        // East and west share start "a" and end "c", so they form one closed ring; the hole is
        // closed on its own, starting and ending at "h".
        ArrayList<WkbConverter.PolygonPart> parts = new ArrayList<>(Arrays.asList(
            new Part("east", "LINESTRING(10 50,10.1 50,10.1 50.1)", "a", "c"),
            // Ends where east ends, so it is taken backwards.
            new Part("west", "LINESTRING(10 50,10 50.1,10.1 50.1)", "a", "c"),
            new Part("hole", "POLYGON((10.04 50.04,10.06 50.04,10.06 50.06,10.04 50.04))", "h", "h")));

        WkbConverter.MultipolygonByPart m = WkbConverter.joinPolygonPartsWgs84(parts);

        assertEquals(0, m.getErrors().size());
        // The outer ring runs counterclockwise (east forward, then west reversed). The hole is
        // written in the reverse of its input order, which makes it clockwise.
        assertEquals("POLYGON((10.0 50.0,10.1 50.0,10.1 50.1,10.0 50.1,10.0 50.0),"
            + "(10.04 50.04,10.06 50.06,10.06 50.04,10.04 50.04))", wkt(m.getWkb()));
        // getReferences is indexed by polygon, then by ring, and lists the part references in the
        // order the ring was built.
        assertArrayEquals(new Object[] {"east", "west"}, m.getReferences()[0][0]);
        assertArrayEquals(new Object[] {"hole"}, m.getReferences()[0][1]);

        // Open parts that compare equal are both kept.
        parts = new ArrayList<>(Arrays.asList(
            new Part("side", "LINESTRING(10 50,10.1 50,10.1 50.1)", "a", "c"),
            new Part("side", "LINESTRING(10 50,10 50.1,10.1 50.1)", "a", "c")));
        assertEquals("POLYGON((10.0 50.0,10.1 50.0,10.1 50.1,10.0 50.1,10.0 50.0))",
            wkt(WkbConverter.joinPolygonPartsWgs84(parts).getWkb()));
    }

    @Test
    public void partsThatLeaveAGapAreNotJoined() throws Exception {
        // South ends at "b" and north starts at "c"; no reference is shared, so no ring can close.
        ArrayList<WkbConverter.PolygonPart> parts = new ArrayList<>(Arrays.asList(
            new Part("south", "LINESTRING(10 50,10.1 50)", "a", "b"),
            new Part("north", "LINESTRING(10.1 50.1,10 50.1)", "c", "d")));

        WkbConverter.MultipolygonByPart m = WkbConverter.joinPolygonPartsWgs84(parts);

        // A failed join gives null WKB, and the reason is in the error list.
        assertNull(m.getWkb());
        assertTrue(m.getErrors().toString(), m.getErrors().get(0).startsWith("Can't join up."));
    }
}
