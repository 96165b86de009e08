package norbebex.common;

import norbebex.client3.BoundsInternal;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/** Coordinate converter between geodetic, UTM and projected coordinate systems
 */
public class Converter {

    // maximum offset from the central meridian in radians for UTM
    private static final double UTM_THRESHOLD = 0.4;

    // limits for measuring in a local UTM zone
    private static final double MEASURE_THRESHOLD_X = 18.0; // lon
    private static final double MEASURE_THRESHOLD_Y = 60.0; // lat

    // features enabled
    private boolean doInUnits, doGccShift, doToGcc, doUtm,
            doOutUnits;
    // input system
    private double inScale, inOriginX, inOriginY;
    private boolean inLog;

    // output system
    private boolean outLog;
    private boolean outAlbers;
    private double outScale, outOriginX, outOriginY;
    private AffineTransform inAffine, outAffine;
    // UTM zones, 0 if not UTM
    double inZone;
    boolean inUtmNorth;
    double outZone;
    boolean outUtmNorth;
    // geocentric shift between the systems
    double dx, dy, dz;

    public static final double RADIANS_PER_DEGREE = 0.017453292519943295;
    private static final double DEGREES_PER_RADIAN = 57.29577951308232;

    // ***** general *****
    // input coordinate system
    private double inA, inF, inC, inEps2, inEps25;

    // output coordinate system
    private double outA, outF, outC, outEps2, outEps25;

    // ***** input UTM *****
    private double inEF, inCon, inCon2, inCon6, inCon24,
            inCon120, inCon720, inPol2, inPol3, inPol4, inPol5, inConap, inEpsp2;

    // ***** geocentric conversion *****
    // input ellipsoid squared
    private double inA2, inC2;
    // output ellipsoid
    private double outA2, outEps21, outC254, outC2DA,
            outCEE, outCEEps2, outTwoCEE, outTem, outARat1, outARat2;
    // output geocentric to geodetic coefficients
    private double outB1, outB2, outB3, outB4, outB5;

    // ***** output UTM *****
    private double outEpps2
            , outPol1, outPol2, outPol3, outPol4, outPol5;

    /**
     * constructs a converter object with the given parameters.
     *
     * @param inSystem  parameters of the input system
     * @param inUnits   origin x, origin y and scale of the input units, or null
     * @param outSystem parameters of the output system
     * @param outUnits  origin x, origin y and scale of the output units, or null
     */
    public Converter(double[] inSystem, double[] inUnits, double[] outSystem, double[] outUnits) {
        // Both system arrays use the layout built by getParameters: [0] semi-major axis, [1]
        // inverse flattening, [2..6] geocentric-to-geodetic coefficients, [7..9] geocentric shift,
        // [10] signed UTM zone (positive north, negative south, 0 for lon/lat), [11] flags (bit 1
        // log projection, bit 2 Albers).
        doInUnits = inUnits != null;
        if (doInUnits) {
            inOriginX = inUnits[0];
            inOriginY = inUnits[1];
            inScale = inUnits[2];
            // Identity units (origin 0,0, scale 1) disable the step so convert does no work for
            // them.
            if (inOriginX == 0 && inOriginY == 0 && inScale == 1) {
                doInUnits = false;
            }
        }
        doOutUnits = outUnits != null;
        if (doOutUnits) {
            outOriginX = outUnits[0];
            outOriginY = outUnits[1];
            outScale = outUnits[2];
            if (outOriginX == 0 && outOriginY == 0 && outScale == 1) {
                doOutUnits = false;
            }
        }

        inLog = ((int) inSystem[11] & 1) == 1;
        outLog = ((int) outSystem[11] & 1) == 1;
        outAlbers = ((int) outSystem[11] & 2) == 2;

        doGccShift = false;
        // Entries 7 to 9 are the geocentric shift. A difference there means the datum shift is
        // needed.
        for (int i = 7; i <= 9; i++) {
            if (inSystem[i] != outSystem[i]) {
                doGccShift = true;
            }
        }
        doToGcc = doGccShift;
        // Any other differing parameter forces the geocentric round trip, even with equal shifts.
        for (int i = 0; i < 7; i++) {
            if (inSystem[i] != outSystem[i]) {
                doToGcc = true;
            }
        }

        doUtm = doToGcc;
        inZone = Math.abs(inSystem[10]);
        outZone = Math.abs(outSystem[10]);

        // The projection path is skipped only when both systems match in entries 0 to 9 and share
        // the same nonzero zone and hemisphere. A lon/lat input always takes it, so its longitude
        // is wrapped to -180..180.
        if (!doUtm && (inSystem[10] != outSystem[10] || inZone == 0)) {
            doUtm = true;
        }

        if (doUtm) {
            // ***** general *****
            // input coordinate system
            inA = inSystem[0];
            // Entry 1 is inverse flattening, e.g. 298.257223563 gives f = 0.0033528 and e^2 = f(2
            // - f) = 0.0066944.
            inF = 1.0 / inSystem[1];
            inC = inA * (1.0 - inF);
            inEps2 = inF * (2.0 - inF);
            inEps25 = 0.25 * inEps2;

            // output coordinate system
            outA = outSystem[0];
            outF = 1.0 / outSystem[1];
            outC = outA * (1.0 - outF);
            outEps2 = outF * (2.0 - outF);
            outEps25 = 0.25 * outEps2;

            if (inZone > 0) {
                inUtmNorth = inSystem[10] > 0;
                // Second eccentricity squared, e^2 / (1 - e^2).
                inEpsp2 = inEps2 / (1.0 - inEps2);
                inEF = inF / (2.0 - inF);
                inCon = 1.0 - inEps2;
                inCon2 = 2.0 / (1.0 - inEps2);
                inCon6 = 0.166666666666667;
                inCon24 = 0.1666666666666668 / (1.0 - inEps2);
                inCon120 = 0.00833333333333333;
                inCon720 = 0.00555555555555552 / (1.0 - inEps2);
                double temp = (1.0) - inEps2 / 4.0
                        - 0.046875 * Math.pow(inEps2, 2.0) - 0.01953125 * Math.pow(inEps2, 3.0)
                        - 0.01068115234375 * Math.pow(inEps2, 4.0);
                inConap = inA * temp;
                double temp1, temp2, temp3, temp4;
                temp1 = (3.0 / 2.0) * inEF - (27.0 / 32.0) * Math.pow(inEF, 3.0);
                temp2 = (21.0 / 16.0) * Math.pow(inEF, 2.0) - (55.0 / 32.0) * Math.pow(inEF, 4.0);
                temp3 = (151.0 / 96.0) * Math.pow(inEF, 3.0);
                temp4 = (1097.0 / 512.0) * Math.pow(inEF, 4.0);
                // pol2
                inPol2 = temp1 * (2.0) + temp2 * (4.0) + temp3 * (6.0) + temp4 * (8.0);
                // pol3
                inPol3 = temp2 * (-(8.0)) - temp3 * (32.0) - 80.0 * temp4;
                // pol4
                inPol4 = temp3 * (32.0) + 192.0 * temp4;
                // pol5
                inPol5 = (-(128.0)) * temp4;
            }

            if (doToGcc) {
                inA2 = (inA) * (inA);
                inC2 = (inC) * (inC);
                dx = inSystem[7] - outSystem[7];
                dy = inSystem[8] - outSystem[8];
                dz = inSystem[9] - outSystem[9];
                double rcgs = outC * outC;
                outEps21 = outEps2 - 1.0;
                outC254 = 54.0 * rcgs;
                outC2DA = rcgs / outA;
                rcgs = outA2 - rcgs;
                outTem = rcgs / (outC * outC);
                outCEE = (outEps2) * (outEps2);
                outTwoCEE = 2.0 * outCEE;
                outCEEps2 = outEps2 * rcgs;
                outARat1 = Math.pow(outA + 50005.0, 2.0);
                outARat2 = outARat1 / Math.pow(outC + 50005.0, 2.0);

                // output geocentric to geodetic coefficients
                outB1 = outSystem[2];
                outB2 = outSystem[3];
                outB3 = outSystem[4];
                outB4 = outSystem[5];
                outB5 = outSystem[6];
            }

            if (outZone > 0) {
                // out UTM
                outUtmNorth = outSystem[10] > 0;
                outEpps2 = outEps2 / (1.0 - outEps2);
                double temp = outEps2
                        + 0.25 * Math.pow(outEps2, 2.0) + 0.1171875 * Math.pow(outEps2, 3.0)
                        - 0.111083984375 * Math.pow(outEps2, 4.0);
                temp = 3.0 / 8.0 * temp;
                double temp1, temp2, temp3;
                temp2 = Math.pow(outEps2, 2.0) + (3.0 / 4.0) * Math.pow(outEps2, 3.0) - 0.6015625 * Math.pow(outEps2, 4.0);
                temp2 = (15.0 / 256.0) * temp2;
                temp3 = Math.pow(outEps2, 3.0) - 1.28125 * Math.pow(outEps2, 4.0);
                temp3 = ((temp3) * 35.0 / 3072.0);
                temp1 = (-0.00240325927734375) * Math.pow(outEps2, 4.0);
                // outPol1
                outPol1 = (1.0) - 0.25 * outEps2
                        - 0.046875 * Math.pow(outEps2, 2.0)
                        - 0.01953125 * Math.pow(outEps2, 3.0)
                        - 0.01068115234375 * Math.pow(outEps2, 4.0);
                // outPol2
                outPol2 = temp * (-2.0) + temp2 * (4.0)
                        - temp3 * (6.0) + temp1 * (8.0);
                // outPol3
                outPol3 = temp2 * (-8.0) + temp3 * (32.0) - temp1 * (80.0);
                // outPol4
                outPol4 = temp3 * (-32.0) + temp1 * (192.0);
                // outPol5
                outPol5 = temp1 * (-128.0);
            }
        }
    }

    /**
     * A null transform disables the step. The input transform runs after the units, and the output
     * transform before them.
     */
    public void setAffineTransform(AffineTransform a, boolean in) {
        if (in) {
            inAffine = a;
        } else {
            outAffine = a;
        }
    }

    public void setAffineTransform(norbebex.api3.client.AffineTransform a, boolean in) {
        setAffineTransform((AffineTransform) a, in);
    }

    /**
     * converts a coordinate according to the parameters passed to the
     * constructor
     *
     * @param x               the x-coordinate of the input
     * @param y               the y-coordinate of the input
     * @param doInputScaling  - if true, apply the input units, affine transform and log projection
     * @param doOutputScaling - if true, apply the output log projection, affine transform and units
     * @return the converted x,y
     */
    public double[] convert(double x, double y, boolean doInputScaling, boolean doOutputScaling) {
        // The geocentric height starts at zero, so every input is taken to lie on the ellipsoid.
        double z = 0.0;

        // Pre-Conversion local to remote
        if (doInputScaling) {
            if (doInUnits) {
                x *= inScale;
                y *= inScale;
                x += inOriginX;
                y += inOriginY;
            }
            if (inAffine != null) {
                // The cast holds because transform allocates a Point2D.Double when given one with
                // a null destination.
                Point2D.Double p = (Point2D.Double) inAffine.transform(new Point2D.Double(x, y), null);
                x = p.x;
                y = p.y;
            }
            // if projection is log, convert Y
            if (inLog) {
                // This is the inverse of the output log step, mapping a Mercator y in degree units
                // back to latitude in degrees.
                y *= RADIANS_PER_DEGREE;
                y = 2.0 * Math.atan(Math.exp(y)) - Math.PI / 2.0;
                y *= DEGREES_PER_RADIAN;
            }
        }

        if (doUtm) {
            // Convert input UTM to lon/lat
            if (inZone > 0) {
                // UTM false easting of 500000 m and scale factor 0.9996. Southern zones also carry
                // a false northing of 10000000 m, removed below.
                double xab = (x - 500000.0) / (.9996);
                double yab = y;
                if (!inUtmNorth) {
                    yab -= 10000000.0;
                }
                yab /= (.9996);
                // yab becomes the rectifying latitude in radians. top1 below adds the series to
                // reach the footpoint latitude.
                yab /= inConap;
                double yphi = Math.sin(yab);
                double ycphi = Math.cos(yab);
                double y2 = yphi * yphi;
                // central meridian of the zone
                double cm = (6.0 * inZone - 183.0) / DEGREES_PER_RADIAN;
                double fpc = inPol2
                        + y2 * (inPol3 + y2 * (inPol4 + y2 * inPol5));
                double top1 = yab + yphi * ycphi * fpc;
                double sfv = Math.sin(top1);
                double cfv = Math.cos(top1);
                double tfv = sfv / cfv;
                double tfv2 = tfv * tfv;
                double sfv2 = sfv * sfv;
                double cfv2 = cfv * cfv;
                double efpsq = inEpsp2 * cfv2;
                double sev = 0.25 - sfv2 * (inEps2 / 4.0);
                // the denominator approximates sqrt(1 - e^2 sin^2(lat)) by a Newton step
                double rn = inA / (0.25 - inEps25 * sfv2 + 0.249998608869975
                        + (0.25 - inEps25 * sfv2) / (0.25 - inEps25 * sfv2 + 0.249998608869975));
                double temp1 = 1.0 + tfv2 + tfv2 + efpsq;
                double temp2 = 5.0 + tfv2 * (3.0 - 9.0 * efpsq)
                        + efpsq * (1.0 - 4.0 * efpsq);
                double temp3 = 5.0 + tfv2 * (tfv2 * (24.0) + (28.0));
                temp3 += efpsq * (tfv2 * (8.0) + (6.0));
                double temp4 = 46.0 - 3.0 * efpsq
                        + tfv2 * ((-252.0) - tfv2 * (90.0));
                temp4 = efpsq * (temp4 + efpsq * tfv2
                        * (tfv2 * (225.0) - (66.0)));
                temp4 += 61.0 + tfv2 * (tfv2 * (45.0) + (90.0));

                double tphi1 = xab / rn;
                double tphi2 = tphi1 * tphi1;
                y = top1 - tfv * sev
                        * (tphi2 * (inCon2 + tphi2 * (-inCon24 * temp2 + tphi2 * inCon720 * temp4)));
                double xFromZone = tphi1 * (1.0 + tphi2
                        * (-inCon6 * temp1 + tphi2 * inCon120 * temp3)) / cfv;
                // Points farther than UTM_THRESHOLD radians, about 22.9 degrees, from the central
                // meridian are pinned to that limit rather than run through the series outside its
                // range.
                if (xFromZone < -UTM_THRESHOLD) {
                    xFromZone = -UTM_THRESHOLD;
                }
                if (xFromZone > UTM_THRESHOLD) {
                    xFromZone = UTM_THRESHOLD;
                }
                x = cm + xFromZone;
                while (x > Math.PI) {
                    x -= 2.0 * Math.PI;
                }
                while (x < -Math.PI) {
                    x += 2.0 * Math.PI;
                }
                x *= DEGREES_PER_RADIAN;
                y *= DEGREES_PER_RADIAN;
            }

            // Correct longitude to -180 to 180
            if (x > 10000) {
                x = 180;
            } else {
                while (x > 180) {
                    x -= 360;
                }
            }
            if (x < -10000) {
                x = -180;
            } else {
                while (x < -180) {
                    x += 360;
                }
            }

            // Without geocentric conversion, lon/lat passes directly between zones of the same
            // datum.
            if (doToGcc) {
                x *= RADIANS_PER_DEGREE;
                y *= RADIANS_PER_DEGREE;
                // convert lon/lat to geocentric coordinates
                double slat = Math.sin(y);
                double slat2 = slat * slat;
                double clat = Math.cos(y);
                double rn = inA / (0.25 - inEps25 * slat2 + 0.249998608869975
                        + (0.25 - inEps25 * slat2) / (0.25 - inEps25 * slat2 + 0.249998608869975));
                double rnPh = rn + z;
                y = rnPh * clat * Math.sin(x);
                x = rnPh * clat * Math.cos(x);
                // Here inC2 / inA2 equals 1 - e^2, giving the standard z = N (1 - e^2) sin(lat)
                // with zero height.
                z = (inC2 / inA2 * rn + z) * slat;

                // shift to the output system
                if (doGccShift) {
                    x += dx;
                    y += dy;
                    z += dz;
                }

                // convert geocentric coordinates to lon/lat of the output system
                double w2 = x * x + y * y;
                double w = Math.sqrt(w2);
                double z2 = z * z;
                double top = z * (outB1 + (outB2 * w2 + outB3) / (outB4 + w2 * outB5 + z2));
                double top2 = top * top;
                double rr = top2 + w2;
                double q = Math.sqrt(rr);
                double s12 = top2 / rr;
                double rnn = outA / (0.25 - outEps25 * s12 + 0.249998608869975
                        + (0.25 - outEps25 * s12) / (0.25 - outEps25 * s12 + 0.249998608869975));
                double s1 = top / q;
                // Height uses the cos-based form below 45 degrees latitude and the sin-based form
                // above, so neither divides by a small value.
                if (s12 < .5) {
                    z = q - rnn;
                } else {
                    z = z / s1 + outEps21 * rnn;
                }
                // Longitude comes out in -180..180, independent of the earlier wrap.
                x = Math.atan2(y, x) * DEGREES_PER_RADIAN;
                y = Math.atan(top / w) * DEGREES_PER_RADIAN;
            }

            // Albers
            if (outAlbers) {
                // Fixed parameters give coordinates on a unit sphere. For example, lon 0, lat 0
                // maps to (0, 0), and the north pole gives p = sqrt(0.5) / 0.25 = 2.83. measure
                // scales the result by the squared radius.
                x *= RADIANS_PER_DEGREE;
                y *= RADIANS_PER_DEGREE;
                // equal-area projection with fixed parameters
                double n = 0.25, c = 1.0;
                double theta = n * x;
                double p = Math.sqrt(c - 2.0 * n * Math.sin(y)) / n;
                double p0 = 1.0 / n;

                x = p * Math.sin(theta);
                y = p0 - p * Math.cos(theta);
            } else if (outZone > 0) {
                // UTM from current coordinate system
                double lat = y * RADIANS_PER_DEGREE;
                double lon = x * RADIANS_PER_DEGREE;
                double slat = Math.sin(lat);
                double clat = Math.cos(lat);
                double tlat = slat / clat;
                double y2 = slat * slat;
                double rn = outA / (0.25 - outEps25 * y2 + 0.249998608869975
                        + (0.25 - outEps25 * y2) / (0.25 - outEps25 * y2 + 0.249998608869975));
                // subtract central meridian from longitude in radians
                double xphi = lon - (outZone * 6.0 - 183.0) * RADIANS_PER_DEGREE;
                while (xphi > Math.PI) {
                    xphi -= 2.0 * Math.PI;
                }
                while (xphi < -Math.PI) {
                    xphi += 2.0 * Math.PI;
                }
                if (xphi < -UTM_THRESHOLD) {
                    xphi = -UTM_THRESHOLD;
                } else if (xphi > UTM_THRESHOLD) {
                    xphi = UTM_THRESHOLD;
                }
                double deltax = xphi * clat;
                double deltay = slat * clat
                        * (outPol2 + y2
                        * (outPol3 + y2
                        * (outPol4 + y2 * outPol5)));
                // Meridian arc length from the equator to lat.
                deltay = outA * (outPol1 * lat + deltay);
                double q = tlat * tlat;
                double p2 = outEpps2 * clat * clat;
                double top1 = deltax * deltax;
                double temp1 = (1.0) - q + p2;
                double temp2 = 5.0 + q * (q - 18.0)
                        + p2 * (14.0 - q * 58.0);
                x = (.9996) * rn
                        * deltax
                        * (1.0 + top1
                        * (0.166666666666667 * temp1 + 0.00833333333333333 * top1 * temp2));
                x += 500000.0;
                temp1 = 5.0 - q + p2 * (p2 * (4.0) + (9.0));
                temp2 = (61.0) + q * (q - 58.0) + p2 * ((270.0) - q * (330.0));
                y = (.9996)
                        * (deltay + rn * tlat * top1
                        * (0.5 + top1
                        * (0.0416666666666667 * temp1 + 0.00138888888888888 * top1 * temp2)));

                if (!outUtmNorth) {
                    y += 10000000.0;
                }
            }
        }

        // The output steps run in the reverse order of the input steps, and the unit step is the
        // exact inverse of the input one for equal parameters.
        if (doOutputScaling) {
            // Post-Conversion
            if (outLog) {
                y *= RADIANS_PER_DEGREE;
                double syr = Math.sin(y);
                // Forward Mercator y in degree units. For example, latitude 45 gives 0.5 *
                // ln(1.7071 / 0.2929) = 0.881 rad = 50.5. At latitude ±90 the denominator reaches
                // zero.
                y = 0.5 * Math.log((1.0 + syr) / (1.0 - syr));
                y *= DEGREES_PER_RADIAN;
            }
            if (outAffine != null) {
                Point2D.Double p = (Point2D.Double) outAffine.transform(new Point2D.Double(x, y), null);
                x = p.x;
                y = p.y;
            }
            if (doOutUnits) {
                x -= outOriginX;
                y -= outOriginY;
                x /= outScale;
                y /= outScale;
            }
        }
        return new double[] {x, y};
    }

    /**
     * converts a bounding box according to the parameters passed to the
     * constructor
     *
     * @param bbox            the coordinate input as a double[4] x1,y1,x2,y2
     * @param doInputScaling  - if true, apply the input units, affine transform and log projection
     * @param doOutputScaling - if true, apply the output log projection, affine transform and units
     * @return the coordinate converted as a double[4] x1,y1,x2,y2
     */
    public double[] convert(double[] bbox, boolean doInputScaling, boolean doOutputScaling) {
        BoundsInternal ret = null;
        for (int i = 0; i < 4; i++) {
            // The four calls visit the corners (x1,y1), (x1,y2), (x2,y1) and (x2,y2). ret is never
            // null afterwards.
            double[] xy = convert(bbox[2 * (i / 2)], bbox[1 + 2 * (i % 2)], doInputScaling, doOutputScaling);
            if (ret == null) {
                ret = new BoundsInternal(xy[0], xy[1]);
            } else {
                ret.update(xy[0], xy[1]);
            }
        }
        return ret.getBounds();
    }

    public double[] getGridedBounds(double[] bbox, boolean doInputScaling, double realWorldZoom) {
        // Output scaling is skipped, so the grid is aligned in raw output-system coordinates.
        double[] bb = convert(bbox, doInputScaling, false);
        double grid;
        if (realWorldZoom >= 2000000.0) {
            if (realWorldZoom >= 20000000.0) {
                if (realWorldZoom >= 50000000.0) {
                    grid = 50000000.0;
                } else {
                    grid = 20000000.0;
                }
            } else if (realWorldZoom >= 5000000.0) {
                grid = 5000000.0;
            } else {
                grid = 2000000.0;
            }
        } else if (realWorldZoom >= 20000.0) {
            if (realWorldZoom >= 200000.0) {
                if (realWorldZoom >= 500000.0) {
                    grid = 500000.0;
                } else {
                    grid = 200000.0;
                }
            } else if (realWorldZoom >= 50000.0) {
                grid = 50000.0;
            } else {
                grid = 20000.0;
            }
        } else if (realWorldZoom >= 2000.0) {
            if (realWorldZoom >= 5000.0) {
                grid = 5000.0;
            } else {
                grid = 2000.0;
            }
        } else {
            grid = 500.0;
        }
        double ret[] = new double[5];
        ret[4] = grid;
        // ret[4] keeps the unscaled step. The step is then scaled for metres in UTM or degrees
        // otherwise, e.g. zoom 30000 gives 20000, then 4000 m in UTM or 0.036 degrees.
        grid *= (outZone > 0) ? 0.2 : 1.8e-06;

        // Minima round down and maxima round up, so the gridded box always contains the converted
        // box.
        ret[0] = grid * (Math.floor(bb[0] / grid));
        ret[1] = grid * (Math.floor(bb[1] / grid));
        ret[2] = grid * (Math.ceil(bb[2] / grid));
        ret[3] = grid * (Math.ceil(bb[3] / grid));
        return ret;
    }

    /**
     * converts a scale factor (or distance values) from one system to the
     * other, taking units and UTM into account.
     *
     * @param d the double value
     * @return converted value
     */
    public double scaleValue(double d) {
        if (doInUnits) {
            d *= inScale;
        }
        if (doOutUnits) {
            d /= outScale;
        }
        // Converts between degrees and metres at 60 * 1852 = 111120 m per degree, only when
        // exactly one side is UTM.
        if (inZone == 0 && outZone != 0) {
            d *= 111120;
        }
        if (inZone != 0 && outZone == 0) {
            d /= 111120;
        }
        return d;
    }

    /**
     * measures an (area/lines/points)
     *
     * @param x      array of x coordinates
     * @param y      array of y coordinates
     * @param start  start index
     * @param end    end index (one greater than last valid index)
     * @param system The geodetic system
     * @param doArea return 0=length 1=area 2=signed area
     */
    public static double measure(double[] x, double[] y, int start, int end, double[] system, int doArea) {
        double area = 0;
        Converter converter = null;
        double[] p = null;

        // Returns 0 for an empty range, a missing system, or a system with log or Albers flags.
        if (end <= start || system == null || system[11] != 0) {
            return 0;
        }
        boolean useLocalUTM = true;

        // A UTM system keeps p null and useLocalUTM true, so its coordinates are measured directly
        // as planar metres.
        if (system[10] == 0) {	// only use if not 'UTM'
            double xMin = x[start];
            double xMax = x[start];
            boolean north = y[start] > 0;
            for (int i = start + 1; i < end; i++) {
                if (x[i] < xMin) {
                    xMin = x[i];
                }
                if (x[i] > xMax) {
                    xMax = x[i];
                }
                double _y = north ? y[i] : -y[i];
                // The hemisphere is fixed by the first point, with y of 0 counting as south. A
                // later point in the other hemisphere, beyond 60 degrees, or widening the
                // longitude span past 18 degrees turns off the local zone.
                if (_y < 0 || _y > MEASURE_THRESHOLD_Y || xMax - xMin > MEASURE_THRESHOLD_X) {
                    useLocalUTM = false;
                    break;
                }
            }
            if (xMin < -180 || xMax > 180) {
                return 0.0;
            }
            if (useLocalUTM) {
                // Set local UTM reference system
                p = getParameters("EPSG:4326");
                // The cast truncates the sum before the integer division. The zone is the 6-degree
                // band of the midpoint, e.g. xMin 8, xMax 10 gives 1 + 378 / 12 = 32, whose
                // central meridian is 9 degrees.
                int zone = 1 + ((int) (xMin + xMax + 360) / 12);
                p[10] = north ? zone : -zone;
            } else if (doArea > 0) {
                // use an equal-area projection for area measurements
                p = getParameters("EPSG:4326");
                // Sets only the Albers bit, leaving the log bit off.
                p[11] = 2;
            }
        }

        if (p != null) {
            converter = new Converter(system, null, p, null);
        }

        if (doArea <= 0 && !useLocalUTM) {

            // great-circle distance on a sphere
            double len = 0;
            double lastX = x[start] * RADIANS_PER_DEGREE;
            double lastY = y[start] * RADIANS_PER_DEGREE;
            for (int i = start + 1; i < end; i++) {
                double thisX = x[i] * RADIANS_PER_DEGREE;
                double thisY = y[i] * RADIANS_PER_DEGREE;
                //d = arccos( sin Lat1*sin Lat2 + cos Lat1*cos Lat2*cos(Lon1-Lon2)
                double ll = Math.acos(Math.min(1.0, Math.sin(thisY) * Math.sin(lastY)
                        + Math.cos(thisY) * Math.cos(lastY) * Math.cos(lastX - thisX)));
                len += ll;
                lastX = thisX;
                lastY = thisY;
            }
            // The summed central angle is scaled by the semi-major axis used as a sphere radius.
            return len * system[0];
        } else {
            // area
            double thisX, thisY;
            double lastX, lastY;

            // For areas the walk starts from the last point, so the closing edge back to the first
            // point is included and the ring need not repeat its first point.
            int idx = (doArea > 0) ? (end - 1) : start;
            int i;

            if (converter != null) {
                double xy[] = converter.convert(x[idx], y[idx], false, false);
                lastX = xy[0];
                lastY = xy[1];
            } else {
                lastX = x[idx];
                lastY = y[idx];
            }
            if (doArea == 0) {
                i = start + 1;
            } else {
                i = start;
            }
            for (; i < end; i++) {

                if (converter != null) {
                    double xy[] = converter.convert(x[i], y[i], false, false);
                    thisX = xy[0];
                    thisY = xy[1];
                } else {
                    thisX = x[i];
                    thisY = y[i];
                }
                if (doArea > 0) {
                    // Using Shoelace formula for areas
                    area += lastX * thisY - lastY * thisX;
                } else {
                    double dx = (lastX - thisX);
                    double dy = (lastY - thisY);
                    area += Math.sqrt(dx * dx + dy * dy);
                }
                lastX = thisX;
                lastY = thisY;
            }
            if (doArea == 0) {
                return area;
            }

            if (doArea == 1) {
                area = Math.abs(area / 2);
            } else {
                // signed area
                area /= 2;
            }
            if (!useLocalUTM) {
                area *= p[0] * p[0]; // scale the projected area by the ellipsoid radius
            }
            return area;
        }
    }

    /** make ellipsoid parameter array from an EPSG code, optionally prefixed with "L" for log projection
     * 
     * @param crs the coordinate reference system, e.g. EPSG:4326
     * @return the parameters, or null if the system is not supported
     */
    public static double[] getParameters(String crs) {
        // A leading "L" requests the log projection and is stripped before the EPSG code is read.
        double doLog = crs.startsWith("L") ? 1 : 0;
        if (doLog > 0) {
            crs = crs.substring(1);
        }

        if (crs.startsWith("EPSG:")) {
            try {
                double[] ell = null;
                double utm = 0;
                int index = Integer.parseInt(crs.substring(5));

                // Both codes are treated as WGS84 with the log projection.
                if (index == 3857 || index == 3785) {
                    index = 4326;
                    doLog = 1;
                }
                // UTM Northern hemisphere
                if (32601 <= index && index <= 32660) {
                    utm = index % 100;
                    index = 4326;
                }
                // UTM Southern hemisphere
                if (32701 <= index && index <= 32760) {
                    utm = -(index % 100);
                    index = 4326;
                }
                // southern zones on WGS84
                if (28348 <= index && index <= 28358) {
                    utm = -(index % 100);
                    index = 4326;
                }
                // GDA94
                if (index == 4283) {
                    index = 4326;
                }
                // NAD83 / UTM zone XXN
                if (26901 <= index && index <= 26923) {
                    utm = (index % 100);
                    index = 4269;
                }
                if (index == 4269) {
                    index = 4326;
                }
                // WGS84
                if (index == 4326) {
                    // A new array is built on every call, so callers such as measure may change
                    // entries in place.
                    ell = (new double[]{
                        6378137,
                        298.257223563,
                        1.00225438677758,
                        -.393246903633930e-4,
                        241216653453.483,
                        13373360222867.9,
                        .984537701867943,
                        0, 0, 0,
                        utm, doLog
                    });
                }
                // southern zones on EPSG:4203
                if (20348 <= index && index <= 20358) {
                    utm = -(index % 100);
                    index = 4203;
                }
                // Unlike WGS84, this system carries a nonzero geocentric shift in entries 7 to 9.
                if (index == 4203) {
                    ell = (new double[]{
                        6378160,
                        298.25,
                        1.00225444204291,
                        -.393265865328642e-4,
                        241224183614.829,
                        13373449795395.8,
                        .984537329904682,
                        -134, -48, 149,
                        utm, doLog
                    });
                }
                return ell;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /** check if coordinate systems are compatible
     * 
     * @param crs the first coordinate reference system
     * @param crs2 the second coordinate reference system
     * @return is compatible
     */
    public static boolean compatible(String crs, String crs2) {
        if (crs == null || crs2 == null) {
            return false;
        }
        double[] p1 = getParameters(crs);
        double[] p2 = getParameters(crs2);
        if (p1 == null || p2 == null || p1.length != p2.length) {
            return false;
        }
        for (int i = 0; i < p1.length; i++) {
            // All entries must match exactly, e.g. "EPSG:3857" matches "LEPSG:4326" and
            // "EPSG:4283" matches "EPSG:4326", but "EPSG:4326" does not match "LEPSG:4326".
            if (p1[i] != p2[i]) {
                return false;
            }
        }
        return true;
    }
}
