/*
 * Reads WKB geometry (types 1 to 7) into coordinate arrays and writes it back out as WKB in a
 * chosen byte order. On the way it can transform the coordinates, render WKT text or work out a
 * bounding box. Static helpers, and the nested WKTReader for WKT text, build big-endian WKB from
 * coordinates. All parsing happens inside the constructor, which walks the geometry recursively
 * and fills the objects, types and objectLength lists and the output buffer, so the getters only
 * mean something once construction returns. joinPolygonPartsWgs84 uses the same parser on line or
 * ring parts, chains them into rings by their shared end-point references, nests the rings into
 * polygons by area and point containment, and returns the WKB with per-ring part references.
 */
package norbebex.encoder.vector;

import norbebex.api2.server.NorbeBexException;
import norbebex.common.Converter;

import java.awt.Polygon;
import java.awt.Shape;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Converts WKB (from a stream) into actual objects. The stream can optionally
 * be transformed during the conversion.
 */
public class WkbConverter {
  /**
   * The WGS84 coordinate system in a shortcut form.
   */
  private static double[] WGS84 = Converter.getParameters("EPSG:4326");
  /**
   * Scale from degrees to the integer grid used for ring containment tests; 180 degrees becomes
   * 1,800,000,000, which still fits in an int (maximum 2,147,483,647).
   */
  private static double WGS84_FIXED = 10000000;

  /**
   * If set, this will be written to with debugging information. If not, null.
   */
  public static PrintWriter debug = null;

  /**
   * Receives the re-encoded WKB as parsing goes on: each header byte, count and coordinate read is
   * written here in writeLittle order, or as the transformed coordinates when a Transform is set.
   */
  private ByteArrayOutputStream bout = new ByteArrayOutputStream();
  private DataInputStream in;
  /**
   * Byte order of the geometry being read; each header's order byte overwrites it, and multi
   * geometries restore it after each member.
   */
  private boolean readLittle = false;
  private boolean writeLittle;

  /**
   * One entry per leaf geometry in reading order: double[2] for a point, interleaved x,y
   * double[2*n] for a line, double[rings][] for a polygon; members of multi geometries and
   * collections are flattened into this list.
   */
  private Vector objects = new Vector();
  /**
   * Remaining budget of doubles; readDouble decrements it and checkCount rejects counts whose
   * doubles would not fit in what remains.
   */
  private int sizeToDestruction = 1000000; // Maximum number of doubles read.
  /**
   * Scratch buffer shared by readInt (4 bytes) and readDouble (8 bytes); its contents are valid
   * only until the next read.
   */
  private byte[] tmp = new byte[8];
  /**
   * WKB type code of the top-level geometry and, through recursion, of each geometry collection
   * member; members of types 4 to 6 are not recorded here.
   */
  private Vector types = new Vector();
  /**
   * Parallel to objects: 1 for a point, the point count for a line, and 1 for a polygon whatever
   * its ring count.
   */
  private Vector objectLength = new Vector();
  private final Transform transform;
  private final StringBuffer toWkt;
  /**
   * minX, minY, maxX, maxY over all coordinates after any transform; stays null until the first
   * coordinate, and is only filled when calcBbox is set.
   */
  private double[] bbox = null;
  private final boolean calcBbox;

  /**
   * Parses immediately and re-encodes in the requested byte order with coordinates unchanged.
   */
  public WkbConverter(DataInputStream in, boolean little) throws IOException, NorbeBexException {
    this(in, little, null, null, false);
  }

  public WkbConverter(DataInputStream in, boolean little, Transform t) throws IOException, NorbeBexException {
    this(in, little, t, null, false);
  }

  public WkbConverter(DataInputStream in, boolean little, Transform t, StringBuffer toWkt) throws IOException, NorbeBexException {
    this(in, little, t, toWkt, false);
  }

  /**
   * Consumes exactly one geometry from the stream's current position; readLittle is replaced by
   * the first order byte before any count is read.
   */
  private WkbConverter(DataInputStream in, boolean little, Transform t, StringBuffer toWkt, boolean calcBbox) throws IOException, NorbeBexException {
    this.in = in;
    transform = t;
    writeLittle = little;
    this.toWkt = toWkt;
    this.calcBbox = calcBbox;
    unserialiseGeometry(in);
  }

  public static StringBuffer appendWkt(byte[] wkb, StringBuffer sb) throws IOException, NorbeBexException {
    // Null WKB gives null rather than an empty buffer; otherwise the geometry is decoded only for
    // its WKT side effect, e.g. a point at (1, 2) appends POINT(1.0 2.0), because
    // StringBuffer.append(double) always prints a decimal part.
    if (wkb == null) {
      return null;
    }
    if (sb == null) {
      sb = new StringBuffer();
    }
    DataInputStream din = new DataInputStream(new ByteArrayInputStream(wkb));
    new WkbConverter(din, false, null, sb, false);
    din.close();

    return sb;
  }

  public static String getGeometrySimpleTypeString(DataInputStream in) throws IOException, NorbeBexException {
    StringBuffer toWkt = new StringBuffer();
    // The whole geometry is parsed and rendered even though only its leading keyword is used.
    new WkbConverter(in, false, null, toWkt);

    // Get the type from the WKT:
    String wkt = toWkt.toString();

    if (wkt.startsWith("POINT")) {
      return "POINT";
    }
    if (wkt.startsWith("LINESTRING")) {
      return "LINE";
    }
    if (wkt.startsWith("POLYGON")) {
      return "POLYGON";
    }

    if (wkt.startsWith("MULTIPOINT")) {
      return "MULTI_PART,POINT";
    }
    if (wkt.startsWith("MULTILINESTRING")) {
      return "MULTI_PART,LINE";
    }
    if (wkt.startsWith("MULTIPOLYGON")) {
      return "MULTI_PART,AREA";
    }

    // This test must come before the plain GEOMETRYCOLLECTION test, which would also match an
    // empty collection.
    if (wkt.startsWith("GEOMETRYCOLLECTION EMPTY")) {
      return "NIL";
    }
    if (wkt.startsWith("GEOMETRYCOLLECTION")) {
      return "ALL";
    }

    return null;
  }

  /**
   * Reads one order byte and a type, then dispatches. Type 7 recurses, so nested collections each
   * carry their own order byte and type. Every branch except the empty collection ends with the
   * closing bracket at the bottom.
   */
  private void unserialiseGeometry(DataInputStream in) throws IOException, NorbeBexException {
    readEndian();
    int type = readInt();
    types.add(new Integer(type));
    int np = 0;
    switch (type) {
      case 1:
        if (toWkt != null) {
          toWkt.append("POINT(");
        }
        unserialiseGeometryPoint(in);
        break;
      case 2:
        if (toWkt != null) {
          toWkt.append("LINESTRING(");
        }
        unserialiseGeometryLine(in);
        break;
      case 3:
        if (toWkt != null) {
          toWkt.append("POLYGON(");
        }
        unserialiseGeometryPolygon(in);
        break;
      case 4:
        np = readInt();
        if (toWkt != null) {
          toWkt.append("MULTIPOINT(");
        }
        for (int i = 0; i < np; i++) {
          if (toWkt != null && i > 0) {
            toWkt.append(",");
          }
          // Each member carries its own order byte and type, and readEndian also writes the output
          // order byte for it, so the re-encoded stream stays aligned with the input. The member
          // type is copied to the output and then ignored, and every member is parsed as a point.
          boolean saveEndian = readLittle;
          readEndian();
          int objectType = readInt();
          unserialiseGeometryPoint(in);
          readLittle = saveEndian;
        }

        break;
      case 5:
        np = readInt();
        if (toWkt != null) {
          toWkt.append("MULTILINESTRING(");
        }
        for (int i = 0; i < np; i++) {
          if (toWkt != null) {
            // Each line is bracketed separately, giving e.g. MULTILINESTRING((0.0 0.0,1.0
            // 1.0),(2.0 2.0,3.0 3.0)).
            toWkt.append(i > 0 ? ",(" : "(");
          }
          boolean saveEndian = readLittle;
          readEndian();
          int objectType = readInt();
          unserialiseGeometryLine(in);
          if (toWkt != null) {
            toWkt.append(")");
          }
          readLittle = saveEndian;
        }

        break;
      case 6:
        np = readInt();
        if (toWkt != null) {
          toWkt.append("MULTIPOLYGON(");
        }
        for (int i = 0; i < np; i++) {
          if (toWkt != null) {
            // unserialiseGeometryPolygon supplies the ring brackets and this adds the polygon's
            // own, giving MULTIPOLYGON(((...)),((...))).
            toWkt.append(i > 0 ? ",(" : "(");
          }
          boolean saveEndian = readLittle;
          readEndian();
          int objectType = readInt();
          this.unserialiseGeometryPolygon(in);
          if (toWkt != null) {
            toWkt.append(")");
          }
          readLittle = saveEndian;
        }
        break;
      case 7:
        np = readInt();
        if (toWkt != null) {
          toWkt.append("GEOMETRYCOLLECTION");
        }
        for (int i = 0; i < np; i++) {
          // The opening bracket comes only before the first member, so an empty collection never
          // gets one and instead returns early as GEOMETRYCOLLECTION EMPTY with no closing
          // bracket.
          if (toWkt != null && i > 0) {
            toWkt.append(",");
          } else if (toWkt != null) {
            toWkt.append("(");
          }
          // Members are full geometries with their own order byte; their types are added to types
          // and their coordinates to objects.
          unserialiseGeometry(in);
        }
        if (np == 0) {
          if (toWkt != null) {
            toWkt.append(" EMPTY");
          }
          return;
        }
        break;
      default:
        // Any code outside 1 to 7 is rejected.
        throw new NorbeBexException("Wrong type: " + type);
    }
    if (toWkt != null) {
      toWkt.append(")");
    }
  }

  private void unserialiseGeometryPoint(DataInputStream in) throws IOException {
    objectLength.add(new Integer(1));
    objects.add(readDoubles());
  }

  /**
   * With 2 doubles per point, the count may be at most half the remaining budget, e.g. 500,000
   * points while 1,000,000 doubles remain, and this is checked before the array is allocated.
   */
  private void unserialiseGeometryLine(DataInputStream in) throws IOException {
    int np = checkCount(readInt(), 2);
    objectLength.add(new Integer(np));
    double[] d = new double[2 * np];
    for (int i = 0; i < 2 * np; i = i + 2) {
      if (toWkt != null) {
        if (i != 0) {
          toWkt.append(",");
        }
      }
      // Copies the pair readDoubles returns, so the stored line holds transformed coordinates when
      // a Transform is set.
      double[] tmp = readDoubles();
      d[i] = tmp[0];
      d[i + 1] = tmp[1];
    }
    objects.add(d);
  }

  private void unserialiseGeometryPolygon(DataInputStream in) throws IOException {
    int np = 0;

    // The ring count is checked at one double per ring before the outer array is allocated, so an
    // oversized count fails before memory is reserved.
    int nr = checkCount(readInt(), 1);
    if (debug != null) {
      debug.println("Rings: " + nr);
    }
    double[][] d = new double[nr][];
    for (int j = 0; j < nr; j++) {
      if (toWkt != null) {
        toWkt.append(j == 0 ? "(" : "),(");
      }
      np = checkCount(readInt(), 2);
      if (debug != null) {
        debug.println("Points: " + np);
      }

      d[j] = new double[2 * np];
      for (int i = 0; i < 2 * np; i = i + 2) {
        if (toWkt != null) {
          if (i != 0) {
            toWkt.append(",");
          }
        }
        double[] tmp = readDoubles();
        d[j][i] = tmp[0];
        d[j][i + 1] = tmp[1];
        if (debug != null) {
          debug.println("P " + d[j][i]);
        }
      }
    }
    if (toWkt != null) {
      toWkt.append(")");
    }
    objects.add(d);
    objectLength.add(new Integer(1));
  }

  /**
   * Checks a count read from the input against the remaining number of doubles that may be read.
   */
  private int checkCount(int count, int doublesPerItem) throws IOException {
    // With 10 doubles left and 2 per item, a count of 5 is accepted and 6 rejected; negative
    // counts always throw.
    if (count < 0 || count > sizeToDestruction / doublesPerItem) {
      throw new IOException("Invalid count in input stream: " + count);
    }
    return count;
  }

  /**
   * Only 0 and 1 are valid order bytes. The output order byte is written whatever the input order,
   * so the re-encoded stream always declares writeLittle.
   */
  private void readEndian() throws IOException, NorbeBexException {
    int endian = in.readByte();
    if (endian != 0 && endian != 1) {
      throw new NorbeBexException("Endian format unsupported.");
    }
    bout.write(writeLittle ? 1 : 0);
    readLittle = endian == 1;
  }

  /**
   * Decodes in the input order and writes the same 4 bytes in the output order; a little-endian 1
   * (bytes 01 00 00 00) with big-endian output is copied reversed as 00 00 00 01.
   */
  private int readInt() throws IOException {
    int val;
    if (readLittle) {
      in.readFully(tmp, 0, 4);
      val =
          (tmp[3] & 0xFF) << 24 | (tmp[2] & 0xFF) << 16 | (tmp[1] & 0xFF) << 8 | (tmp[0] & 0xFF);
    } else {
      val = in.readInt();
      // Refills tmp from the decoded value so both paths leave tmp in input order for the copy
      // below.
      tmp[0] = (byte )((val >> 24) & 0xFF);
      tmp[1] = (byte )((val >> 16) & 0xFF);
      tmp[2] = (byte )((val >> 8) & 0xFF);
      tmp[3] = (byte )((val >> 0) & 0xFF);
    }
    if (writeLittle != readLittle) {
      for (int i = 3; i >= 0; i--) {
        bout.write(tmp[i]);
      }
    } else {
      bout.write(tmp, 0, 4);
    }
    return val;
  }

  /**
   * Read two doubles from the input stream and optionally write them transformed to the output.
   * 
   * @return the read and possibly transformed values.
   */
  private double[] readDoubles() throws IOException {
    // With no transform readDouble copies the original bytes out bit for bit; with a transform
    // nothing is copied here and writeDouble emits the new values below, so the output never gets
    // both.
    double x = readDouble(transform == null); // Written directly unless transformed.
    double y = readDouble(transform == null);

    // The Transform result must have at least two values; only the first two are written, rendered
    // and returned.
    double ret[] = transform == null ? new double[] {x, y} : transform.transform(x, y);

    if (transform != null) {
      writeDouble(ret[0]);
      writeDouble(ret[1]);
    }

    if (toWkt != null) {
      toWkt.append(ret[0]).append(" ").append(ret[1]);
    }

    // The else-if pairs are enough because a value below the current minimum cannot also exceed
    // the maximum, which is never below the minimum.
    if (calcBbox) {
      if (bbox == null) {
        bbox = new double[] {ret[0], ret[1], ret[0], ret[1]};
      } else {
        if (ret[0] < bbox[0]) {
          bbox[0] = ret[0];
        } else if (ret[0] > bbox[2]) {
          bbox[2] = ret[0];
        }
        if (ret[1] < bbox[1]) {
          bbox[1] = ret[1];
        } else if (ret[1] > bbox[3]) {
          bbox[3] = ret[1];
        }
      }
    }

    return ret;
  }

  /**
   * Emits the 8 raw IEEE bits least significant byte first for little-endian output, most
   * significant first otherwise.
   */
  private void writeDouble(double d) throws IOException {
    long l = Double.doubleToRawLongBits(d);
    if (writeLittle) {
      for (int i = 0; i < 8; i++) {
        bout.write((int )(255 & (l >> 8 * i)));
      }
    } else {
      for (int i = 7; i >= 0; i--) {
        bout.write((int )(255 & (l >> 8 * (i))));
      }
    }
  }

  private double readDouble(boolean writeOut) throws IOException {
    // The post-decrement checks the budget before each double, so at most 1,000,000 doubles are
    // read per converter before this throws.
    if (sizeToDestruction-- <= 0) {
      throw new IOException("Input stream too large. Aborting before memory exhausted.");
    }
    in.readFully(tmp, 0, 8);
    if (writeOut) {
      if (writeLittle != readLittle) {
        for (int i = 7; i >= 0; i--) {
          bout.write(tmp[i]);
        }
      } else {
        bout.write(tmp, 0, 8);
      }
    }

    // Assembles the bits from tmp in the input order; tmp is never reordered in place, which is
    // why the copy above reverses it only when the two orders differ.
    long l = 0;
    if (readLittle) {
      for (int i = 0; i < 8; i++) {
        l = l | ((tmp[i] & 0xFFL) << (8 * i));
      }
    } else {
      for (int i = 0; i < 8; i++) {
        l = l | ((tmp[7 - i] & 0xFFL) << (8 * i));
      }
    }
    return Double.longBitsToDouble(l);
  }

  /**
   * Gets the wkb, possibly with a different endianness and transformed coordinates.
   */
  public byte[] toByteArray() {
    // Returns a fresh copy of everything written to the output buffer.
    return this.getBytes();
  }
  public byte[] getBytes() {
    return bout.toByteArray();
  }

  /**
   * Returns the live list, so changes made by callers are seen by objectToWkb(int) and
   * getSingleRing.
   */
  public Vector getObjects() {
    return objects;
  }

  /**
   * Encodes the stored entry as standalone big-endian WKB, turning the checked IOException into an
   * unchecked one.
   */
  public byte[] objectToWkb(int index) {
    try {
      return objectToWkb(objects.get(index));
    } catch (IOException io) {
      throw new RuntimeException("Features corrupt.");
    }
  }

  /**
   * Writes the objects, as getObjects() holds them, as the members of one geometry collection.
   */
  public static byte[] getWkbFromObjects(Vector objects) throws IOException, NorbeBexException {
    // Emits a type 7 header with count objects.size() and then each object in big-endian form, so
    // a parsed multi geometry comes back as a collection of its flattened members.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    bout.write(createWkbGeometryCollectionHeader(objects.size()));
    for (Object o : objects) {
      bout.write(objectToWkb(o));
    }
    return bout.toByteArray();
  }

  /**
   * Infers the type from the array shape: double[][] becomes a polygon, a double[] of length 2 a
   * point and any other double[] a line, so a one-point line comes back as a point. The output is
   * always big-endian.
   */
  public static byte[] objectToWkb(Object o) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);

    dout.write(0); // big endian

    if (o instanceof double[][]) { // Polygon!
      double d[][] = (double[][] )o;
      dout.writeInt(3);
      dout.writeInt(d.length); // rings
      for (int i = 0; i < d.length; i++) {
        int npts = d[i].length / 2;
        dout.writeInt(npts);
        // Ring arrays are interleaved x,y, so a 4-point ring writes 8 doubles.
        for (int j = 0; j < npts * 2; j++) {
          dout.writeDouble(d[i][j]);
        }
      }
    } else if (o instanceof double[]) { // Points and lines:
      double[] d = (double[] )o;
      if (d.length == 2) { // Point
        dout.writeInt(1);
      } else { // Line
        dout.writeInt(2);
        dout.writeInt(d.length / 2);
      }
      for (int i = 0; i < d.length; i++) {
        dout.writeDouble(d[i]);
      }
    } else {
      throw new RuntimeException("Code error!");
    }

    dout.close();
    return bout.toByteArray();
  }

  public Vector getTypes() {
    return types;
  }

  public Vector getObjectLengths() {
    return objectLength;
  }

  /**
   * @return minX, minY, maxX, maxY of the geometry, or null if it has no coordinates.
   */
  public static double[] getBoundingBox(byte[] wkb) throws IOException, NorbeBexException {
    // Uses the private constructor with calcBbox on; the re-encoded bytes are produced and
    // discarded.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(wkb));
    WkbConverter converter = new WkbConverter(in, false, null, null, true);
    return converter.bbox;
  }

  /**
   * Produces 9 bytes, an order byte 0, a big-endian type 7 and the member count, and callers must
   * append exactly num member geometries after it.
   */
  public static byte[] createWkbGeometryCollectionHeader(int num) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(7); // Geometry Collection
      dout.writeInt(num); // Num elements;
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  /**
   * An empty geometry collection stands for the null geometry, which getGeometrySimpleTypeString
   * reports as NIL.
   */
  public static byte[] createWkbNull() {
    return createWkbGeometryCollectionHeader(0);
  }

  /**
   * Produces 21 bytes: 1 order byte, 4 type bytes and two 8-byte doubles.
   */
  public static byte[] createWkbPoint(double x, double y) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(1); // Point
      dout.writeDouble(x);
      dout.writeDouble(y);
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  /**
   * x and y are parallel and x.length sets the point count, so y must be at least as long.
   */
  public static byte[] createWkbLineString(double x[], double y[]) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(2); // LINE
      dout.writeInt(x.length); // Points
      for (int i = 0; i < x.length; i++) {
        dout.writeDouble(x[i]);
        dout.writeDouble(y[i]);
      }
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  public static byte[] createWkbSingleRingedPolygon(double x[], double y[]) {
    try {
      // Closes the ring when its first and last points differ by exact double comparison, e.g.
      // x={0,1,1}, y={0,0,1} writes 4 points ending at (0,0); at least one point is needed.
      boolean addExtraPoint = x[0] != x[x.length - 1] || y[0] != y[y.length - 1];

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(3); // POLYGON
      dout.writeInt(1); // 1 Ring

      dout.writeInt(x.length + (addExtraPoint ? 1 : 0));

      for (int i = 0; i < x.length; i++) {
        dout.writeDouble(x[i]);
        dout.writeDouble(y[i]);
      }
      if (addExtraPoint) {
        dout.writeDouble(x[0]);
        dout.writeDouble(y[0]);
      }
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  /**
   * Returns null when inner has no non-null entry, when any input is not a single-ring polygon, or
   * on IOException. The outer ring is written first, and null inners are skipped, matching the
   * ring count written.
   */
  public static byte[] combineToWkbRingedPolygon(byte[] outer, byte[][] inner) throws NorbeBexException {
    try {
      int rings = 0;
      for (int i = 0; i < inner.length; i++) {
        if (inner[i] != null) {
          rings++;
        }
      }
      if (rings == 0) {
        return null;
      }

      // Each input is parsed only to extract its single ring; getSingleRing returns null for
      // anything else.
      WkbConverter c = new WkbConverter(new DataInputStream(new ByteArrayInputStream(outer)), false);
      double[] xy = c.getSingleRing();
      if (xy == null) {
        System.err.println("Outer error");
        return null;
      }
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      
      dout.writeByte(0); // Not extremely important.
      dout.writeInt(3); // POLYGON
      dout.writeInt(1 + rings); // 1+ Rings
      
      // xy is interleaved, so its point count is half its length.
      dout.writeInt(xy.length / 2);
      for (int i = 0; i < xy.length; i++) {
        dout.writeDouble(xy[i]);
      }
      
      for (int r = 0; r < inner.length; r++) {
        if (inner[r] != null) {    
          c = new WkbConverter(new DataInputStream(new ByteArrayInputStream(inner[r])), false);
          xy = c.getSingleRing();
          if (xy == null) {
            System.err.println("Inner error");
            return null;
          }
          
          dout.writeInt(xy.length / 2);
          for (int i = 0; i < xy.length; i++) {
            dout.writeDouble(xy[i]);
          }
        }
      }
      dout.close();
      bout.close();
      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }
  
  /**
   * Gets a single ring in x/y coordinate form. Assumes that the content of this polygon includes
   * a single ring or MultiPoly with a single ring.
   * 
   * @return null if this is not a single ring; the outer point set if otherwise;
   */
  public double[] getSingleRing() {
    // A multipolygon whose only member has one ring also qualifies, since members are flattened
    // into objects; a point, a line, a multi-ring polygon or several objects give null.
    if (objects != null && objects.size() == 1) {
      Object o = objects.get(0);
      if (!(o instanceof double[][])) {
        return null; // Not a polygon ring.
      }
      double[][] d = (double[][] )o;
      if (d.length != 1) {
        return null;
      }
      return d[0];
    }
    return null;
  }

  /**
   * ringOffsets holds the start index of each inner ring in x and y, ascending, and each ring
   * needs at least one point. With 10 points and {6}, the outer ring is points 0 to 5 and the
   * inner ring 6 to 9, each closed if its ends differ.
   */
  public static byte[] createWkbRingedPolygon(double[] x, double[] y, int[] ringOffsets) {
    if (ringOffsets == null || ringOffsets.length == 0) {
      return createWkbSingleRingedPolygon(x, y);
    }

    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(3); // POLYGON
      dout.writeInt(1 + ringOffsets.length); // 1+ Rings

      int start = 0;
      for (int r = 0; r <= ringOffsets.length; r++) {
        // The last ring runs to the end of the arrays; each other ring ends where the next one
        // starts.
        int end = r == ringOffsets.length ? x.length : ringOffsets[r];

        boolean addExtraPoint = x[start] != x[end - 1] || y[start] != y[end - 1];

        dout.writeInt(end - start + (addExtraPoint ? 1 : 0));

        for (int i = start; i < end; i++) {
          dout.writeDouble(x[i]);
          dout.writeDouble(y[i]);
        }
        if (addExtraPoint) {
          dout.writeDouble(x[start]);
          dout.writeDouble(y[start]);
        }
        start = end;
      }

      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  public static byte[] createWkbMultiLineString(double x[][], double y[][]) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(5); // MultiLine
      dout.writeInt(x.length); // Lines

      // Each line gets its own order byte and type 2 header, as WKB requires for members of multi
      // geometries.
      for (int i = 0; i < x.length; i++) {
        dout.write(0); // big endian
        dout.writeInt(2); // Line
        dout.writeInt(x[i].length); // Points
        for (int j = 0; j < x[i].length; j++) {
          dout.writeDouble(x[i][j]);
          dout.writeDouble(y[i][j]);
        }
      }
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  public static byte[] createWkbMultiPoint(double x[], double y[]) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(4); // MultiPoint
      dout.writeInt(x.length); // Points
      // Members are full point geometries with their own headers, 21 bytes each after the 9-byte
      // header.
      for (int i = 0; i < x.length; i++) {
        dout.write(0); // big endian
        dout.writeInt(1); // Point
        dout.writeDouble(x[i]);
        dout.writeDouble(y[i]);
      }
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  /**
   * Writes a type 7 collection of polygons rather than a type 6 multipolygon, so
   * getGeometrySimpleTypeString classifies the result as ALL; each single ring is closed as in
   * createWkbSingleRingedPolygon.
   */
  public static byte[] createWkbMultiSingleRingedPolygon(double x[][], double y[][]) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      dout.writeByte(0); // Not extremely important.
      dout.writeInt(7); // Geometry Collection of polygons
      dout.writeInt(x.length); // Polygons
      for (int i = 0; i < x.length; i++) {
        dout.write(0); // big endian
        dout.writeInt(3); // Polygon
        dout.writeInt(1); // 1 Ring

        boolean addExtraPoint = x[i][0] != x[i][x[i].length - 1] || y[i][0] != y[i][y[i].length - 1];

        dout.writeInt(x[i].length + (addExtraPoint ? 1 : 0));
        for (int j = 0; j < x[i].length; j++) {
          dout.writeDouble(x[i][j]);
          dout.writeDouble(y[i][j]);
        }
        if (addExtraPoint) {
          dout.writeDouble(x[i][0]);
          dout.writeDouble(y[i][0]);

        }
      }
      dout.close();
      bout.close();

      return bout.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  public static byte[] wktToWkb(String wkt) throws IOException {
    // A new reader per call, since WKTReader keeps its tokenizer and output stream in fields.
    WKTReader reader = new WKTReader();
    return reader.read(wkt);
  }

  /**
   * Converts WKT to WKB. Note WKT seems to vary quite a lot, so this is a move towards compliance.
   * An example of a WKT type being processed is:
   * GEOMETRYCOLLECTION(MULTIPOLYGON(((1 2,3 4,5 6,1 2))),MULTILINESTRING((1 2,3 4,5 6)),POINT(1
   * 2),MULTIPOLYGON(((10 20,30 40,50 60,10 20)),((15 25,35 45,65 55,15 25),(20 35,40 75,60 55,20
   * 35))))
   * 
   * This code simply processes the strings/numbers to bytes (faster, compact) in a one-to-one way.
   * Note, it can do zero finessing of the result, e.g. two LINESTRING can't be joined, no extra
   * MULTI wrapping either.
   */
  static class WKTReader {
    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";
    private static final String EMPTY = "EMPTY";
    private static final String COMMA = ",";
    /**
     * Order byte written before every geometry; 0 means big-endian, matching DataOutputStream's
     * writeInt and writeDouble.
     */
    private static final int ENDIAN = 0;
    private StreamTokenizer tok;
    private DataOutputStream dout;

    /**
     * Synchronized because each call replaces the tok and dout fields, which concurrent calls on
     * one reader would otherwise share.
     */
    public synchronized byte[] read(String wkt) throws IOException {
      StringReader reader = new StringReader(wkt);

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      dout = new DataOutputStream(bout);

      tok = new StreamTokenizer(reader);
      // resetSyntax leaves number parsing off, so digits, signs and dots form word tokens that
      // nextDouble parses itself. Brackets and commas come back as single ordinary characters,
      // control characters and spaces are skipped, and # starts a comment to end of line.
      tok.resetSyntax();
      tok.wordChars('a', 'z');
      tok.wordChars('A', 'Z');
      tok.wordChars(160, 255);
      tok.wordChars('0', '9');
      tok.wordChars('-', '-');
      tok.wordChars('+', '+');
      tok.wordChars('.', '.');
      tok.whitespaceChars(0, ' ');
      tok.commentChar('#');

      parseGeometry();
      // One more token is read and must be EOF; any text after a complete geometry is an error.
      tok.nextToken();
      dout.flush();

      reader.close();

      if (tok.ttype != StreamTokenizer.TT_EOF) {
        throw new IOException("EOF expected, rubbish after valid WKT");
      }

      return bout.toByteArray();
    }

    private void writeEndian() throws IOException {
      dout.write(ENDIAN);
    }

    /**
     * Wkb headers which specify type, both primitive and multi.
     */
    private void writeType(int type) throws IOException {
      dout.writeInt(type);
    }

    private void writeNP(int np) throws IOException {
      dout.writeInt(np);
    }

    private void writeXY(double xy[]) throws IOException {
      dout.writeDouble(xy[0]);
      dout.writeDouble(xy[1]);
    }

    /**
     * EMPTY is encoded as an empty collection whatever keyword came first, e.g. POINT EMPTY
     * becomes 00 00000007 00000000, counting the order byte written earlier.
     */
    private void writeEmpty() throws IOException {
      writeType(7);
      writeNP(0);
    }

    /**
     * Rings are written as read, without closing them. A polygon with no rings throws before
     * writing, and a ring with fewer than 3 points throws after being written, failing the whole
     * read.
     */
    private void writeRings(ArrayList<ArrayList<double[]>> rings) throws IOException {
      int nr = rings.size();
      if (nr == 0) {
        throw new IOException("Invalid polygon, no rings.");
      }
      writeNP(nr);
      for (ArrayList<double[]> r : rings) {
        int np = r.size();
        writeNP(np);
        for (double[] d : r) {
          writeXY(d);
        }
        if (np < 3) {
          throw new IOException("Error, polygon rin with fewer than 3 points.");
        }
      }
    }

    /**
     * The order byte is written before dispatch, so each parse method writes only type and body.
     * Keywords match case-insensitively, and LINEARRING is written as a linestring (type 2).
     */
    private void parseGeometry() throws IOException {
      String type = nextToken();

      writeEndian();
      if (type.equalsIgnoreCase("POINT")) {
        parsePoint();
      } else if (type.equalsIgnoreCase("LINESTRING")) {
        parseLine();
      } else if (type.equalsIgnoreCase("LINEARRING")) {
        parseLine();
      } else if (type.equalsIgnoreCase("POLYGON")) {
        parsePolygon();
      } else if (type.equalsIgnoreCase("MULTIPOINT")) {
        parseMultiPoint();
      } else if (type.equalsIgnoreCase("MULTILINESTRING")) {
        parseMultiLine();
      } else if (type.equalsIgnoreCase("MULTIPOLYGON")) {
        parseMultiPolygon();
      } else if (type.equalsIgnoreCase("GEOMETRYCOLLECTION")) {
        parseGeometryCollection();
      } else {
        throw new IOException("Unknown geometry type: '" + type + "'");
      }
    }

    /**
     * Reads next or "EMPTY" (for empty points), otherwise 2 doubles.
     */
    private void parsePoint() throws IOException {
      String tok = nextEmptyOrOpen();
      if (tok.equals(EMPTY)) {
        writeEmpty();
        return;
      }
      // nextPoint may read a third value, but writeXY drops it, so POINT(1 2 3) becomes a point at
      // (1, 2).
      double[] xy = nextPoint();
      writeType(1);
      writeXY(xy);
      nextClose();
    }

    /**
     * LINESTRING EMPTY gives an empty collection; an empty bracket pair is an error because
     * nextPoints expects a number after the opening bracket.
     */
    private void parseLine() throws IOException {
      ArrayList<double[]> points = nextPoints();
      int np = points.size();
      if (np == 0) { // Null GEOM
        writeType(7);
        writeNP(0);
      } else {
        writeType(2);
        writeNP(np);
        for (double[] d : points) {
          writeXY(d);
        }
      }
    }

    private void parsePolygon() throws IOException {
      ArrayList<ArrayList<double[]>> rings = nextRings();
      if (rings.size() == 0) {
        writeEmpty();
        return;
      }

      writeType(3);
      writeRings(rings);
    }

    /**
     * Points are read without inner brackets, as in MULTIPOINT(1 2,3 4); MULTIPOINT((1 2),(3 4))
     * fails at the inner bracket.
     */
    private void parseMultiPoint() throws IOException {
      ArrayList<double[]> points = nextPoints();
      int np = points.size();
      if (np == 0) {
        writeEmpty();
        return;
      }

      writeType(4);
      writeNP(np);
      for (double[] d : points) {
        writeEndian();
        writeType(1);
        writeXY(d);
      }
    }

    private void parseMultiLine() throws IOException {
      String tok = nextEmptyOrOpen();
      if (tok.equals(EMPTY)) {
        writeEmpty();
        return;
      }

      ArrayList<ArrayList<double[]>> lines = new ArrayList<ArrayList<double[]>>();
      do {
        // Each line is a bracketed point list, so MULTILINESTRING((1 2,3 4),(5 6,7 8)) gives two
        // lines; a member written as EMPTY becomes a linestring with 0 points.
        lines.add(nextPoints());
      } while ((tok = nextCloseOrComma()).equals(COMMA));

      writeType(5);
      writeNP(lines.size());
      for (ArrayList<double[]> line : lines) {
        dout.write(ENDIAN); // big endian
        dout.writeInt(2); // LineString
        writeNP(line.size());

        for (double[] d : line) {
          writeXY(d);
        }
      }
    }

    private void parseMultiPolygon() throws IOException {
      String tok = nextEmptyOrOpen();
      if (tok.equals(EMPTY)) {
        writeEmpty();
        return;
      }

      ArrayList<ArrayList<ArrayList<double[]>>> pols = new ArrayList<ArrayList<ArrayList<double[]>>>();
      do {
        // Each member is a bracketed ring list; writeRings checks each polygon as it is written.
        pols.add(nextRings());
      } while ((tok = nextCloseOrComma()).equals(COMMA));

      writeType(6);
      writeNP(pols.size());
      for (ArrayList<ArrayList<double[]>> rings : pols) {
        dout.write(ENDIAN); // big endian
        dout.writeInt(3); // Polygon
        this.writeRings(rings);
      }
    }

    private void parseGeometryCollection() throws IOException {
      String tok = nextEmptyOrOpen();
      if (tok.equals(EMPTY)) {
        writeEmpty();
        return;
      }

      ArrayList<byte[]> geoms = new ArrayList<byte[]>();
      do {
        // WKB needs the member count before the members, but it is known only at the closing
        // bracket. So dout is swapped out and restored around each member, and parseGeometry
        // writes that member's own order byte into its buffer.
        DataOutputStream saveMe = dout;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        dout = new DataOutputStream(bout);
        parseGeometry(); // Each member is written to its own buffer first.
        dout.flush();
        geoms.add(bout.toByteArray());
        dout = saveMe;
      } while ((tok = nextCloseOrComma()).equals(COMMA));

      writeType(7); // GeometryCollection
      writeNP(geoms.size());
      for (byte[] wkb : geoms) {
        dout.write(wkb);
      }
    }

    /**
     * Maps each token to the bracket, comma or EMPTY constant or returns the word as read; EMPTY
     * is matched case-insensitively and normalised, so callers compare with equals. Any other
     * character throws.
     */
    private String nextToken() throws IOException {
      int type = tok.nextToken();
      switch (type) {
        case StreamTokenizer.TT_WORD: {
          String word = tok.sval;
          if (word.equalsIgnoreCase(EMPTY)) {
            return EMPTY;
          }
          return word;
        }
        case StreamTokenizer.TT_NUMBER:
          throw new IOException("Unexpected: " + getLastTokenType());
        case '(':
          return LEFT_BRACKET;
        case ')':
          return RIGHT_BRACKET;
        case ',':
          return COMMA;
      }
      throw new IOException("Unexpected: " + getLastTokenType());
    }

    /**
     * Accepts 2D or 3D coordinates; a third value is returned, but no caller writes it.
     */
    private double[] nextPoint() throws IOException {
      double x = nextDouble();
      double y = nextDouble();
      if (hasHeight()) {
        return new double[] {x, y, nextDouble()};
      } else {
        return new double[] {x, y};
      }
    }

    /**
     * Reads EMPTY, which gives an empty list, or a bracketed, comma-separated point list up to and
     * including its closing bracket.
     */
    private ArrayList<double[]> nextPoints() throws IOException {
      ArrayList<double[]> points = new ArrayList<double[]>();

      String tok = nextEmptyOrOpen();
      if (!tok.equals(EMPTY)) {
        points.add(nextPoint());
        while ((tok = nextCloseOrComma()).equals(COMMA)) {
          points.add(nextPoint());
        }
      }
      return points;
    }

    /**
     * Reads EMPTY or a bracketed list of point lists, consuming the closing bracket; ((0 0,1 0,1
     * 1,0 0)) gives one ring of four points.
     */
    private ArrayList<ArrayList<double[]>> nextRings() throws IOException {
      String tok = nextEmptyOrOpen();
      ArrayList<ArrayList<double[]>> rings = new ArrayList<ArrayList<double[]>>();
      if (!tok.equals(EMPTY)) {
        rings.add(nextPoints());
        while ((tok = nextCloseOrComma()).equals(COMMA)) {
          rings.add(nextPoints());
        }
      }
      return rings;
    }

    /**
     * Any word token gets through here and Double.parseDouble decides, so a word such as abc fails
     * with Invalid number.
     */
    private double nextDouble() throws IOException {
      int type = tok.nextToken();
      if (type != StreamTokenizer.TT_WORD) { // Actually broader than numbers...
        throw new IOException("Expected a number.");
      }
      try {
        return Double.parseDouble(tok.sval);
      } catch (NumberFormatException ex) {
        throw new IOException("Invalid number: " + tok.sval);
      }
    }

    /**
     * Peeks at one token and pushes it back; a word after the y value means a third coordinate.
     */
    private boolean hasHeight() throws IOException {
      int type = tok.nextToken();
      tok.pushBack(); // undo.
      return type == StreamTokenizer.TT_WORD; // Actually three words...
    }

    private String nextEmptyOrOpen() throws IOException {
      String nextWord = nextToken();
      if (nextWord.equals(EMPTY) || nextWord.equals(LEFT_BRACKET)) {
        return nextWord;
      }
      throw new IOException("Expecting 'EMPTY' or '(', found " + getLastTokenType());
    }

    private String nextCloseOrComma() throws IOException {
      String nextWord = nextToken();
      if (nextWord.equals(COMMA) || nextWord.equals(RIGHT_BRACKET)) {
        return nextWord;
      }
      throw new IOException("Expecting 'EMPTY' or ')', found " + getLastTokenType());
    }

    private String nextOpen() throws IOException {
      String nextWord = nextToken();
      if (nextWord.equals(LEFT_BRACKET)) {
        return nextWord;
      }
      throw new IOException("Expecting '(', found " + getLastTokenType());
    }

    private String nextClose() throws IOException {
      String nextWord = nextToken();
      if (nextWord.equals(RIGHT_BRACKET)) {
        return nextWord;
      }
      throw new IOException("Expecting ')', found " + getLastTokenType());
    }

    /**
     * Describes the current token for error messages; brackets, commas and other single characters
     * show as [UNKNOWN:c].
     */
    private String getLastTokenType() {
      switch (tok.ttype) {
        case StreamTokenizer.TT_NUMBER:
          return "[NUMBER]";
        case StreamTokenizer.TT_EOF:
          return "[EOF]";
        case StreamTokenizer.TT_EOL:
          return "[EOL]";
        case StreamTokenizer.TT_WORD:
          return "['" + tok.sval + "']";
      }
      return "[UNKNOWN:" + (char )tok.ttype + "]";
    }
  }

  /**
   * Parses each argument as WKT, converts it to WKB and prints it back as WKT.
   */
  public static void main(String args[]) throws Exception {
    // Round-trips each argument through WKB back to WKT, printing FAILED and the stack trace for
    // any argument that does not parse.
    WKTReader r = new WKTReader();
    for (int i = 0; i < args.length; i++) {
      System.out.println("IN: " + args[i]);
      try {
        byte[] wkb = r.read(args[i]);

        StringBuffer sb = new StringBuffer();
        new WkbConverter(new DataInputStream(new ByteArrayInputStream(wkb)), false, null, sb);

        System.out.println("SB: " + sb);

      } catch (Exception e) {
        System.out.println("FAILED");
        e.printStackTrace();
      }
    }
  }

  /**
   * Each part must decode to a line or a single-ring polygon, and must expose start and end
   * references that match its neighbours' through equals. Decoding and topology failures come back
   * as a result with null WKB and an error message instead of an exception.
   */
  public static MultipolygonByPart joinPolygonPartsWgs84(ArrayList<PolygonPart> in) throws NorbeBexException {

    // A list of Parts.. these each have start and end points.....
    // I need to make rings out of them. Spot different sets of rings.....
    // A part may be traversed backwards.

    PolygonPart p = null;

    // Each failure path adds one message and returns at once, so this list holds at most one
    // entry.
    List<String> errors = new ArrayList<String>();

    Part[] parts = new Part[in.size()];
    try {
      int ptr = 0;

      // Closed rings come first, in input order. Open parts follow in PolygonPart's natural order.
      // Parts that compare equal are all kept, in input order.
      List<Part> ts = new ArrayList<Part>();
      for (PolygonPart tmp : in) {
        // Set before decoding so the catch below can name the part that failed.
        p = tmp;
        Part part = new Part(p);
        // Closed rings fill the first slots, so the ring search below takes them as ring starts
        // before any open part.
        if (part.closedRing) { // Closed rings get added directly.
          parts[ptr++] = part;
        } else {
          ts.add(part);
        }
      }
      // then the open parts, in sorted order:
      ts.sort((a, b) -> a.p.compareTo(b.p));
      for(Part tmp: ts) {
        parts[ptr++] = tmp;
      }
    } catch (Exception e) {
      // Any exception while decoding a part, including the RuntimeException for an unsupported
      // geometry, ends the join with neither WKB nor references.
      errors.add("Failed with line/poly wkb for part: " + p.getReference() + " " + e.getMessage());
      return newMultipolygonByPart(null, errors, null);
    }

    // OK, we now have parts with points.... next we should put these into rings....

    List<Ring> rings = new ArrayList<Ring>();
    // Each pass either closes one ring starting from the first unused part or, when none are left,
    // builds and returns the result.
    for (;;) { // Until all parts are used...

      Part firstInRing = null;
      for (int i = 0; i < parts.length; i++) {
        if (!parts[i].used) {
          firstInRing = parts[i];
          break;
        }
      }
      if (firstInRing == null) {
        // All parts used; now let's build the polygon assume that the order is ok:
        // For each poly:
        List<Poly> outers = new ArrayList<Poly>();

        // Take rings by decreasing area; each becomes an inner of an outer containing it,
        // or a new outer otherwise.
        for (;;) { // In order of area:
          // Picking by absolute area places the largest rings first, so any ring that could
          // contain the current one is already placed; areas -50, 30 and 10 are taken as 50, 30,
          // 10.
          Ring biggestRing = null;
          double maxArea = -1;
          for (Ring r : rings) {
            if (!r.used) {
              double a = r.area;
              if ((a > maxArea) || (-a > maxArea)) { // -ve for anti-clockwised
                biggestRing = r;
                maxArea = a > 0 ? a : -a;
              }
            }
          }
          if (biggestRing == null) { // all used.
            break;
          }
          biggestRing.used = true;

          boolean added = false;
          // Only the ring's first point is tested. A ring inside an outer but also inside one of
          // that outer's inners is not added to it and moves on to the next outer, or becomes a
          // new outer, so a ring lying in a hole starts its own polygon.
          for (Poly poly : outers) { // simple search
            if (poly.contains(biggestRing)) {
              if (!poly.disjoint(biggestRing)) { // MultiPOly basically.
                poly.inners.add(biggestRing);
                added = true;
                break;
              }
            }
            if (added) {
              break;
            }
          }
          if (!added) { // must be an outer;
            outers.add(new Poly(biggestRing));
          }

        }

        byte[] wkb = null;

        // Parallel arrays indexed by polygon then ring, ring 0 being the outer; the points are
        // oriented by Poly.getPoints.
        Object[][][] refs = new Object[outers.size()][][];
        double[][][][] points = new double[outers.size()][][][];

        for (int i = 0; i < refs.length; i++) {
          refs[i] = outers.get(i).getReferences();
          points[i] = outers.get(i).getPoints();
        }

        if (refs.length > 0) { // Send back wkb:
          try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // A single polygon is written without a wrapper; two or more get a type 6 header with
            // their count, and each member keeps its own order byte and type 3.
            if (refs.length > 1) { // Multi; multi-wrapped when >1 parts (assume so).
              dout.writeByte(0); // Not extremely important.
              dout.writeInt(6); // MULTI
              dout.writeInt(refs.length);
            }
            for (int i = 0; i < points.length; i++) { // POLY...
              dout.writeByte(0); // Not extremely important.
              dout.writeInt(3); // POLYGON...
              dout.writeInt(points[i].length);
              for (int j = 0; j < points[i].length; j++) { // Rings
                // points[i][j] is {x[], y[]}, so the length of the x array is the ring's point
                // count.
                dout.writeInt(points[i][j][0].length); // same for x&y.
                for (int k = 0; k < points[i][j][0].length; k++) {
                  dout.writeDouble(points[i][j][0][k]); // x.
                  dout.writeDouble(points[i][j][1][k]); // y.
                }
              }
            }
            dout.close();
            bout.close();

            wkb = bout.toByteArray();
          } catch (IOException io) {
            // don't set wkb then.
          }
        }
        // With no input parts, wkb stays null, refs is an empty array and errors is empty.
        return newMultipolygonByPart(wkb, errors, refs);
      }

      List<Part> currentRing = new ArrayList<Part>();

      firstInRing.used = true;
      currentRing.add(firstInRing);

      // Walks forward from the first part's end reference until it returns to its start reference;
      // a part whose start and end references are equal closes at once.
      Object startNode = firstInRing.p.getStartPointReference();
      Object nextNode = firstInRing.p.getEndPointReference(); // Forwards
      Object nextNextNode = null;

      for (;;) { // Find all other parts joined to endpoint...
        if (startNode.equals(nextNode)) {
          break;
        }

        int found = -1;
        nextNextNode = null;

        // Every unused part is scanned even after a match, so a node shared by more than two parts
        // is reported as bad topology rather than joined arbitrarily.
        for (int i = 0; i < parts.length; i++) {
          if (!parts[i].used) {
            Object s = parts[i].p.getStartPointReference();
            Object e = parts[i].p.getEndPointReference();
            boolean ff = s.equals(nextNode);
            boolean fb = e.equals(nextNode);
            if (ff || fb) {
              if (found >= 0) {
                errors
                    .add("Bad topo (found@" + found + ": " + parts[found] + "  again@" + i + " "
                        + parts[i] + "  ff=" + ff + "; fb=" + fb + "; startNode(of ring)="
                        + startNode + "; nextNode(current match)=" + nextNode + "; s=" + s + "; e="
                        + e);
                return newMultipolygonByPart(null, errors, null);
              }
              found = i;
              parts[i].used = true;
              currentRing.add(parts[i]);
              // A part matched at its end is traversed backwards, and its start becomes the next
              // node to match.
              if (ff) {
                nextNextNode = e;
              } else {
                parts[i].backwards = true;
                nextNextNode = s;
              }
            }
          }
        }
        // No unused part touches the current node, so the chain cannot get back to its start.
        if (found < 0 || nextNextNode == null) {
          errors.add("Can't join up. Start=" + startNode + "; Can't find " + nextNode);
          return newMultipolygonByPart(null, errors, null);
        }
        nextNode = nextNextNode;
      }
      // And we now have a valid new ring!
      rings.add(new Ring(currentRing));
    }
  }

  // Storage of rings and linking to parts..
  private static class Poly {
    final Ring outer;
    List<Ring> inners = new ArrayList<Ring>();

    Poly(Ring r) {
      this.outer = r;
    }

    Object[][] getReferences() {
      Object[][] ret = new Object[1 + inners.size()][];
      ret[0] = outer.getReferences();
      for (int i = 0; i < inners.size(); i++) {
        ret[1 + i] = inners.get(i).getReferences();
      }
      return ret;
    }

    double[][][] getPoints() {
      double[][][] ret = new double[1 + inners.size()][][];
      ret[0] = outer.getPoints(true);
      for (int i = 0; i < inners.size(); i++) {
        ret[1 + i] = inners.get(i).getPoints(false);
      }
      return ret;
    }

    boolean contains(Ring possibleInner) {
      double[] xy = possibleInner.getPoint();
      return outer.getPolygon().contains(xy[0], xy[1]);
    }

    boolean disjoint(Ring possibleWithinInner) {
      double[] xy = possibleWithinInner.getPoint();
      for (Ring r : inners) {
        if (r.getPolygon().contains(xy[0], xy[1])) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Holds one closed ring as separate x and y arrays, built from its parts in chain order, with
   * its signed area from Converter.measure using the WGS84 parameters; the sign decides whether
   * getPoints reverses the ring.
   */
  private static class Ring {
    Part[] parts;
    final double[] x, y;
    final double area; // signed!
    transient boolean used;
    Shape pg;

    Ring(List<Part> parts) {
      this.parts = parts.toArray(new Part[0]);

      // Now to generate x & y:
      int count = 1;
      // Adjacent parts share an end point, so each part adds its point count less one, plus one
      // for the very first point; parts of 3 and 4 points give 1 + 2 + 3 = 6.
      for (Part p : parts) {
        count += p.xy.length / 2 - 1;
      }
      x = new double[count];
      y = new double[count];

      count = 0;
      boolean skipFirst = false;
      for (Part p : parts) {
        int l = p.xy.length / 2;
        if (p.backwards) {
          // Backward parts are read pair by pair from the end, and skipping the shared point
          // starts two values earlier. For 3 points (6 values) with skipFirst, end starts at 3,
          // giving (xy[2], xy[3]) then (xy[0], xy[1]).
          int end = p.xy.length - (skipFirst ? 3 : 1);
          for (int i = skipFirst ? 1 : 0; i < l; i++) {
            y[count + i] = p.xy[end--];
            x[count + i] = p.xy[end--];
          }
        } else {
          for (int i = skipFirst ? 1 : 0; i < l; i++) {
            x[count + i] = p.xy[2 * i];
            y[count + i] = p.xy[2 * i + 1];
          }
        }
        // Advancing by l-1 makes the next part's skipped slot coincide with this part's last
        // point.
        count += (l - 1);
        skipFirst = true;
      }
      area = Converter.measure(x, y, 0, x.length, WGS84, 2); // area
    }

    Object[] getReferences() {
      Object[] ret = new Object[parts.length];
      for (int i = 0; i < parts.length; i++) {
        ret[i] = parts[i].p.getReference();
      }
      return ret;
    }

    double[][] getPoints(boolean outer) {
      // Outers come out with non-negative area orientation and inners with negative, reversed when
      // the sign disagrees; an unreversed result shares this ring's own arrays.
      if ((area >= 0) == outer) { // When both are +ve, or both are -ve; no inversion needed.
        return new double[][] {x, y};
      }
      double[][] ret = new double[2][x.length];
      int ptr = x.length - 1;
      for (int i = 0; i < x.length; i++) {
        ret[0][i] = x[ptr];
        ret[1][i] = y[ptr--];
      }
      return ret;
    }

    /**
     * Built once and cached; coordinates are scaled and truncated toward zero onto the 1e-7 degree
     * integer grid.
     */
    Shape getPolygon() {
      if (pg == null) {
        int[] intx = new int[x.length];
        int[] inty = new int[y.length];
        for (int i = 0; i < intx.length; i++) {
          intx[i] = (int )(x[i] * WGS84_FIXED);
          inty[i] = (int )(y[i] * WGS84_FIXED);
        }

        pg = new Polygon(intx, inty, x.length);
      }
      return pg;
    }

    /**
     * First vertex on the same fixed-point scale, kept as doubles for Shape.contains.
     */
    double[] getPoint() {
      return new double[] {x[0] * WGS84_FIXED, y[0] * WGS84_FIXED};
    }
  }

  /**
   * One input part's decoded interleaved coordinates plus the flags set while rings are joined.
   */
  private static class Part {
    double[] xy;
    final PolygonPart p;
    boolean closedRing;
    transient boolean backwards; // Set to true when traversed in the opposite direction to the
                                 // natural order of the points
    transient boolean used;

    Part(PolygonPart p) throws NorbeBexException, IOException {
      WkbConverter w = new WkbConverter(new DataInputStream(new ByteArrayInputStream(p.getWkb())), false);
      // Geometries decoding to no objects or to several are rejected; a polygon with more than one
      // ring leaves xy null and is rejected below.
      if (w.objects == null || w.objects.size() != 1) {
        throw new RuntimeException("Invalid type, 0 or 1 parts.");
      }
      Object o = w.objects.get(0);
      if (o instanceof double[][]) { // Polygon
        double[][] d = (double[][] )o;
        if (d.length == 1) { // Ring.
          xy = d[0];
          closedRing = true; // Like start = end....
        }
      } else if (o instanceof double[]) {
        xy = (double[] )o;
      }
      if (xy != null) {
        // p is final, so it is assigned only on success; every other path throws.
        this.p = p;
      } else {
        throw new RuntimeException("Invalid type.");
      }
    }

    @Override
    public String toString() {
      // Used in bad-topology error messages to show state, point count and the part.
      String x = "";
      if (used) {
        x += "(used)";
      }
      if (backwards) {
        x += "(backards)";
      }

      return "Part" + x + "(np=" + xy.length / 2 + "): " + p;
    }
  }

  /**
   * Parts are supplied as WKB lines or single-ring polygons. Start and end references are compared
   * with equals to link the parts, and compareTo orders the open parts before joining.
   */
  public interface PolygonPart extends Comparable<PolygonPart> {
    byte[] getWkb();

    Object getStartPointReference();

    Object getEndPointReference();

    Object getReference(); // And also usable for ID/identification and sorting.
  }

  /**
   * Wraps the result of joining polygon parts: the wkb (null on failure), the errors found and
   * the part references organised per polygon and per ring.
   */
  private static MultipolygonByPart newMultipolygonByPart(final byte[] wkb,
      final List<String> errors, final Object[][][] refs) {
    // Captures the arguments as given; the accessors return the same arrays and list.
    return new MultipolygonByPart() {
      @Override
      public byte[] getWkb() {
        return wkb;
      }

      @Override
      public List<String> getErrors() {
        return errors;
      }

      @Override
      public Object[][][] getReferences() {
        return refs;
      }
    };
  }

  /**
   * getReferences is indexed [polygon][ring][part], ring 0 being the outer, and is null when
   * joining failed.
   */
  public interface MultipolygonByPart {
    byte[] getWkb();

    List<String> getErrors();

    Object[][][] getReferences();
  }

  /**
   * Maps one coordinate pair; the result needs at least two values, x first, and only those two
   * are used.
   */
  public interface Transform {
    public double[] transform(double x, double y);
  }
}
