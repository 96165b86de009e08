/*
 * Resolves the geometry of multipolygon relations from their way members and writes it back to
 * osm_relation. doSome reads the way members of every relation whose geom is still null, ordered
 * by relation, and hands each relation's members to dealWith. dealWith joins them with
 * WkbConverter and streams the result into the staging table osm_rel_cp through PgCopy.
 * updateFromGeneratedGeometries then copies staged geometries into osm_relation and empties the
 * staging table. main runs that pair over successive ranges of relation ids on one connection with
 * autocommit off.
 */
package norbebex.util.osm.relation;

import norbebex.api2.server.NorbeBexException;
import norbebex.encoder.vector.WkbConverter;
import norbebex.util.db.PgCopy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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

@SuppressWarnings("SpellCheckingInspection")
public class OsmRelationResolve {
    final Connection db;
    CopyManager copyManager;
    /**
     * Streams (id, geom) rows into osm_rel_cp; it is assigned last in the constructor, so code
     * reached from the constructor before that line must not use it.
     */
    private final PgCopy cp;

    OsmRelationResolve(Connection db) throws SQLException {
        this.db = db;
        copyManager = new CopyManager((BaseConnection)db);
        // With autocommit off, staged rows and each copy-back with its truncate stay in one
        // transaction until commit or updateFromGeneratedGeometries commits explicitly.
        db.setAutoCommit(false);
        // init must come first because updateFromGeneratedGeometries reads and updates osm_rel_cp;
        // running the update here applies any rows already staged before new ones are copied in.
        init();
        updateFromGeneratedGeometries();
        cp = new PgCopy(copyManager, "osm_rel_cp", new String[]{"id", "geom"});
    }

    /**
     * Creates the staging table if it is absent; id is the primary key, so one relation can be
     * staged at most once until the table is truncated.
     */
    private final synchronized void init() throws SQLException {
        Statement st = null;
        try {
            List<String> queries = new ArrayList<>();

            queries.add(new StringBuffer().append("create table if not exists osm_rel_cp").append(
                    " (id bigint not null primary key,")
                    .append("geom geometry not null)")
                    .toString()
            );

            st = db.createStatement();
            for (String q : queries) {
                st.executeUpdate(q);
            }

        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql) {
                }
            }
        }
    }

    /**
     * Logs the staged row count, sets osm_relation.geom from osm_rel_cp by matching relation to
     * id, then truncates the staging table and commits both steps together. Relations without a
     * staged row keep their geom.
     */
    private synchronized void updateFromGeneratedGeometries() throws SQLException {

        Statement st = null;
        try {
            st = db.createStatement();
            ResultSet rs = st.executeQuery("select count(*) from osm_rel_cp");
            rs.next();
            log("Update: " + rs.getInt(1));
            rs.close();

            StringBuffer q = new StringBuffer("update osm_relation as r set geom=tmp.geom from ")
                    .append("osm_rel_cp").append(" as tmp where r.relation=tmp.id");

            log("Q: " + q);
            long t = System.currentTimeMillis();
            st.close();
            st = db.createStatement();
            st.executeUpdate(q.toString());
            log("Copy back took took: " + (System.currentTimeMillis() - t));
            // Truncating after the update keeps already applied ids from clashing with the primary
            // key when the same relations are staged again.
            st.executeUpdate("truncate osm_rel_cp");
            db.commit();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql) {
                }
            }
        }
    }


    /**
     * The PgCopy stream is committed first, then the connection's transaction, so the database
     * commit comes after the last copied row.
     */
    private synchronized void commit() throws SQLException {
        log("PgCopy.commit.");
        cp.commit();
        log("DB.commit.");
        db.commit();
        log("DB.commit: finished.");
    }

    /**
     * Writes to standard error with a timestamp prefix; results and errors from dealWith go to
     * standard output instead.
     */
    private void log(String s) {
        System.err.println(new Date() + ": " + s);
    }

    /**
     * Only way members (type 'w') of relations tagged type=multipolygon are read, each with its
     * WKB and its first and last node ids, which dealWith uses to chain ways into rings.
     */
    synchronized void doSome(String extraWhere) throws SQLException, Exception {
        StringBuffer sb = new StringBuffer("select ")
                .append("r.relation, idx, role, ST_ASBINARY(w.geom)")
                .append(", w.way, w.nodes[1], w.nodes[array_length(w.nodes,1)]")
                .append(",membertypes")
                .append(" from osm_relation r, osm_relation_member m, osm_way w where r.relation=m.relation and type='w' and ref=w.way and r.tagother->'type'='multipolygon' ");
        // extraWhere is appended raw after the fixed conditions, so it must begin with "and"; main
        // passes an id range here.
        sb.append(extraWhere);
        // Skipping relations that already have a geom means staged but not yet copied-back
        // relations are selected again, so updateFromGeneratedGeometries must run before the same
        // range is repeated.
        sb.append(" and r.geom is null order by r.relation");

        log("Query: " + sb);

        Statement st = null;
        try {
            long ts = System.currentTimeMillis();
            st = db.createStatement();
            ResultSet rs = st.executeQuery(sb.toString());
            // Relation ids are not negative here, so the first row always starts a new group;
            // parts is still empty then, so nothing is flushed.
            long currentRelation = -1;
            ArrayList<WkbConverter.PolygonPart> parts = new ArrayList<>();
            while (rs.next()) {
                long relation = rs.getLong(1);
                Member p = new Member();
                p.idx = rs.getInt(2);
                p.role = rs.getString(3);
                p.wkb = rs.getBytes(4);
                p.way = rs.getLong(5);
                p.firstNode = rs.getLong(6);
                p.lastNode = rs.getLong(7);
                int memberTypes = rs.getInt(8);

                // rows are ordered by relation; flush the collected parts when it changes
                if (currentRelation != relation) {
                    if (parts.size() > 0) {
                        dealWith(currentRelation, parts);
                    }
                    currentRelation = relation;
                    parts = new ArrayList<>();
                }

                parts.add(p);
            }
            rs.close();
            // The last relation has no following row to trigger the flush inside the loop, so it
            // is handled here.
            if (parts.size() > 0) {
                dealWith(currentRelation, parts);
            }
            commit();

            log("OK-FINISHED (doSome).");

        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql) {
                }
            }
        }
    }


    /**
     * One way member of a relation: its position idx in the relation, its role, its geometry as
     * WKB, and its end node ids, which serve as the joinable endpoint references.
     */
    class Member implements WkbConverter.PolygonPart {
        int idx;
        String role;
        byte[] wkb;
        long way;
        long firstNode;
        long lastNode;

        @Override
        public byte[] getWkb() {
            return wkb;
        }

        @Override
        public Object getStartPointReference() {
            return firstNode;
        }

        @Override
        public Object getEndPointReference() {
            return lastNode;
        }

        @Override
        public Object getReference() {
            // Yields text such as "42 (7/9) outer idx=3" for way 42 running from node 7 to node 9.
            return toString();
        }

        public String toString() {
            return way + " (" + firstNode + "/" + lastNode + ") "
                    + role + " idx=" + idx;
        }

        @Override
        public int compareTo(WkbConverter.PolygonPart p) {
            return compare(this, p);
        }

        /**
         * Orders by idx, then way, then first node, then last node; nulls sort first. Both parts
         * must be Member objects, otherwise the cast throws ClassCastException.
         */
        public int compare(WkbConverter.PolygonPart o1, WkbConverter.PolygonPart o2) {

            if (o1 == null) {
                return o2 == null ? 0 : -1;
            } else if (o2 == null) {
                return 1;
            }
            Member m1 = (Member) o1;
            Member m2 = (Member) o2;
            if (m1.idx != m2.idx) {
                return m1.idx - m2.idx;
            }
            if (m1.way != m2.way) {
                return Long.compare(m1.way, m2.way);
            }

            if (m1.firstNode != m2.firstNode) {
                return Long.compare(m1.firstNode, m2.firstNode);
            }
            if (m1.lastNode != m2.lastNode) {
                return Long.compare(m1.lastNode, m2.lastNode);
            }
            // Member does not override equals, so this is an identity check; two distinct members
            // equal on all four keys throw the RuntimeException below.
            if (m1.equals(m2)) {
                return 0;
            }
            throw new RuntimeException("Comparator not complete.");
        }

    }

    private void dealWith(long relation, ArrayList<WkbConverter.PolygonPart> parts)
            throws SQLException, NorbeBexException
    {
        // The joined result may be null; then no geometry is staged and nothing is printed for
        // this relation.
        WkbConverter.MultipolygonByPart multi = WkbConverter.joinPolygonPartsWgs84(parts);
        Object[][][] refs = multi == null ? null : multi.getReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                for (int j = 0; j < refs[i].length; j++) {
                    for (int k = 0; k < refs[i][j].length; k++) {
                        System.out.println("R[" + i + "][" + j + "][" + k + "] = " + refs[i][j][k]);
                    }
                }
            }
        }
        byte[] wkb = multi == null ? null : multi.getWkb();
        // Only a relation that produced WKB gets a staged row; the errors are printed either way.
        if (wkb != null) {
            cp.setLong(1, relation);
            cp.setGeometry(2, wkb);
            cp.write();
        }

        List<String> errors = multi == null ? null : multi.getErrors();
        if (errors != null) {
            for (String e : errors) {
                System.out.println("ERROR: " + e);
            }
        }
    }

    /**
     * Builds a polygon from roles alone, without chaining ways by endpoints: members are split
     * into inner and outer lists and any other role is logged and skipped.
     */
    private void dealWithOld(long relation, ArrayList<Member> parts) throws SQLException {
        System.out.println("DEAL: " + relation);
        byte[][] outer = new byte[parts.size()][];
        byte[][] inner = new byte[parts.size()][];
        int ptrOuter = 0;
        int ptrInner = 0;
        for (Member m : parts) {
            if ("inner".equals(m.role)) {
                inner[ptrInner++] = m.wkb;
            } else if ("outer".equals(m.role)) {
                outer[ptrOuter++] = m.wkb;
            } else {
                System.out.println("Ignoring: " + relation + " idx: " + m.idx + " role: " + m.role);
            }
        }

        byte[] wkb = null;
        // Without inner rings every member must be outer; several outers each need a single ring
        // and become one multipolygon, while a single outer is used unchanged.
        if (ptrInner == 0 && parts.size() != ptrOuter) {
            System.out.println("Failed: " + relation + " no inner");
            return;
        } else if (ptrInner == 0) {
            if (ptrOuter != 1) {
                try {

                    double[][] multi = new double[ptrOuter][];
                    for (int i = 0; i < ptrOuter; i++) {
                        WkbConverter c = new WkbConverter(
                                new DataInputStream(new ByteArrayInputStream(outer[i])), false);
                        multi[i] = c.getSingleRing();
                        if (multi[i] == null) {
                            System.out.println("Failed: " + relation + " multipolygon bad.");
                            return;
                        }
                    }
                    // split interleaved x/y coordinates into separate arrays
                    double[][] multiX = new double[multi.length][];
                    double[][] multiY = new double[multi.length][];
                    for (int i = 0; i < multi.length; i++) {
                        // A ring [1,2, 3,4, 1,2] becomes x [1,3,1] and y [2,4,2]; an odd trailing
                        // value is dropped by the halving.
                        multiX[i] = new double[multi[i].length / 2];
                        multiY[i] = new double[multi[i].length / 2];
                        for (int j = 0; j < multi[i].length; j += 2) {
                            multiX[i][j / 2] = multi[i][j];
                            multiY[i][j / 2] = multi[i][j + 1];
                        }
                    }
                    wkb = WkbConverter.createWkbMultiSingleRingedPolygon(multiX, multiY);
                } catch (Exception e) {
                    System.out.println("Failed: " + relation + " multipolygon failed.");
                    return;
                }
            } else {
                wkb = outer[0];
            }
        }
        // Reached with inner rings present (or no members): at least one outer is required.
        if (ptrOuter < 1) {
            System.out.println("Failed: " + relation + " no outer");
            return;
        } else if (wkb == null) {
            try {
                // Inner rings are only combined with exactly one outer; an exception while
                // combining leaves wkb null and logs the failure below.
                if (ptrOuter != 1) {
                    System.out.println("Failed: " + relation + " multi outer with inner");
                    return;
                }
                wkb = WkbConverter.combineToWkbRingedPolygon(outer[0], inner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (wkb == null) {
            System.out.println("Failed: " + relation + " wkb");
        } else {
            cp.setLong(1, relation);
            cp.setGeometry(2, wkb);
            cp.write();
        }
    }

    /**
     * Connection settings come from the system properties osm.db.url, osm.db.user and
     * osm.db.password, each with a built-in default.
     */
    public static void main(String[] args) throws Exception {
        Connection db = null;

        try {
            try {
                Class.forName("org.postgresql.Driver");
                db = DriverManager.getConnection(
                        System.getProperty("osm.db.url", "jdbc:postgresql://db-host.example/osm"),
                        System.getProperty("osm.db.user", "postgres"),
                        System.getProperty("osm.db.password", "<password>"));
                OsmRelationResolve osm = new OsmRelationResolve(db);
                int step = 100000;
                // Ranges are [i - step, i): from [0, 100000) up to [3800000, 3900000), so
                // relations with ids of 3,900,000 or above are not processed.
                for (int i = step; i < 4000000; i += step) {
                    osm.doSome("and (r.relation<" + i + " and r.relation>=" + (i - step) + ")");
                    osm.updateFromGeneratedGeometries();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLException e) {
                System.err.println("DB close bad.");
            }
        }
    }
}
