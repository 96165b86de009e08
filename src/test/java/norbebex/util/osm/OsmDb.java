package norbebex.util.osm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import norbebex.util.osm.wayresolve.OsmWayResolve;

/**
 * Test helper: a schema of its own, made anew, in the database that db/setup.sh creates, and the
 * README's steps run through the programs' main methods against it.
 */
public class OsmDb {
    static final String URL = "jdbc:postgresql://127.0.0.1/osm";
    static final String USER = "postgres";
    static final String PASSWORD = "postgres";

    public final Connection db;

    public OsmDb(String schema) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
                Statement st = c.createStatement()) {
            st.execute("drop schema if exists " + schema + " cascade");
            st.execute("create schema " + schema);
        }
        String url = URL + "?currentSchema=" + schema + ",public";
        System.setProperty("osm.db.url", url);
        System.setProperty("osm.db.user", USER);
        System.setProperty("osm.db.password", PASSWORD);
        db = DriverManager.getConnection(url, USER, PASSWORD);
    }

    public void importOsm(String xml) throws Exception {
        File f = File.createTempFile("import", ".osm");
        f.deleteOnExit();
        Files.writeString(f.toPath(), xml);
        OsmImport.main(new String[] {f.getPath()});
    }

    /** Applies db/osm_indexes.sql, as the README does after the import. */
    public void indexes() throws Exception {
        execute(Files.readString(Path.of("db/osm_indexes.sql")));
    }

    /** Runs the region script that OsmWayResolve prints when given an argument. */
    public String regions() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        System.setOut(new PrintStream(script, true, StandardCharsets.UTF_8));
        try {
            OsmWayResolve.main(new String[] {"regions"});
        } finally {
            System.setOut(stdout);
        }
        String sql = script.toString(StandardCharsets.UTF_8);
        execute(sql);
        return sql;
    }

    public void execute(String sql) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.execute(sql);
        }
    }

    /** The first column of the first row, as text. */
    public String one(String sql) throws SQLException {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : "no row";
        }
    }

    /**
     * An n × n grid of nodes 0.02 degrees apart from 10.001/50.001, node i*n+j+1 at column i, row
     * j, and a closed way per cell, with the id of its first node plus 100000.
     */
    public static String grid(int n) {
        StringBuilder sb = new StringBuilder();
        String a = " version=\"1\" changeset=\"1\" uid=\"1\" timestamp=\"2020-01-01T00:00:00Z\"";
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                sb.append(String.format(Locale.ROOT, "<node id=\"%d\"%s lon=\"%.3f\" lat=\"%.3f\"/>%n",
                    i * n + j + 1, a, 10.001 + i * 0.02, 50.001 + j * 0.02));
            }
        }
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - 1; j++) {
                int id = i * n + j + 1;
                sb.append(way(100000 + id, id, id + n, id + n + 1, id + 1, id));
            }
        }
        return sb.toString();
    }

    public static String way(int id, int... nodes) {
        StringBuilder sb = new StringBuilder("<way id=\"" + id
            + "\" version=\"1\" changeset=\"1\" uid=\"1\" timestamp=\"2020-01-01T00:00:00Z\">");
        for (int n : nodes) {
            sb.append("<nd ref=\"").append(n).append("\"/>");
        }
        return sb.append("</way>\n").toString();
    }
}
