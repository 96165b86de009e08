/*
 * Reads the regions in resolve_osm_way that still need processing into immutable rows holding an
 * id and the box corners.
 */
package norbebex.util.osm.wayresolve;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class ChunkRow {
    public final int id;
    public final double xMin;
    public final double yMin;
    public final double xMax;
    public final double yMax;

    private ChunkRow(int id, double xMin, double yMin, double xMax, double yMax) {
        this.id = id;
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    /**
     * Selects rows whose ways value is still negative, which includes the default -1 written by
     * the region script, in the order the database returns them.
     */
    public static List<ChunkRow> toProcess(Statement st) throws SQLException {
        List<ChunkRow> ret = new ArrayList<>();
        ResultSet rs = st.executeQuery("select id, minx, miny, maxx, maxy from resolve_osm_way where ways<0");
        while (rs.next()) {
            ret.add(new ChunkRow(rs.getInt(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4), rs.getDouble(5)));
        }
        rs.close();
        return ret;
    }
}
