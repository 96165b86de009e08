/*
 * Imports the small.osm resource into a fresh schema through OsmDb and checks each table by
 * reading a single row joined with concat_ws. A PostgreSQL database must be reachable at the URL
 * OsmDb uses.
 */
package norbebex.util.osm;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OsmImportTest {

    @Test
    public void importFillsEveryTable() throws Exception {
        OsmDb t = new OsmDb("test_import");
        t.importOsm(new String(getClass().getResourceAsStream("/small.osm").readAllBytes(), StandardCharsets.UTF_8));

        // The ISO timestamps from the file come back as plain timestamps, and the comment tag is
        // stored in the tags column.
        assertEquals("12|ann|6|3|2012-03-04 05:06:07|2012-03-04 06:06:07|f|test", t.one(
            "select concat_ws('|', changeset, osm_user, uid, num_changes, created_at, closed_at, open,"
            + " tags->'comment') from osm_changeset"));
        // The changeset's bounds are stored as a closed five-point polygon.
        assertEquals("POLYGON((7 51,7 51.1,7.1 51.1,7.1 51,7 51))", t.one("select st_astext(bbox) from osm_changeset"));

        assertEquals("4", t.one("select count(*) from osm_node"));
        // Here tagother holds only the name tag; the amenity tag is in the shared tag class
        // checked below.
        assertEquals("1|t|1|12|6|2012-03-04 05:06:07|POINT(7 51)|\"name\"=>\"Cafe\"", t.one(
            "select concat_ws('|', node, visible, version, changeset, uid, osm_timestamp, st_astext(geom),"
            + " tagother) from osm_node where node=1"));
        assertEquals("f", t.one("select visible from osm_node where node=9"));
        // The tab, quotes and backslash come back as they were in the file.
        assertEquals("say \"hi\"\tback\\slash", t.one("select tagother->'note' from osm_node where node=2"));

        // firstnode is the first element of nodes, and geom stays null until ways are resolved.
        assertEquals("5|{1,2,3,1}|1|t", t.one(
            "select concat_ws('|', way, nodes, firstnode, geom is null) from osm_way where way=5"));
        // A deleted way has no nodes, and so no first node.
        assertEquals("6|f|{}|t", t.one(
            "select concat_ws('|', way, visible, nodes, firstnode is null) from osm_way where way=6"));
        // The node and the way share one class of tags, stored once.
        assertEquals("1", t.one("select count(*) from osm_tag"));
        assertEquals("\"amenity\"=>\"cafe\"|t|t", t.one(
            "select concat_ws('|', attributes, n.tagclass=tag, w.tagclass=tag) from osm_tag,"
            + " osm_node n, osm_way w where n.node=1 and w.way=5"));

        assertEquals("7|3|multipolygon|t", t.one(
            "select concat_ws('|', relation, membertypes, tagother->'type', tagclass is null) from osm_relation"));
        // Members are numbered from 0 in file order, and their type is cut to one letter.
        // concat_ws keeps empty strings, so the node's empty role leaves a trailing space.
        assertEquals("7 0 w 5 outer,7 1 n 1 ", t.one(
            "select string_agg(concat_ws(' ', relation, idx, type, ref, role), ',' order by idx)"
            + " from osm_relation_member"));
    }
}
