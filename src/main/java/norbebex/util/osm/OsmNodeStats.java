/*
 * Loads per-cell node counts from the osm_node_stats table into a map keyed by cell, then sums
 * them over bounding boxes. Each row's x and y must be whole degrees within -180..180, or loading
 * fails.
 */
package norbebex.util.osm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Map of precalculated node counts within 1x1 degree cell.
 *
 */
public class OsmNodeStats extends HashMap<Integer,Long>
{
	
	OsmNodeStats(Statement st) throws SQLException
	{
		ResultSet rs = null;
		try {
			rs = st.executeQuery("select x,y,count from osm_node_stats");
			while (rs.next())
			{
				double x=rs.getDouble(1);
				double y=rs.getDouble(2);
				long c=rs.getLong(3);
				
				if (	(Math.round(x) !=x)||
						(Math.round(y)!=y))
				{
					throw new SQLException("Invalid stats.");
				}
				
				int X=(int)Math.round(x);
				int Y=(int)Math.round(y);
				
				if (( X<-180) || ((X>180)) || ((Y<-180)) || ((Y>180)))
				{
					throw new SQLException("Invalid stats.");
				}
				
				//+180 shift by 180
				Integer key= (X+180)*1000 + (Y+180);
				
				put(key,c);
			}
			
		} finally {
			if (rs!=null)
				try {
					rs.close();
				} catch (SQLException sql) {}
		}
	}
	
	/**
	 * bb holds minX, minY, maxX, maxY. Floor and ceil with inclusive loops take every cell the box
	 * touches, e.g. 13.2,52.1 to 13.8,52.9 sums cells x 13..14 by y 52..53. Cells absent from the
	 * table add nothing.
	 */
	long getNumNodes(double[] bb)
	{
		int fromX=(int)Math.floor(bb[0]);
		int fromY=(int)Math.floor(bb[1]);
		int toX=(int)Math.ceil(bb[2]);
		int toY=(int)Math.ceil(bb[3]);
		
		long ret=0;
		
		for (int i=fromX;i<=toX;i++)
		{
			for (int j=fromY;j<=toY;j++)
			{
				Integer key= (i+180)*1000 + (j+180);
				
				Long l= get(key);
				if (l!=null) ret+=l;
			}
		}

		return ret;		
	}
}
