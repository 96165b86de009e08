package norbebex.util.osm;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import norbebex.util.osm.relation.OsmRelationResolve;
import norbebex.util.osm.wayresolve.OsmWayResolve;

/**
 * The README's sequence on a 20 × 20 grid, which the planner splits at boxes of about one node,
 * plus ways and multipolygons made of its nodes: import, indexes, regions, way resolve and
 * relation resolve.
 */
public class OsmResolveTest {

    static OsmDb t;

    @BeforeClass
    public static void resolve() throws Exception {
        t = new OsmDb("test_resolve");
        String a = " version=\"1\" changeset=\"1\" uid=\"1\" timestamp=\"2020-01-01T00:00:00Z\"";
        t.importOsm("<osm>" + OsmDb.grid(20)
            + OsmDb.way(9001, 1, 21, 41)
            + OsmDb.way(9002, 1, 99999)
            // Two open outer ways, the second one ending where the first ends, and a closed inner.
            + OsmDb.way(9011, 1, 81, 85) + OsmDb.way(9012, 1, 5, 85) + OsmDb.way(9013, 22, 62, 64, 24, 22)
            + "<relation id=\"9021\"" + a + "><member type=\"way\" ref=\"9011\" role=\"outer\"/>"
            + "<member type=\"way\" ref=\"9012\" role=\"outer\"/><member type=\"way\" ref=\"9013\" role=\"inner\"/>"
            + "<tag k=\"type\" v=\"multipolygon\"/></relation>"
            // These two leave a gap between nodes 81 and 85.
            + OsmDb.way(9014, 1, 81) + OsmDb.way(9015, 85, 5, 1)
            + "<relation id=\"9022\"" + a + "><member type=\"way\" ref=\"9014\" role=\"outer\"/>"
            + "<member type=\"way\" ref=\"9015\" role=\"outer\"/><tag k=\"type\" v=\"multipolygon\"/></relation>"
            + "</osm>");
        t.indexes();
        t.regions();
        // Regions without ways are marked done, as a run that stopped half way leaves them, so
        // that only the few hundred with data are resolved.
        t.execute("update resolve_osm_way r set ways=0 where not exists (select 1 from osm_way w, osm_node n"
            + " where n.node=w.firstnode and n.geom && st_makeenvelope(r.minx, r.miny, r.maxx, r.maxy))");
        OsmWayResolve.main(new String[0]);
        OsmRelationResolve.main(new String[0]);
    }

    @Test
    public void waysGetTheirGeometryAndRegionsTheirCounts() throws Exception {
        assertEquals("POLYGON((10.001 50.001,10.021 50.001,10.021 50.021,10.001 50.021,10.001 50.001))",
            t.one("select st_astext(geom) from osm_way where way=100001"));
        assertEquals("LINESTRING(10.001 50.001,10.021 50.001,10.041 50.001)",
            t.one("select st_astext(geom) from osm_way where way=9001"));
        assertEquals("t", t.one("select geom is null from osm_way where way=9002"));
        assertEquals("1", t.one("select count(*) from osm_way where geom is null"));

        assertEquals("0", t.one("select count(*) from resolve_osm_way where ways<0"));
        assertEquals("368 362 5 1", t.one("select concat_ws(' ', sum(ways), sum(countpolygon),"
            + " sum(countlinestring), sum(countbad)) from resolve_osm_way where countpolygon>=0"));
    }

    @Test
    public void multipolygonsGetOnePolygonWithAHole() throws Exception {
        assertEquals("POLYGON((10.001 50.001,10.081 50.001,10.081 50.081,10.001 50.081,10.001 50.001),"
            + "(10.021 50.021,10.021 50.061,10.061 50.061,10.061 50.021,10.021 50.021))",
            t.one("select st_astext(geom) from osm_relation where relation=9021"));
        assertEquals("t", t.one("select geom is null from osm_relation where relation=9022"));
    }
}
