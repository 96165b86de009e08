package norbebex.client3;

/**
 * Bounding box grown point by point, starting from a single point.
 */
public class BoundsInternal {
    private double minX, minY, maxX, maxY;

    public BoundsInternal(double x, double y) {
        minX = maxX = x;
        minY = maxY = y;
    }

    public void update(double x, double y) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    /**
     * @return minX, minY, maxX, maxY of all points given
     */
    public double[] getBounds() {
        return new double[] {minX, minY, maxX, maxY};
    }
}
