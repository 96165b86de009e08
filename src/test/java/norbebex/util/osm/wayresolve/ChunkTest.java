package norbebex.util.osm.wayresolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import norbebex.util.osm.OsmDb;

public class ChunkTest {

    @Test
    public void theRegionScriptSplitsTheWorldIntoBoxesCoveringAllData() throws Exception {
        OsmDb t = new OsmDb("test_regions");
        t.importOsm("<osm>" + OsmDb.grid(40) + "</osm>");
        t.indexes();

        String script = t.regions();

        assertTrue(script.startsWith("create table resolve_osm_way ("));
        int regions = Integer.parseInt(t.one("select count(*) from resolve_osm_way"));
        // The planner takes the whole world by a Hash Join, so it is split, and each box it
        // accepts gives 16 regions.
        assertTrue("" + regions, regions > 16);
        assertEquals(0, regions % 16);
        assertEquals(regions, script.split("\ninsert into resolve_osm_way ").length - 1);
        // The regions tile the world: they add up to its area, and every node lies in one.
        assertEquals(360.0 * 180.0, Double.parseDouble(t.one(
            "select sum((maxx-minx)*(maxy-miny)) from resolve_osm_way")), 1e-6);
        assertEquals("0", t.one("select count(*) from osm_node n where not exists (select 1 from"
            + " resolve_osm_way r where n.geom && st_makeenvelope(r.minx, r.miny, r.maxx, r.maxy))"));
        assertEquals("-1", t.one("select max(ways) from resolve_osm_way"));
    }
}
