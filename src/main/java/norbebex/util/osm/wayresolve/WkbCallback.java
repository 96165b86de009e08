/*
 * Receives each resolved way as WKB, or a reason it could not be resolved.
 */
package norbebex.util.osm.wayresolve;

import java.sql.SQLException;

public interface WkbCallback
{
    public void unavailable(long id,String message) throws SQLException;
    public void handleGeometry(long id,byte []wkb) throws SQLException;
}
