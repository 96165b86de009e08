/*
 * Resolves way node id lists to coordinates and passes each way on as WKB. The constructor reads
 * every (node, x, y) row into a map. resolve then walks (way, nodes) rows, classifies each way and
 * reports it to the callback, counting polygons, linestrings and ways with a missing node.
 * Counters add up over all resolve calls on one instance.
 */
package norbebex.util.osm.wayresolve;

import norbebex.encoder.vector.WkbConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Resolves NodeIds to the coordinate pairs. The input is raw from postgres jdbc.
 *
 */
public class Resolve
{
    private TreeMap<Long,double []> nodes;

    private int countBad;
    private int countPolygon;
    private int countLinestring;

    public Resolve(ResultSet nodeRs) throws SQLException
    {
        nodes = new TreeMap<Long,double []>();

        while (nodeRs.next()) {
            nodes.put(
                    nodeRs.getLong(1),
                    new double[] {
                        nodeRs.getDouble(2),
                        nodeRs.getDouble(3)
                    }
                );
        }
    }

    public int getNodeCacheSize() { return nodes.size(); }
    public int getPolygonCount() { return countPolygon; }
    public int getLinestringCount() { return countLinestring; }
    public int getBadCount() { return countBad; }

    public void resolve(
        ResultSet wayRs,
        WkbCallback callback
    )
    throws SQLException
    {
        while (wayRs.next()) {
            long way = wayRs.getLong(1);
            // Expects the array column to arrive as Long[], as a bigint[] column does.
            Long []n = (Long [])wayRs.getArray(2).getArray();

            double []x = new double[n.length];
            double []y = new double[n.length];

            int i;
            // Stops at the first node id not in the map; i then points at that id.
            for (i=0;i<x.length;i++) {
                double xy[] = nodes.get(n[i]);

                if (xy == null) {
                    break;
                }

                x[i] = xy[0];
                y[i] = xy[1];
            }

            if (i != x.length) {
                if (callback != null) {
                    callback.unavailable(way,"No node: "+n[i]);
                }
                countBad++;
            }
            else {
                byte[] wkb;
                // A closed ring needs more than two ids with the first equal to the last, compared
                // by value because the Long objects are not compared with ==. Example: [7,8,9,7]
                // is a polygon and [7,7] is a linestring.
                boolean polygon = n.length > 2 && n[0].longValue() == n[n.length-1].longValue();
                if (polygon) {
                    wkb = WkbConverter.createWkbSingleRingedPolygon(x, y);
                    countPolygon++;
                }
                else {
                    wkb = WkbConverter.createWkbLineString(x, y);
                    countLinestring++;
                }

                if (callback != null) {
                    callback.handleGeometry(way,wkb);
                }
            }
        }
    }
}
