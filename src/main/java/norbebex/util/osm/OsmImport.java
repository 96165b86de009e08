/*
 * Streams an OSM XML dump into PostgreSQL. main opens a connection, creates the changeset, tag,
 * node, way, relation and relation-member tables, and prepares one PgCopy bulk writer per table.
 * It then hands the input to OsmRaw, which calls back handleChangeset, handleNode, handleWay and
 * handleRelation for parsed elements. Each handler fills its writer's columns by 1-based position,
 * writes a row, and commits all writers and the transaction after every million rows of its kind.
 * Tags whose key is in a fixed set of classifying keys are stored once in osm_tag, referenced by
 * id and cached in memory; other tags go into an hstore column.
 */
package norbebex.util.osm;

import norbebex.encoder.vector.WkbConverter;
import norbebex.util.db.PgCopy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamReader;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Implements OsmRaw.Callback so OsmRaw can push each parsed element here; a handler whose writer
 * was never prepared skips the database work and only advances its count.
 */
public class OsmImport implements OsmTagClass, OsmRaw.Callback {

  /**
   * Keys whose tags make up a tag class, tested with contains on the tag key; tags with these keys
   * go to osm_tag, all others to the tagother hstore.
   */
  Set tagClassSet = new HashSet();
  /**
   * Rows written per element kind; zero marks the first row, which logs the start time, and each
   * multiple of one million triggers a commit.
   */
  long changesetsImported = 0;
  long nodesImported = 0;
  long waysImported = 0;
  long relationsImported = 0;

  final Connection db;

  /**
   * Elements seen per kind, whether imported or not; used only for the progress lines printed
   * every hundred million.
   */
  long countChangesets;
  long countNodes;
  long countWays;
  long countRelations;

  CopyManager copyManager;

  /**
   * One bulk writer per target table; each stays null until its prepare method runs, and null
   * means that element kind is not imported.
   */
  PgCopy nodeCp;
  PgCopy wayCp;
  PgCopy relationCp;
  PgCopy relationMemberCp;
  PgCopy changesetCp;

  /**
   * Look up and insert osm_tag rows by an hstore built from parallel key and value arrays; built
   * by prepareTagClass, and getTagClass uses them without a null check.
   */
  PreparedStatement tagPsSelect;
  PreparedStatement tagPsInsert;

  /**
   * Fills the tag-key set, then binds the connection and turns autocommit off.
   */
  OsmImport(Connection db) throws SQLException {
    tagClassSet.add("aerialway");
    tagClassSet.add("aeroway");
    tagClassSet.add("amenity");
    tagClassSet.add("barrier");
    tagClassSet.add("boundary");
    tagClassSet.add("building");
    tagClassSet.add("craft");
    tagClassSet.add("emergency");
    tagClassSet.add("geological");
    tagClassSet.add("highway");
    tagClassSet.add("historic");
    tagClassSet.add("landuse");
    tagClassSet.add("leisure");
    tagClassSet.add("man_made");
    tagClassSet.add("military");
    tagClassSet.add("natural");
    tagClassSet.add("office");
    tagClassSet.add("place");
    tagClassSet.add("power");
    tagClassSet.add("public_transport");
    tagClassSet.add("railway");
    tagClassSet.add("route");
    tagClassSet.add("shop");
    tagClassSet.add("sport");
    tagClassSet.add("tourism");
    tagClassSet.add("waterway");

    tagClassSet.add("area");
    tagClassSet.add("bridge");
    tagClassSet.add("covered");
    tagClassSet.add("crossing");
    tagClassSet.add("cutting");
    tagClassSet.add("disused");
    tagClassSet.add("drive_through");
    tagClassSet.add("drive_in");
    tagClassSet.add("embankment");
    tagClassSet.add("fire_object:type");
    tagClassSet.add("fire_rank");
    tagClassSet.add("layer");
    tagClassSet.add("narrow");
    tagClassSet.add("tunnel");
    tagClassSet.add("toilets:wheelchair");
    tagClassSet.add("wheelchair");
    tagClassSet.add("wood");
    tagClassSet.add("agricultural");

    tagClassSet.add("access");
    tagClassSet.add("atv");
    tagClassSet.add("bdouble");
    tagClassSet.add("bicycle");
    tagClassSet.add("boat");
    tagClassSet.add("emergency");
    tagClassSet.add("foot");
    tagClassSet.add("forestry");
    tagClassSet.add("goods");
    tagClassSet.add("hazmat");
    tagClassSet.add("hgv");
    tagClassSet.add("horse");
    tagClassSet.add("inline_skates");
    tagClassSet.add("lhv");
    tagClassSet.add("mofa");
    tagClassSet.add("moped");
    tagClassSet.add("motorboat");
    tagClassSet.add("motorcar");
    tagClassSet.add("motorcycle");
    tagClassSet.add("motor_vehicle");
    tagClassSet.add("psv");
    tagClassSet.add("roadtrain");
    tagClassSet.add("ski");
    tagClassSet.add("tank");
    tagClassSet.add("vehicle");
    tagClassSet.add("4wd_only");
    tagClassSet.add("noexit");
    tagClassSet.add("oneway");
    tagClassSet.add("toll");
    tagClassSet.add("city_limit");
    
    tagClassSet.add("seamark:type");
    tagClassSet.add("seamark:harbour:category");
    
    tagClassSet.add("fuel:octane_95");
    tagClassSet.add("fuel:octane_98");
    tagClassSet.add("fuel:octane_100");
    tagClassSet.add("religion");
    tagClassSet.add("denomination");
    
    tagClassSet.add("takeaway");
    tagClassSet.add("delivery");
    tagClassSet.add("diet:pescetarian");
    tagClassSet.add("diet:vegetarian");
    tagClassSet.add("diet:lacto_vegetarian");
    tagClassSet.add("diet:ovo_vegetarian");
    tagClassSet.add("diet:vegan");
    tagClassSet.add("diet:fruitarian");
    tagClassSet.add("diet:raw");
    tagClassSet.add("diet:gluten_free");
    tagClassSet.add("diet:dairy_free");
    tagClassSet.add("diet:lactose_free");
    tagClassSet.add("diet:halal");
    tagClassSet.add("diet:kosher");
    
    tagClassSet.add("beer_garden");
    tagClassSet.add("outdoor_seating");
    
    tagClassSet.add("atm");
    tagClassSet.add("male");
    tagClassSet.add("female");
    
    tagClassSet.add("diesel");
    tagClassSet.add("ethanol");
    tagClassSet.add("biodiesel");
    
    tagClassSet.add("traffic_calming");
    
    tagClassSet.add("harbour");
    tagClassSet.add("shelter");
    
    this.db = db;

    // The cast throws ClassCastException unless the connection is a PostgreSQL driver connection.
    copyManager = new CopyManager((BaseConnection) db);



    // With autocommit off, every row written stays in one open transaction until commit is called.
    db.setAutoCommit(false);
  }

  /**
   * Parses timestamps written as date, T, time and a trailing Z, read as UTC; SimpleDateFormat is
   * not thread-safe and this instance is static and shared, so getTimestamp must not run on
   * several threads at once.
   */
  private final static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  static {
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Returns null for a missing attribute so callers can write SQL NULL; a string not matching the
   * pattern throws ParseException, which the handlers rethrow unchecked.
   */
  Timestamp getTimestamp(String s) throws ParseException {
    if (s==null) return null;
    Date d = df.parse(s);
    return new Timestamp(d.getTime());
  }

  /**
   * Creates the six tables with plain create table, so it throws SQLException if one already
   * exists, leaving earlier ones created but uncommitted; the geometry and hstore types need the
   * PostGIS and hstore extensions.
   */
  synchronized void createTables() throws SQLException {
		Statement st = null;
		try {
			List<String> queries = new ArrayList<>();

      // bbox is nullable because handleChangeset writes null when any of the four bounds is
      // missing or unparseable.
      queries.add(
        new StringBuffer()
          .append("create table osm_changeset (")
          .append("changeset bigint not null")
          .append(", osm_user varchar(255) default null")
          .append(", uid int default null")
          .append(", num_changes int not null")
          .append(", created_at timestamp not null")
          .append(", closed_at timestamp default null")
          .append(", open boolean not null default false")
          .append(", bbox geometry default null")
          .append(", tags hstore default null")
          .append(", primary key (changeset)")
          .append(")").toString() );


      // Each distinct set of classifying tags is stored once; unique(attributes) backs the
      // select-then-insert in getTagClass.
      queries.add(
        new StringBuffer()
          .append("create table osm_tag (")
          .append("tag serial,")
          .append("attributes hstore,")
          .append("unique(attributes),")
          .append("primary key (tag)")
          .append(")")
          .toString());

      // tagClass points to the shared osm_tag row; tagOther holds the remaining tags.
      queries.add(
        new StringBuffer()
          .append("create table osm_node (")
          .append("node bigint")
          .append(", visible boolean not null default true")
          .append(", version int not null")
          .append(", changeset bigint not null")
          .append(", uid int not null")
          .append(", osm_timestamp timestamp not null")
          .append(", geom geometry not null")
          .append(", tagClass int references osm_tag(tag)")
          .append(", tagOther hstore default null")
          .append(", primary key (node)")
          .append(")")
          .toString());

      // nodes keeps the ordered node ids and firstNode repeats the first of them; geom is nullable
      // and handleWay does not write it.
      queries.add(
        new StringBuffer()
          .append("create table osm_way (")
          .append("way bigint")
          .append(", visible boolean not null default true")
          .append(", version int not null")
          .append(", changeset bigint not null")
          .append(", uid int not null")
          .append(", osm_timestamp timestamp not null")
          .append(", nodes bigint[] not null")
          .append(", firstNode bigint")
          .append(", geom geometry ")
          .append(", tagClass int references osm_tag(tag)")
          .append(", tagOther hstore default null")
          .append(", primary key (way)")
          .append(")")
          .toString());

      // memberTypes is the bit mask built in handleRelation: 1 node, 2 way, 4 relation;
      // handleRelation writes no geom and NULL into both alt columns.
      queries.add(
        new StringBuffer()
          .append("create table osm_relation (")
          .append("relation bigint")
          .append(", visible boolean not null default true")
          .append(", version int not null")
          .append(", changeset bigint not null")
          .append(", uid int not null")
          .append(", osm_timestamp timestamp not null")
          .append(", geom geometry")
          .append(", tagClass int references osm_tag(tag)")
          .append(", tagOther hstore default null")
          .append(", memberTypes int not null")
          .append(", altTagClass int references osm_tag(tag)")
          .append(", altTagOther hstore default null")
          .append(", primary key (relation)")
          .append(")")
          .toString());

      // One row per member, ordered within its relation by idx; surrogate_id is filled by its
      // sequence because the member writer does not list it.
      queries.add(
        new StringBuffer()
          .append("create table osm_relation_member (")
          .append("surrogate_id bigserial ")
          .append(", relation bigint references osm_relation(relation)")
          .append(", idx int not null")
          .append(", type char(1) not null")
          .append(", ref bigint not null")
          .append(", role varchar(255) ")
          .append(")")
          .toString());


			// All statements run on one statement object inside the open transaction; main commits
			// them afterwards.
			st = db.createStatement();
			for (String q : queries)
				st.executeUpdate(q);
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown by a create
			// statement.
			if (st != null)
				try {
					st.close();
				} catch (SQLException sql) {
					;
				}
		}

  }




  /**
   * Each prepare method builds its writer only once, and its column list fixes the 1-based
   * positions the matching handler uses.
   */
  synchronized void prepareChangesetImport() throws SQLException {
    if (changesetCp == null)
      changesetCp = new PgCopy(copyManager,
	"osm_changeset",
	new String[]{"changeset",
			"osm_user",
			"uid",
			"num_changes",
			"created_at",
			"closed_at",
			"open",
			"bbox",
			"tags"});
  }


  /**
   * Both statements pass key and value text arrays to hstore(text[], text[]); the select returns
   * an existing id, the insert returns the new serial id.
   */
  synchronized void prepareTagClass() throws SQLException {
    if (tagPsSelect == null)
      tagPsSelect = db.prepareStatement(
	"select tag from osm_tag where attributes = hstore(?,?)");

    if (tagPsInsert == null)
      tagPsInsert = db.prepareStatement(
	"insert into osm_tag (attributes) values (hstore(?,?)) RETURNING tag");
  }

  /**
   * Node import needs the tag statements because handleNode calls getTagClass.
   */
  synchronized void prepareNodeImport() throws SQLException {
    prepareTagClass();
    if (nodeCp == null)
      nodeCp = new PgCopy(copyManager,
	"osm_node",
	new String[]{"node",
		     "visible",
		     "version",
		     "changeset",
		     "uid",
		     "osm_timestamp",
		     "geom",
		     "tagclass",
		     "tagother"});
  }


  /**
   * Column order puts nodes at 7 and firstNode at 8, matching the positions handleWay sets.
   */
  synchronized void prepareWayImport() throws SQLException {
    prepareTagClass();
    if (wayCp == null)
      wayCp = new PgCopy(copyManager,
	"osm_way",
	new String[]{"way",
		     "visible",
		     "version",
		     "changeset",
		     "uid",
		     "osm_timestamp",
		     "nodes",
		     "firstNode",
		     "tagclass",
		     "tagother"});
  }

  /**
   * Builds the relation and member writers together; handleRelation imports nothing unless both
   * exist.
   */
  synchronized void prepareRelationImport() throws SQLException {
    prepareTagClass();
    if (relationCp == null)
      relationCp = new PgCopy(copyManager,
	"osm_relation",
	new String[]{"relation",
		     "visible",
		     "version",
		     "changeset",
		     "uid",
		     "osm_timestamp",
		     "tagclass",
		     "tagother",
		     "membertypes",
		     "alttagclass",
		     "alttagother"});
    if (relationMemberCp == null)
      relationMemberCp = new PgCopy(copyManager,
	"osm_relation_member",
	new String[]{"relation",
		     "idx",
		     "type",
		     "ref",
		     "role"});

  }

  /**
   * Prints the number of nodes inside a box spanning -180 to 180 and -90 to 90.
   */
  void printWorldNodeCount() throws SQLException {
    OsmNodeStats stats = new OsmNodeStats(db.createStatement());

    double bb[] = {-180, -90, 180, 90};
    System.err.println("  " + stats.getNumNodes(bb));
  }


  /**
   * Commits each prepared writer before committing the connection; the writers share this
   * connection, so the database commit covers rows from all of them.
   */
  synchronized void commit() throws SQLException {
    if (changesetCp!=null)
      changesetCp.commit();
    if (nodeCp!=null)
      nodeCp.commit();
    if (wayCp!=null)
      wayCp.commit();
    if (relationCp!=null)
      relationCp.commit();
    if (relationMemberCp!=null)
      relationMemberCp.commit();
    db.commit();
  }

  /**
   * Closes the tag statements, nulling each field only after its close succeeds, then optionally
   * the connection; it keeps going after a failure and rethrows the last SQLException at the end.
   * The PgCopy writers are not closed here.
   */
  synchronized void close(boolean closeConnection) throws SQLException {
    SQLException t=null;
    int i=0;
    PreparedStatement close[] = new PreparedStatement[]{
      null, tagPsSelect, tagPsInsert, null, null
    };
    for (; i<close.length; i++)
      if (close[i]!=null) {
	try {
	  close[i].close();
	  switch (i) {
	    case 1: tagPsSelect = null; break;
	    case 2: tagPsInsert = null; break;
	  }
	} catch (SQLException sql) {t=sql;}
      }

    if (closeConnection)
      try {
	db.close();
      } catch (SQLException sql) {t=sql;}

    if (t!=null) throw t;
  }


  /**
   * Maps each tag-class map to its osm_tag id so repeated combinations skip the database; it gains
   * one entry per distinct combination and is never cleared.
   */
  private Map<CachedHashMap, Integer> tagCache = new HashMap<CachedHashMap, Integer>();

  /**
   * Copies the map into a read-only CachedHashMap and checks the cache; on a miss it selects the
   * osm_tag row with the same hstore and inserts one if none exists. The whole lookup holds the
   * cache lock, so two threads cannot both insert the same combination. SQL errors are rethrown
   * unchecked.
   */
  public int getTagClass(HashMap<String, String> tags) {
    CachedHashMap tmp = new CachedHashMap(tags);

    synchronized (tagCache) {
      Integer ret = tagCache.get(tmp);
      if (ret != null) return ret;

      try {
        String[][] hs = tmp.getTagHStore();

        // Keys and values are passed as two parallel text arrays in the map's iteration order, the
        // form hstore(text[], text[]) takes.
        Array k = db.createArrayOf("text", hs[0]);
        Array v = db.createArrayOf("text", hs[1]);

        tagPsSelect.setArray(1, k);
        tagPsSelect.setArray(2, v);

        ResultSet rs = tagPsSelect.executeQuery();

        if (rs.next())
          ret = rs.getInt(1);

        // A second row would break the unique attributes constraint, so it is treated as
        // corruption.
        if (rs.next())
          throw new RuntimeException("DB integrity issue.");

        rs.close();
        // Insert with RETURNING yields the new serial id; the row is in the current transaction,
        // so later selects on this connection see it before commit.
        if (ret == null) {
          tagPsInsert.setArray(1, k);
          tagPsInsert.setArray(2, v);

          rs = tagPsInsert.executeQuery();

          rs.next();
          ret = rs.getInt("tag");
          rs.close();
        }

      } catch (SQLException sql) {
        throw new RuntimeException("SQL", sql);
      }

      // Cached only after a successful select or insert; an exception leaves the cache unchanged.
      tagCache.put(tmp, ret);
      return ret;
    }
  } //HashMap<String, String>


  /**
   * Keeps only tags whose key is in tagClassSet and returns null when there are no tags or none
   * qualify, which handlers write as NULL tagClass; a repeated key keeps its last value. Example:
   * highway=residential and name=Main St give the class map {highway=residential}.
   */
  public Integer getTagClass(List<OsmRaw.Tag> tags) throws SQLException {
    if (tags == null || tags.size() == 0) return null;

    HashMap<String, String> t = new HashMap<String, String>();
    Iterator<OsmRaw.Tag> i = tags.iterator();
    while (i.hasNext()) {
      OsmRaw.Tag tag = i.next();
      if (tagClassSet.contains(tag.k))
        t.put(tag.k, tag.v);
    }
    if (t.size() == 0) return null;

    return getTagClass(t);
  }

  /**
   * Read-only tag map used as a cache key: the hash is computed once, and put, remove and clear
   * throw, so the stored hash cannot go stale while the map sits in tagCache. Equality is
   * inherited from HashMap, so maps with the same entries hit the same cache entry.
   */
  class CachedHashMap extends HashMap<String, String> {
    final int hashCode;

    CachedHashMap(HashMap<String, String> map) {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        // super.put bypasses the overridden put, which would throw.
        super.put(entry.getKey(), entry.getValue());
      }
      // Computed after all entries are in, so it equals the hash HashMap would compute for the
      // same contents.
      hashCode = super.hashCode();
    }

    private void readOnly() {
      throw new RuntimeException("Read only map.");
    }

    @Override
    public String put(String key, String value) {
      readOnly();
      return null;
    }

    @Override
    public String remove(Object key) {
      readOnly();
      return null;
    }

    @Override
    public void clear() {
      readOnly();
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    /**
     * Splits the entries into keys in row 0 and values in row 1 at matching indexes.
     */
    private String[][] getTagHStore() {
      String[][] ret = new String[2][size()];

      int count = 0;
      for (Map.Entry<String, String> entry : entrySet()) {
        ret[0][count] = entry.getKey();
        ret[1][count] = entry.getValue();
        count++;
      }
      return ret;
    }
  } //CachedHashMap

  /**
   * Two passes: the first counts tags whose key membership matches forClass, the second fills
   * arrays of exactly that size. With no match both rows stay null rather than empty. Example:
   * tags highway and name with forClass false give [[name],[its value]]; repeated keys are all
   * kept.
   */
  String[][] getTagHStore(List<OsmRaw.Tag> tags, boolean forClass) {
    String ret[][] = new String[2][];

    int count = 0;
    for (OsmRaw.Tag t : tags) {
      // false keeps keys outside tagClassSet, true keeps keys in it.
      if (tagClassSet.contains(t.k) != forClass) continue;
      count++;
    }
    if (count > 0) {
      ret[0] = new String[count];
      ret[1] = new String[count];

      count = 0;
      for (OsmRaw.Tag t : tags) {
        String key = t.k;
        if (tagClassSet.contains(key)!=forClass) continue;
        ret[0][count] = key;
        ret[1][count] = t.v;
        count++;
      }
    }
    return ret;
  }

  /**
   * Copies every tag unfiltered, used for changesets, which get no tag class; an empty list gives
   * two empty arrays.
   */
  String[][] getTagHStore(List<OsmRaw.Tag> tags) {
    String ret[][] = new String[2][tags.size()];

    int count = 0;
    for (OsmRaw.Tag t : tags) {
      ret[0][count] = t.k;
      ret[1][count] = t.v;
      count++;
    }
    return ret;
  }


  /**
   * Writes one changeset row in the writer's column order. id and num_changes must be numeric:
   * Long.parseLong and Integer.parseInt throw NumberFormatException otherwise, and that exception
   * is not caught here.
   */
  public void handleChangeset(OsmRaw.Changeset cs) {
    if (changesetCp != null) {
      try {
	if (changesetsImported == 0)
	  System.err.println("TIME: Changeset import started: " + new Date());

	long changesetID = Long.parseLong(cs.attr.get("id"));
	changesetCp.setLong(1, changesetID);

	String tmp = cs.attr.get("user");
	if (tmp == null)
	  changesetCp.setNull(2, Types.VARCHAR);
	else
	  changesetCp.setString(2, tmp);

	tmp = cs.attr.get("uid");
	if (tmp == null)
	  changesetCp.setNull(3, Types.INTEGER);
	else
	  changesetCp.setInt(3, Integer.parseInt(tmp));

	changesetCp.setInt(4, Integer.parseInt(cs.attr.get("num_changes")));
	changesetCp.setTimestamp(5, getTimestamp(cs.attr.get("created_at")));

        Timestamp ts = getTimestamp(cs.attr.get("closed_at"));
        if (ts == null) changesetCp.setNull(6, Types.TIMESTAMP);
        else changesetCp.setTimestamp(6, ts);

	// Only the exact string true counts as open; a missing attribute gives false.
	changesetCp.setBoolean(7, "true".equals(cs.attr.get("open")));

	// The bounds become a closed rectangle; if any bound is missing or unparseable, the exception
	// is swallowed and wkb stays null, so bbox is written as null.
	byte[] wkb = null;
	try {
	  double bb[] = {
            Double.parseDouble(cs.attr.get("min_lon")),
            Double.parseDouble(cs.attr.get("min_lat")),
            Double.parseDouble(cs.attr.get("max_lon")),
            Double.parseDouble(cs.attr.get("max_lat"))
          };

          // Corners run min/min, min/max, max/max, max/min and back to the start to close the
          // ring: for lon 1..3 and lat 2..4, x is 1,1,3,3,1 and y is 2,4,4,2,2.
          double x[] = {bb[0], bb[0], bb[2], bb[2], bb[0]};
          double y[] = {bb[1], bb[3], bb[3], bb[1], bb[1]};

          wkb = WkbConverter.createWkbSingleRingedPolygon(x,y);
        } catch (Exception e) {
        }

        changesetCp.setGeometry(8, wkb);

        String tags[][] = getTagHStore(cs.tags);
        changesetCp.setHStore(9, tags);

        changesetCp.write();
        changesetsImported++;
        // Every millionth changeset triggers a full commit of all writers, bounding the size of
        // the open transaction.
        if (changesetsImported % 1000000L == 0L) {
          commit();
          System.out.println("Imported changeset count: " + changesetsImported);
        }
      } catch (ParseException pe) {
        pe.printStackTrace();
        throw new RuntimeException("PE", pe);
      } catch (SQLException sql) {
        sql.printStackTrace();
        throw new RuntimeException("SQL", sql);
      }
    } //if import

    // Checked before the increment, so the first element logs 0, then every hundred millionth.
    if (countChangesets % 100000000L == 0)
      System.err.println("cs count " + countChangesets);
    ++countChangesets;
  }

  public void handleBounds(OsmRaw.Bounds bounds) {
    System.out.println("Bounds: " + bounds);
  }


  boolean first = true;
  boolean firstInsert = true;

  /**
   * Writes one node row: id, visibility, version, changeset, uid, timestamp, point geometry from
   * n.x and n.y, tag class id and remaining tags, matching the columns of prepareNodeImport.
   */
  public void handleNode(OsmRaw.Node n) {
      if (nodeCp != null) {
        try {
	  if (nodesImported == 0)
	    System.err.println("TIME: Node import started: " + new Date());

	  long id = Long.parseLong(n.id);
	  // Both flags start true and are cleared on the first imported node, so each message appears
	  // once.
	  if (first) {
	    System.err.println("First node: " + id);
	    first = false;
	  }
	  if (firstInsert){
	    System.err.println("First insert: " + id);
	    firstInsert=false;
	  }

	  nodeCp.setLong(1, id);
	  nodeCp.setBoolean(2, n.visible);
	  nodeCp.setInt(3, n.version);
	  nodeCp.setLong(4, n.changeset);
	  nodeCp.setInt(5, n.uid);

	  Timestamp ts = getTimestamp(n.timestamp);
	  if (ts == null) nodeCp.setNull(6, Types.TIMESTAMP);
	  else nodeCp.setTimestamp(6, ts);

	  //POINT
	  nodeCp.setGeometry(7, n.x, n.y);

	  // Nodes without classifying tags get NULL; otherwise the lookup may insert into osm_tag
	  // inside the same transaction.
	  Integer tagClass = getTagClass(n.tags);
	  if (tagClass==null) {
            nodeCp.setNull(8, Types.NULL);
	  } else {
            nodeCp.setInt(8, tagClass);
          }

	  // Only tags outside tagClassSet go to tagother, so each tag lands in exactly one of the two
	  // columns.
	  String tags[][] = getTagHStore(n.tags, false);

	  nodeCp.setHStore(9, tags);

	  nodeCp.write();
	  nodesImported++;

          // Every millionth node prints the count and commits all writers.
          boolean c = (nodesImported % 1000000) == 0;
          if (c) System.out.println("Imported node count: " + nodesImported);
          if (c) commit();
        } catch (ParseException pe) {
          pe.printStackTrace();
          throw new RuntimeException("PE", pe);
        } catch (SQLException sql) {
          sql.printStackTrace();
          throw new RuntimeException("SQL", sql);
        }
      } //if import
      if (countNodes % 100000000 == 0)
        System.err.println("nd count " + countNodes + "  at " + new Date(System.currentTimeMillis()));
      ++countNodes;
    }

    /**
     * Writes the same columns as nodes up to the timestamp, then the node id list and its first
     * entry in place of a geometry.
     */
    public void handleWay(OsmRaw.Way way) {
      if (wayCp != null) {
        try {
	  if (waysImported == 0)
	    System.err.println("TIME: Way import started: " + new Date());

	  wayCp.setLong(1, Long.parseLong(way.id));
	  wayCp.setBoolean(2, way.visible);
	  wayCp.setInt(3, way.version);
	  wayCp.setLong(4, way.changeset);
	  wayCp.setInt(5, way.uid);

	  Timestamp ts = getTimestamp(way.timestamp);
	  if (ts == null) wayCp.setNull(6, Types.TIMESTAMP);
	  else wayCp.setTimestamp(6, ts);

          // Node refs arrive as strings and are parsed to longs; a non-numeric ref throws
          // NumberFormatException.
          long nd[] = new long[way.nodes.size()];
          for (int i = 0; i < nd.length; i++)
            nd[i] = Long.parseLong(way.nodes.get(i));
          wayCp.setLongArray(7, nd);
          // firstNode is the first id in the list, or NULL for a way with no nodes.
          if (nd.length == 0)
            wayCp.setNull(8, Types.NULL);
          else
            wayCp.setLong(8, Long.parseLong(way.nodes.get(0)));

	  Integer tagClass = getTagClass(way.tags);
	  if (tagClass == null)
            wayCp.setNull(9, Types.NULL);
	  else
            wayCp.setInt(9, tagClass);

	  String tags[][] = getTagHStore(way.tags, false);

	  wayCp.setHStore(10, tags);

	  wayCp.write();
	  waysImported++;
	  if (waysImported % 1000000 == 0) {
	    System.out.println("Imported way count: " + waysImported);
	    commit();
	  }
        } catch (ParseException pe) {
          pe.printStackTrace();
          throw new RuntimeException("PE", pe);
        } catch (SQLException sql) {
          sql.printStackTrace();
          throw new RuntimeException("SQL", sql);
        }
      } //if import
      if (countWays % 100000000L == 0)
        System.err.println("way count " + countWays);
      ++countWays;
    }

    /**
     * Writes the relation row, then one member row per member, numbered from 0 in document order.
     */
    public void handleRelation(OsmRaw.Relation relation) {
      if (relationCp != null && relationMemberCp != null) {
        try {
	  if (relationsImported == 0)
	    System.err.println("TIME: Relations import started: " + new Date());

	  long id = Long.parseLong(relation.id);
	  relationCp.setLong(1, id);

	  relationCp.setBoolean(2, relation.visible);
	  relationCp.setInt(3, relation.version);
	  relationCp.setLong(4, relation.changeset);
	  relationCp.setInt(5, relation.uid);

	  Timestamp ts = getTimestamp(relation.timestamp);
	  if (ts == null) relationCp.setNull(6, Types.TIMESTAMP);
	  else relationCp.setTimestamp(6, ts);

          Integer tagClass = getTagClass(relation.tags);
          if (tagClass == null)
            relationCp.setNull(7, Types.NULL);
          else
            relationCp.setInt(7, tagClass);

	  String tags[][] = getTagHStore(relation.tags, false);

	  relationCp.setHStore(8, tags);

	  // OR of member kinds: node 1, way 2, relation 4; a relation with a way and a node member
	  // gets 3, and unknown types add nothing.
	  int memberTypes = 0;
	  for (OsmRaw.Member m : relation.members) {

	    if ("way".equals(m.type)) {
	       memberTypes = memberTypes | 2;
	       continue;
	    }
	    if ("node".equals(m.type)) {
	      memberTypes = memberTypes | 1;
	      continue;
	    }
	    if ("relation".equals(m.type)) {
	      memberTypes = memberTypes | 4;
	     continue;
	     }
           }

          relationCp.setInt(9, memberTypes);

	  // Alt class and other
	  relationCp.setNull(10, Types.NULL);
	  relationCp.setNull(11, Types.NULL);

	  relationCp.write();
	  int idx = 0;
	  for (OsmRaw.Member m : relation.members) {
	    relationMemberCp.setLong(1, id);
	    relationMemberCp.setInt(2, idx++);

	    // Type is stored as one letter; any other type string is stored as x.
	    String t = "x";
	    if ("way".equals(m.type))
	      t = "w";
	    else if ("node".equals(m.type))
	      t = "n";
	    else if ("relation".equals(m.type))
	      t = "r";

	    relationMemberCp.setString(3, t);
	    // m.ref must be numeric or NumberFormatException propagates.
	    relationMemberCp.setLong(4, Long.parseLong(m.ref));
	    if (m.role == null)
              relationMemberCp.setNull(5, Types.VARCHAR);
	    else
              relationMemberCp.setString(5, m.role);

	    relationMemberCp.write();
	  }

	  relationsImported++;
	  // Counts relations, not member rows, so a commit comes after every millionth relation with
	  // all its members.
	  if (relationsImported % 1000000 == 0) {
	    System.out.println("Imported relation count: " + relationsImported);
	    commit();
	  }
        } catch (ParseException pe) {
          pe.printStackTrace();
          throw new RuntimeException("PE", pe);
        } catch (SQLException sql) {
          sql.printStackTrace();
          throw new RuntimeException("SQL", sql);
        }
      } //if import
      if (countRelations % 100000000L == 0)
        System.err.println("rel count " + countRelations);
      ++countRelations;
    }

    /**
     * Connects using the osm.db.url, osm.db.user and osm.db.password system properties, falling
     * back to a second local connection if that attempt throws. Reads OSM XML from the file named
     * by the first argument or from standard input, creates tables, prepares all writers and
     * passes the callback and stream to the OsmRaw constructor; the final commit follows its
     * return.
     */
    public static void main(String[] args) throws Exception {

      Connection db = null;
      try {
        Class.forName("org.postgresql.Driver");
        try {
          db = DriverManager.getConnection(
            System.getProperty("osm.db.url", "jdbc:postgresql://localhost:5433/osmdb"),
            System.getProperty("osm.db.user", "osmuser"),
            System.getProperty("osm.db.password", "YOUR_DB_PASSWORD"));
        } catch (SQLException sql) {}
        if (db == null) {
          db = DriverManager.getConnection(
            "jdbc:postgresql://127.0.0.1/osm", "postgres", "postgres");
        }

        OsmImport osm = new OsmImport(db);
        // Prefixes each parser message with the current XML line number once a reader is set, or a
        // placeholder if the location cannot be read.
        OsmRaw.OsmOut out = new OsmRaw.OsmOut() {
          private XMLStreamReader reader;
          public void setSteamReader(XMLStreamReader reader) {
            this.reader = reader;
          }
          public void println(String s) throws IOException {
            String l="";
            if (reader!=null) {
              try {
                l="[line"+reader.getLocation().getLineNumber()+"]";
              } catch (Exception e) {
                l="[unknownLineNumber]";
              }
            }
            System.out.println("OSM-output" +l+": " + s);
          }
        };

        InputStream fin = (args.length > 0) ? new FileInputStream(args[0]) : System.in;
        BufferedInputStream usingIn = null;
        // With a positive skipTo the input is skipped forward and header.osm is read ahead of it;
        // with 0 the input is read as is.
        final long skipTo = 0;
        if (skipTo>0) {
          fin.skip(skipTo);
          usingIn = new BufferedInputStream(new SequenceInputStream(
            new FileInputStream("header.osm"), new BufferedInputStream(fin)));
        } else {
          usingIn = new BufferedInputStream(fin);
        }


        System.err.println("TIME: Started/File open: " + new Date());
        // Tables are committed before any copy starts, so they remain even if the import later
        // fails.
        osm.createTables();
        osm.commit();
        System.err.println("TIME: Tables created: " + new Date());

        osm.prepareChangesetImport();
        osm.prepareNodeImport();
        osm.prepareWayImport();
        osm.prepareRelationImport();

        new OsmRaw(osm, new BufferedInputStream(usingIn), out);

        fin.close();
        osm.commit();
        // close(false) leaves the connection open; the finally block closes it.
        osm.close(false);
        System.err.println("TIME: Finished: " + new Date());
      } catch(SQLException e) {
        e.printStackTrace();
      } finally {
        try {
          if (db != null) db.close();
        } catch (SQLException sqle) {
          System.err.println("DB close bad.");
        }
      }
    }


    /**
     * Copies an input stream to an output stream in 8192-byte chunks until read returns -1; res
     * starts positive so the loop runs at least once, and after end of stream further flush calls
     * do nothing.
     */
    private static class StreamConnector {
    private InputStream ist;
    private OutputStream ost;
    private static final int chunksize = 8192;
    private byte[] buf = new byte[chunksize];

    public StreamConnector(InputStream inStream, OutputStream outStream) {
        ist = inStream;
        ost = outStream;
    }

    private int res = 9999;

    public void flush() throws IOException {

	while (res > -1) {
	    res = ist.read(buf, 0, chunksize);
            if(res > 0) ost.write(buf, 0, res);
	}
    }
   }

   /**
    * Reads the whole stream into memory and returns its bytes; the stream is left open.
    */
   public static byte[] readStream(InputStream in) throws IOException {
     ByteArrayOutputStream bout = new ByteArrayOutputStream();
     StreamConnector sc = new StreamConnector(in, bout);
     sc.flush();
     return bout.toByteArray();
   }
}
