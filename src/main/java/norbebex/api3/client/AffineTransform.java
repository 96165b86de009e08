package norbebex.api3.client;

/**
 * The client API's affine transform: the same transform as java.awt.geom.AffineTransform.
 */
public class AffineTransform extends java.awt.geom.AffineTransform {
}
