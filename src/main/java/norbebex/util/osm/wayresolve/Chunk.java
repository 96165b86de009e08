/*
 * Splits the world into query regions for way resolution and prints an SQL script that stores
 * them. Starting from the box -180,-90 to 180,90, chunk asks ok whether PostgreSQL plans the
 * way/node join for the box as a nested loop. If it does, addRegion splits the box into 16 equal
 * tiles; otherwise the box is halved or quartered and each part is tested again. getRegionScript
 * turns the collected tiles into a create table statement and one insert per tile.
 */
package norbebex.util.osm.wayresolve;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Also does logging.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Chunk {
    private Statement st;
    public List<double[]> regions;
    private int plans = 0;

    /**
     * The dud is so we can call ok().
     */
    private Chunk(Statement st, boolean dud) throws SQLException {
        this.st = st;
    }

    /**
     * The dud instance leaves regions null, which is harmless because ok only uses the statement.
     */
    public static boolean ok(Statement st, double[] bb) throws SQLException {
        return new Chunk(st, false).ok(bb);
    }

    public Chunk(Statement st) throws SQLException {
        this.st = st;
        double[] bb = new double[]{
                -180, -90,
                180, 90
        };
        regions = new ArrayList<>();
        chunk(bb);
        st = null;
        System.out.println(getRegionScript());
    }


    private void chunk(double[] bb) throws SQLException {
        if (ok(bb)) {
            addRegion(bb, 2);
        } else {
            // The world box is 360 by 180, ratio 2, so it is split at x = 0 into two 180 by 180
            // halves; their ratio is 1, so each is then quartered into 90 by 90 boxes.
            double ratio = (bb[2] - bb[0]) / (bb[3] - bb[1]);
            double midX = bb[0] + (bb[2] - bb[0]) / 2;
            // Splitting stops with an error once half the width is below 0.01 degrees, which
            // bounds the recursion.
            if (midX - bb[0] < 0.01) {
                throw new SQLException("Bad plan!");
            }
            if (ratio > 1.5) {
                chunk(new double[]{bb[0], bb[1], midX, bb[3]});
                chunk(new double[]{midX, bb[1], bb[2], bb[3]});
            } else {
                double midY = bb[1] + (bb[3] - bb[1]) / 2;
                chunk(new double[]{bb[0], bb[1], midX, midY});
                chunk(new double[]{bb[0], midY, midX, bb[3]});
                chunk(new double[]{midX, bb[1], bb[2], midY});
                chunk(new double[]{midX, midY, bb[2], bb[3]});
            }
        }
    }

    /**
     * depth 2 gives 4 × 4 = 16 equal tiles, for example 22.5 by 22.5 degrees from a 90 by 90 box;
     * depth must be 0 to 5.
     */
    private void addRegion(double[] bb, int depth) throws SQLException {
        if (depth > 5 || depth < 0) {
            throw new RuntimeException("Code");
        }
        if (depth == 0) {
            regions.add(bb);
        } else {
            double midX = bb[0] + (bb[2] - bb[0]) / 2;
            double midY = bb[1] + (bb[3] - bb[1]) / 2;
            addRegion(new double[]{bb[0], bb[1], midX, midY}, depth - 1);
            addRegion(new double[]{bb[0], midY, midX, bb[3]}, depth - 1);
            addRegion(new double[]{midX, bb[1], bb[2], midY}, depth - 1);
            addRegion(new double[]{midX, midY, bb[2], bb[3]}, depth - 1);
        }
    }

    public boolean ok(double[] bb) throws SQLException {
        // The && operator compares bounding boxes, so a line from corner (minX,minY) to corner
        // (maxX,maxY) stands for the whole box.
        StringBuffer sb = new StringBuffer("explain select way from osm_way,osm_node where ")
                .append("osm_way.firstnode=osm_node.node and osm_node.geom && ")
                .append("st_geomfromtext('LINESTRING(")
                .append(bb[0]).append(" ").append(bb[1]).append(",")
                .append(bb[2]).append(" ").append(bb[3])
                .append(")')");
        plans++;
        ResultSet rs = st.executeQuery(sb.toString());
        rs.next();
        String firstLine = rs.getString(1);
        System.err.println("Q: " + sb);
        System.err.println("FIRST: " + firstLine);
        // a nested loop plan means the box is small enough to use the index
        boolean good = firstLine.startsWith("Nested Loop");
        boolean bad = firstLine.startsWith("Hash Join") || firstLine.startsWith("Merge Join");
        rs.close();
        // Any other top plan node makes the answer unknown, so it fails instead of guessing.
        if (!good && !bad) {
            throw new SQLException("Unexpected explain: " + firstLine);
        }
        return good;
    }

    /**
     * The count columns default to -1 to mark a region as not yet processed, which
     * ChunkRow.toProcess relies on.
     */
    public String getRegionScript() {
        StringBuffer sb = new StringBuffer("create table resolve_osm_way (")
                .append("id int primary key,")
                .append("minX double precision not null,")
                .append("minY double precision not null,")
                .append("maxX double precision not null,")
                .append("maxY double precision not null,")
                .append("ways int not null default -1,")
                .append("nodeCache int not null default -1,")
                .append("countPolygon int not null default -1,")
                .append("countLinestring int not null default -1,")
                .append("countBad int not null default -1,")
                .append("ms int not null default -1")
                .append(");");
        int count = 0;
        for(double[] bb : regions) {
            // Ids run 1, 2, 3 and so on in the order chunk added the regions, which is
            // depth-first.
            sb.append("\ninsert into resolve_osm_way (id,minX,minY,maxX,maxY) ")
                    .append("values ")
                    .append("(").append(++count).append(",")
                    .append(bb[0]).append(",")
                    .append(bb[1]).append(",")
                    .append(bb[2]).append(",")
                    .append(bb[3]).append(");");
            }
        return sb.toString();
    }
}
