/*
 * Fills in geometry for rows of osm_way from node coordinates, one work chunk at a time. doOne
 * takes the last pending chunk, and doOneBit splits its bounding box into quarters while Chunk.ok
 * rejects it, down to depth 5. Each accepted box copies matching ways and their nodes into two
 * temporary tables, which Resolve turns into WKB. Each geometry goes through cp into a temporary
 * table keyed by way id. commit applies that table to osm_way, commits the transaction and empties
 * the table for the next batch. All work shares one connection with auto-commit off, so nothing
 * persists until commit runs.
 */
package norbebex.util.osm.wayresolve;

import norbebex.util.db.PgCopy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class OsmWayResolve
{
    final Connection db;
    final String tmpTableName;

    /**
     * Created by the first doOneBit part that needs it, then refilled and truncated for each part;
     * stays null until its create statement has run.
     */
    private String waySlice; // a way table slice
    /**
     * Same lifecycle as waySlice, holding node id and coordinates for every node the current way
     * slice references.
     */
    private String nodeCache;

    CopyManager copyManager;

    private final PgCopy cp;
    /**
     * Set in commit; when true, resetCopy drops and recreates the copy table instead of truncating
     * it.
     */
    private boolean recreateTempTable;

    /**
     * Pending chunks, loaded once by init(true); doOne always removes from the end.
     */
    List<ChunkRow> todo;
    /**
     * Chunk in progress; it stays non-null if doOne throws, and doOneBit reads its id for logging.
     */
    ChunkRow doing = null;

    OsmWayResolve(Connection db)
    throws SQLException
    {
        this.db = db;
        copyManager = new CopyManager((BaseConnection)db);
        // With auto-commit off, the copied rows, the osm_way update and the status row written in
        // doOne become durable only at db.commit in commit().
        db.setAutoCommit(false);

        // The millisecond timestamp gives runs started at different times different table names.
        tmpTableName = "osm_tmp_"+System.currentTimeMillis();

        init(true);

        cp = new PgCopy(
            copyManager,
            tmpTableName,
            new String[] {
                "id",
                "geom",
            }
        );
    }

    /**
     * A temporary table keeps its rows across commits, so without this reset the next update would
     * reapply old geometries, and the primary key would reject a way id written again.
     */
    private synchronized void resetCopy() throws SQLException
    {
        Statement st = null;
        try {
            st = db.createStatement();

            if (recreateTempTable) {
                log("recreateTempTable.....");
                st.executeUpdate("drop table "+tmpTableName);
                init(false);
                recreateTempTable = false;
            }
            else {
                st.executeUpdate("truncate "+tmpTableName);
            }
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (SQLException sql) {
                    // Don't report.
                }
            }
        }
    }


    /**
     * Applies one batch: flushes cp, counts the rows for the log, updates osm_way by joining way
     * to tmp.id, commits the transaction and resets the table. It runs after each doOneBit part
     * and once more at the end of doOne.
     */
    private synchronized void commit() throws SQLException
    {
        cp.commit();

        Statement st = null;
        try {
            st = db.createStatement();

            // Counted after cp.commit, so the number includes rows just flushed.
            ResultSet rs = st.executeQuery("select count(*) from "+tmpTableName);
            rs.next();

            log("Update: "+rs.getInt(1));

            rs.close();

            StringBuffer q = new StringBuffer("update osm_way as w set geom=tmp.geom from ")
                .append(tmpTableName)
                .append(" as tmp where w.way=tmp.id");

            log("Q: "+q);

            long t = System.currentTimeMillis();

            // Runs EXPLAIN on the update before executing it so its plan lines can be logged;
            // recreateTempTable is cleared here and then decides how resetCopy empties the table.
            rs = st.executeQuery("explain "+q);
            recreateTempTable = false;
            for (boolean first=false;rs.next();) {
                String s = rs.getString(1);

                if (first) {
                    if (!s.startsWith("Nested Loop")) {
                        recreateTempTable = true;
                    }
                }

                first = false;

                if (recreateTempTable) {
                    log(s);
                }
            }
            rs.close();

            st.executeUpdate(q.toString());

            log("Main wkb set query took: "+(System.currentTimeMillis()-t));
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (SQLException sql) {
                    // Don't report.
                }
            }
        }

        log("DB.commit.");
        // The osm_way update and any status row written earlier in this transaction are committed
        // together.
        db.commit();
        log("DB.commit: finished.");

        // Reached only after a successful update and commit; if either throws, the table keeps its
        // rows.
        resetCopy();
    }

    private final synchronized void init(boolean full) throws SQLException
    {
        Statement st = null;
        try {
            List<String> queries = new ArrayList<String>();

            queries.add(new StringBuffer()
                .append("create TEMPORARY table ")
                .append(tmpTableName)
                .append(" (" +
                    "id bigint not null primary key," +
                    "geom geometry not null)"
                )
                .toString());

            st = db.createStatement();

            for (String q:queries) {
                st.executeUpdate(q);
            }

            if (full) {
                todo = ChunkRow.toProcess(st);
            }
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (SQLException sql) {
                    // Don't report.
                }
            }
        }
    }

    /**
     * Totals for one chunk, summed over every part doOneBit processes; numberOfParts counts the
     * boxes actually resolved.
     */
    private class Stats
    {
        int pg = 0;
        int ls = 0;
        int bd = 0;
        int nodeCacheSize = 0;
        int numberOfParts;
    }

    private void log(String s)
    {
        System.err.println(new Date()+": "+s);
    }

    synchronized boolean doOne() throws SQLException
    {
        // Index of the last element; it is -1 when the list is empty.
        int sz = todo.size() - 1;
        if (sz < 0) {
            return false;
        }

        Statement st = null;
        try {
            long t = System.currentTimeMillis();

            doing = todo.remove(sz);

            // Bad ways are only logged; each resolved geometry is written through cp as one row
            // (id, geom).
            WkbCallback callback = new WkbCallback() {
                public void unavailable(long id,String message)
                {
                    log("BAD: "+id+"  "+message);
                    System.err.println("BAD: "+id+"  "+message);
                }

                public void handleGeometry(long id,byte []wkb) throws SQLException
                {
                    cp.setLong(1,id);
                    cp.setGeometry(2,wkb);
                    cp.write();
                }
            };

            st = db.createStatement();
            Stats stats = new Stats();

            // Box order {xMin, yMin, xMax, yMax} is what quarter and doOneBit index as 0 to 3.
            double []bb =
            {
                doing.xMin,doing.yMin,
                doing.xMax,doing.yMax
            };

            doOneBit(callback,st,stats,bb, 0, false);

            StringBuffer sb = new StringBuffer("update resolve_osm_way set ways=")
                .append(stats.pg+stats.ls+stats.bd)
                .append(",countPolygon=").append(stats.pg)
                .append(",countLinestring=").append(stats.ls)
                .append(",countBad=").append(stats.bd)
                .append(",nodeCache=").append(stats.nodeCacheSize)
                .append(",ms=");

            long ms = System.currentTimeMillis()-t;

            sb.append(ms).append(" where id=").append(doing.id);

            log("OneBit done in "+stats.numberOfParts+" part(s), taking "+ms+"ms.");
            log("UPDATE... "+sb);
            st.executeUpdate(sb.toString());

            commit();

            // Cleared only when the chunk finished without an exception.
            doing = null;
            log("OK-FINISHED (onOne).");
            return true;
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (SQLException sql) {
                    // Don't report.
                }
            }
        }
    }



    /**
     * Returns quarter q of box bb as a new array and leaves bb untouched, so all four calls in
     * doOneBit split the same parent. Example with bb {0,0,10,20}: q0 gives {5,10,10,20}, q1
     * {5,0,10,10}, q2 {0,10,5,20} and q3 {0,0,5,10}. Any q outside 0 to 3 throws.
     */
    private double[] quarter(double []bb,int q)
    {
        bb = new double[] {
            bb[0], bb[1], bb[2], bb[3]
        };

        switch (q) {
        case 0:
            bb[0] += (bb[2] - bb[0]) / 2;
            bb[1] += (bb[3] - bb[1]) / 2;
            return bb;

        case 1:
            bb[0] += (bb[2] - bb[0]) / 2;
            bb[3] -= (bb[3] - bb[1]) / 2;
            return bb;

        case 2:
            bb[2] -= (bb[2] - bb[0]) / 2;
            bb[1] += (bb[3] - bb[1]) / 2;
            return bb;

        case 3:
            bb[2] -= (bb[2] - bb[0]) / 2;
            bb[3] -= (bb[3] - bb[1]) / 2;
            return bb;
        }

        throw new RuntimeException("CODE ERROR: "+q);
    }

    /**
     * Splits bb into quarters while it is not ok and depth is below 5. Boxes at depth 5 are
     * processed whatever Chunk.ok says, so one chunk yields at most 4^5 = 1024 parts.
     * forceBreakdown skips the Chunk.ok check and forces a split. Each processed box loads its
     * ways and nodes, resolves them, adds to stats and commits as its own batch.
     */
    private void doOneBit(
        WkbCallback callback,
        Statement st,
        Stats stats,
        double []bb,
        int depth,
        boolean forceBreakdown
    )
    throws SQLException
    {
        boolean ok;
        if (forceBreakdown) {
            ok = false;
        }
        else {
            ok = Chunk.ok(st,bb);
        }

        System.err.println("ONE ok ? ("+depth+"): "+ok);

        if (!ok && depth < 5) {

            log("doOneBit@"+depth+" [0].");
            doOneBit(callback,st,stats,quarter(bb,0),depth+1,false);
            log("doOneBit@"+depth+" [1].");
            doOneBit(callback,st,stats,quarter(bb,1),depth+1,false);
            log("doOneBit@"+depth+" [2].");
            doOneBit(callback,st,stats,quarter(bb,2),depth+1,false);
            log("doOneBit@"+depth+" [3].");
            doOneBit(callback,st,stats,quarter(bb,3),depth+1,false);
            return;
        }

        long t = System.currentTimeMillis();

        String proposedWaySlice = null;
        StringBuffer sb;
        // The first part creates the temp table from the query and later parts insert into it. The
        // field is set only after the create has run, so a failed create is attempted again next
        // time.
        if (waySlice == null) {
            proposedWaySlice = ("tmp_foo_"+t);
            sb = new StringBuffer("create temporary table ")
                .append(proposedWaySlice).append(" as ");
        }
        else {
            sb = new StringBuffer("insert into ").append(waySlice).append(" ");
        }

        // Selects ways whose first node lies in the box: && tests bounding-box overlap, and the
        // LINESTRING from (xMin yMin) to (xMax yMax) has bb as its bounding box.
        sb
            .append("select way,nodes from osm_way,osm_node where osm_way.firstnode=osm_node.node " +
                "and osm_node.geom && st_geomfromtext('LINESTRING(")
            .append(bb[0]).append(" ").append(bb[1])
            .append(",")
            .append(bb[2]).append(" ").append(bb[3])
            .append(")')");

        String query1 = sb.toString();

        // Collects coordinates of every node referenced by any way in the slice, so Resolve needs
        // no further queries.
        sb = new StringBuffer(
                "select node,st_x(geom),st_y(geom) from osm_node n where n.node in (" +
                "select unnest(nodes) from ");

        if (proposedWaySlice != null) {
            sb.append(proposedWaySlice).append(")");
        }
        else {
            sb.append(waySlice).append(")");
        }
        String query2part = sb.toString();

        String proposedNodeCache = null;

        if (nodeCache == null) {
            proposedNodeCache = ("tmp_nodeCache_"+t);
            sb = new StringBuffer("create temporary table ")
                .append(proposedNodeCache).append(" as ");
        }
        else {
            sb = new StringBuffer("insert into ").append(nodeCache).append(" ");
        }

        sb.append(query2part);

        String query2 = sb.toString();
        log("EX-Q1: "+query1);
        st.executeUpdate(query1);
        if (proposedWaySlice != null) {
            waySlice = proposedWaySlice;
        }


        log("EX-2: "+query2);
        st.executeUpdate(query2);
        if (proposedNodeCache != null) {
            nodeCache = proposedNodeCache;
        }

        log("Resolving ... ");

        // Resolve reads the whole node cache into memory before any way is resolved.
        ResultSet rs = st.executeQuery("select node,st_x,st_y from "+nodeCache);
        Resolve r = new Resolve(rs);

        rs.close();

        log("created.");

        rs = st.executeQuery("select way,nodes from "+waySlice);

        r.resolve(rs,callback);
        rs.close();
        log("resolved.");

        stats.pg += r.getPolygonCount();
        stats.ls += r.getLinestringCount();
        stats.bd += r.getBadCount();
        stats.nodeCacheSize += r.getNodeCacheSize();
        stats.numberOfParts ++;

        r = null;

        log("truncate TABLES... ");
        // Both tables are emptied so the next part holds only its own box; the tables themselves
        // are reused.
        st.executeUpdate("truncate table "+nodeCache);
        st.executeUpdate("truncate table "+waySlice);

        // Each part is committed as its own batch, so its geometries are in osm_way before the
        // next box starts.
        commit();
        log("commit done(bit)"+sb+"   for "+doing.id);
    }

//----------------------- statics ---------------------------------------- ---

    public static void main(String [] args)
    throws Exception
    {
        Connection db = null;

        try {
            Class.forName("org.postgresql.Driver");

            db = DriverManager.getConnection(
                System.getProperty("osm.db.url", "jdbc:postgresql://db.example/osm"),
                System.getProperty("osm.db.user", "postgres"),
                System.getProperty("osm.db.password", "PASSWORD"));

            // Any argument only constructs Chunk and skips resolving.
            if (args.length > 0) {
                new Chunk(db.createStatement());
            }
            else {
                OsmWayResolve osm = new OsmWayResolve(db);

                while (osm.doOne()) {
                    // each call processes one chunk until none remain
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (db != null) {
                    db.close();
                }
            }
            catch (SQLException e) {
                System.err.println("DB close bad.");
            }
        }
    }
}
