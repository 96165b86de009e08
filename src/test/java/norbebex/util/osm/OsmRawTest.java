/*
 * Drives the OSM XML reader, which parses the whole stream inside its constructor. It hands each
 * entity to a callback in document order and writes diagnostics and totals through an OsmOut. The
 * callback here records entities in seen, and the output records lines in printed. The tests check
 * the field values, the visible defaults, bound box order, how nested or unknown elements are
 * handled, and which totals are printed.
 */
package norbebex.util.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class OsmRawTest {

    /**
     * Entities in the order the callbacks received them.
     */
    final List<Object> seen = new ArrayList<>();
    /**
     * Each line the reader printed, kept whole.
     */
    final List<String> printed = new ArrayList<>();

    final OsmRaw.Callback callback = new OsmRaw.Callback() {
        public void handleBounds(OsmRaw.Bounds b) { seen.add(b); }
        public void handleChangeset(OsmRaw.Changeset cs) { seen.add(cs); }
        public void handleNode(OsmRaw.Node n) { seen.add(n); }
        public void handleWay(OsmRaw.Way w) { seen.add(w); }
        public void handleRelation(OsmRaw.Relation r) { seen.add(r); }
    };

    final OsmRaw.OsmOut out = new OsmRaw.OsmOut() {
        public void println(String s) { printed.add(s); }
        // Nothing here needs the stream reader.
        public void setSteamReader(XMLStreamReader reader) { }
    };

    /**
     * Encodes the XML as UTF-8 and parses it with this instance's callback and output.
     */
    void parse(String xml) throws Exception {
        new OsmRaw(callback, new BufferedInputStream(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), out);
    }

    @Test
    public void everyEntityReachesTheCallbackAndTotalsArePrinted() throws Exception {
        new OsmRaw(callback, new BufferedInputStream(getClass().getResourceAsStream("/small.osm")), out);

        // Bounds, the changeset, four nodes at indexes 2 to 5, two ways at 6 and 7, and the
        // relation at 8.
        assertEquals(9, seen.size());
        OsmRaw.Bounds b = (OsmRaw.Bounds) seen.get(0);
        assertArrayEquals(new double[] {7.0, 51.0, 7.1, 51.1}, b.bounds, 0);

        OsmRaw.Changeset cs = (OsmRaw.Changeset) seen.get(1);
        assertEquals("12", cs.attr.get("id"));
        assertEquals("2012-03-04T06:06:07Z", cs.attr.get("closed_at"));
        assertEquals("comment", cs.tags.get(0).k);
        assertEquals("test", cs.tags.get(0).v);

        OsmRaw.Node n = (OsmRaw.Node) seen.get(2);
        assertEquals("1", n.id);
        assertEquals(7.0, n.x, 0);
        assertEquals(51.0, n.y, 0);
        assertEquals(12, n.changeset);
        assertEquals(6, n.uid);
        assertEquals(1, n.version);
        assertEquals("2012-03-04T05:06:07Z", n.timestamp);
        assertTrue(n.visible);
        // Tags stay a list in file order, so name is the node's second tag.
        assertEquals("name", n.tags.get(1).k);
        assertEquals("Cafe", n.tags.get(1).v);

        OsmRaw.Way w = (OsmRaw.Way) seen.get(6);
        assertEquals("5", w.id);
        // Node references are kept as strings, in order, with the repeated closing node.
        assertEquals(Arrays.asList("1", "2", "3", "1"), w.nodes);
        assertEquals("amenity", w.tags.get(0).k);

        OsmRaw.Relation r = (OsmRaw.Relation) seen.get(8);
        assertEquals("7", r.id);
        assertEquals(2, r.members.size());
        OsmRaw.Member m = r.members.get(0);
        assertEquals("way", m.type);
        assertEquals("5", m.ref);
        assertEquals("outer", m.role);
        assertEquals("node", r.members.get(1).type);
        assertEquals("multipolygon", r.tags.get(0).v);

        assertTrue(printed.contains("changesetTagCount: 1"));
        assertTrue(printed.contains("nodeCount: 4"));
        assertTrue(printed.contains("nodeTagCount: 3"));
        assertTrue(printed.contains("wayNodeCount: 4"));
        assertTrue(printed.contains("relationCount: 1"));
        // Nothing in the file is odd, so only END and the totals are printed.
        assertEquals(10, printed.size());
    }

    @Test
    public void visibleFalseIsKeptAndVisibleIsTheDefault() throws Exception {
        // The way has no visible attribute, so it takes the default true.
        parse("<osm><node id=\"9\" visible=\"false\"/><way id=\"2\"/><relation id=\"3\" visible=\"false\"/></osm>");

        assertFalse(((OsmRaw.Node) seen.get(0)).visible);
        assertTrue(((OsmRaw.Way) seen.get(1)).visible);
        assertFalse(((OsmRaw.Relation) seen.get(2)).visible);
    }

    @Test
    public void aBoundBoxIsReadLatitudeFirst() throws Exception {
        // The box attribute is read as min lat, min lon, max lat, max lon and stored as {minLon,
        // minLat, maxLon, maxLat}.
        parse("<osm><bound box=\"50.1,10.2,50.3,10.4\"/></osm>");

        assertArrayEquals(new double[] {10.2, 50.1, 10.4, 50.3}, ((OsmRaw.Bounds) seen.get(0)).bounds, 0);
    }

    @Test
    public void anEntityLeftOpenIsReportedAndDropped() throws Exception {
        // The way starts before the node has ended: the node is reported as lost and dropped, the
        // way still reaches the callback, and the node total stays 0.
        parse("<osm><node id=\"1\" lat=\"1\" lon=\"2\"><way id=\"2\"><nd ref=\"1\"/></way></node></osm>");

        assertEquals(1, seen.size());
        assertEquals("2", ((OsmRaw.Way) seen.get(0)).id);
        assertTrue(printed.get(0), printed.get(0).startsWith("Lost Entity: Node:1"));
        assertTrue(printed.contains("Bad node end"));
        assertTrue(printed.contains("nodeCount: 0"));
    }

    @Test
    public void anUnknownElementEndsTheParse() throws Exception {
        try {
            // The unknown element's attributes are printed, and then parsing stops with a
            // RuntimeException.
            parse("<osm><node id=\"1\"/><gpx a=\"b\"/><node id=\"2\"/></osm>");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unxpected structure.", e.getMessage());
        }
        // The node read before the failure was already delivered, and the totals are never
        // printed.
        assertEquals(1, seen.size());
        assertTrue(printed.contains("att[0]: a = b"));
        assertFalse(printed.contains("nodeCount: 1"));
    }
}
