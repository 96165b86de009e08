/*
 * Collects table rows as tab-delimited text in memory and sends them to PostgreSQL in one COPY ...
 * FROM STDIN when commit is called. Callers fill each column of the current row with the set
 * methods, using 1-based indexes as in JDBC, then call write to append the row; every column must
 * be set exactly once per row. The set array holds the current row's column texts, and rows holds
 * finished lines until the next commit. Strings and hstore values are escaped for COPY's text
 * format.
 */
package norbebex.util.db;

import norbebex.encoder.vector.WkbConverter;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

/**
 * Substitute for postgresql jdbc batch inserts, using COPY FROM STDIN.
 * Though you will not receive generated index back.
 * HSTORE is supported.
 */
public class PgCopy 
{
	/**
	 * Timestamps are written to whole seconds in the JVM default time zone, so fractions of a
	 * second are dropped.
	 */
	private static SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	private static final Charset UTF_8 = Charset.forName("UTF-8");


	final CopyManager copyManager;
	final String createString;
	
	/**
	 * Finished lines, each ending in a newline, waiting for the next commit.
	 */
	ArrayList<String> rows;
	/**
	 * Text of each column of the row being built; null means not yet set.
	 */
	private String[] set;
	
	public PgCopy(CopyManager copyManager,String tableName,String[] fields) throws SQLException
	{
		this.copyManager=copyManager;
		
		StringBuffer sb= new StringBuffer("COPY "+tableName+"(");
		
		sb.append(fields[0]);
		
		for (int i=1;i<fields.length;i++)
		{
			sb.append(",").append(fields[i]);
		}
		
		// Text format with a tab delimiter, so values must not hold raw tabs or newlines;
		// escapeString turns them into backslash escapes.
		sb.append(") FROM STDIN WITH DELIMITER '\t'");
		
		createString=sb.toString();
		
		set=new String[fields.length];
		
		// Only creates the empty row list; nothing is sent yet.
		reset(false);
	}
	
	public void commit() throws SQLException {
		reset(true);
	}
	
	/**
	 * With com true and rows present, streams every buffered line into one COPY and ends it. On
	 * any failure the whole batch is printed to stderr and the exception is rethrown before the
	 * buffer is replaced. Otherwise a new empty buffer and a cleared row follow.
	 */
	void reset(boolean com) throws SQLException
	{
		if (rows!=null && com)
		{
			CopyIn cp = copyManager.copyIn(createString);
			for (String s:rows)
			{
				byte[] r=s.getBytes(UTF_8);
				try 
				{
					cp.writeToCopy(r, 0, r.length);
				} catch (SQLException sql)
				{
					for (String ss:rows)
					{
						//Log the whole batch for diagnosis
						System.err.println("ERR: "+ss);
					}
					throw sql;
				}	
			}
			try
			{
				cp.endCopy();
			} catch (SQLException sql)
			{
				for (String ss:rows)
				{
					//Log the whole batch for diagnosis
					System.err.println("ERR: "+ss);
				}
				throw sql;
			}
		}
		rows=new ArrayList<String>();
		
		newRowComing();
	}
	
	private void newRowComing()
	{
		for (int i=0;i<set.length;i++)
			set[i]=null;
	}
	
	public void write() throws SQLException
	{
		if (rows==null)
		{
			throw new SQLException("Cannot write, closed already.");
		}
		
		// Rejects a row that has any column left unset, reporting its 0-based position.
		for (int i=0;i<set.length;i++)
		{
			if (set[i]==null)
				throw new SQLException("Field not set: "+i+" "+createString);
		}
		
		StringBuffer sb= new StringBuffer(set[0]);
		
		for (int i=1;i<set.length;i++)
			sb.append("\t").append(set[i]);
		
		sb.append("\n");
		
		rows.add(sb.toString());
		
		newRowComing();
	}
	
	private void ensureNotSet(int sqlIndex) throws SQLException
	{
		// sqlIndex is 1-based, so column 1 lives in set[0].
		if (set[sqlIndex-1]!=null)
		{
			throw new SQLException("Already set: "+sqlIndex+" "+createString);
		}
	}
	
	public void setNull(int sqlIndex,int ignored) throws SQLException
	{
		ensureNotSet(sqlIndex);
	
		// \N is COPY's text null marker.
		set[sqlIndex-1]="\\N";
	}
	public void setInt(int sqlIndex, long l) throws SQLException 
	{
		setLong(sqlIndex,l);
	}
	
	public void setLong(int sqlIndex, long l) throws SQLException 
	{
		ensureNotSet(sqlIndex);
		set[sqlIndex-1]=""+l;
	}
	
	public void setLongArray(int sqlIndex, long[] l) throws SQLException 
	{
		if (l==null)
		{
			setNull(sqlIndex,0);
			return;
		}
		
		ensureNotSet(sqlIndex);
		
		// Builds an array literal, e.g. {1,2,3}; an empty array gives {}.
		StringBuffer sb=new StringBuffer("{");
		for (int i=0;i<l.length;i++)
		{
			if (i>0) sb.append(",");
			sb.append(l[i]);
		}
		
		sb.append("}");
		
		set[sqlIndex-1]=sb.toString();
	}
	
	public void setBoolean(int sqlIndex, boolean b) throws SQLException 
	{
		ensureNotSet(sqlIndex);
	
		set[sqlIndex-1]=b?"t":"f";
	}
	
	public void setTimestamp(int sqlIndex, Timestamp ts) throws SQLException 
	{
		ensureNotSet(sqlIndex);
	
		set[sqlIndex-1]=df.format(ts);
	}
	
	public void setGeometry(int sqlIndex, double x,double y) throws SQLException 
	{
		setGeometry(sqlIndex,WkbConverter.createWkbPoint(x,y));
	}
	
	
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public void setGeometry(int sqlIndex, byte[] wkb) throws SQLException 
	{
		if (wkb==null)
			setNull(sqlIndex,0);
		else
		{
			ensureNotSet(sqlIndex);
		
			// Each byte becomes two uppercase hex digits, high nibble first, so 0x1F gives 1F and
			// the column receives the WKB as hex text.
			char[] hexChars = new char[wkb.length * 2];
		    for ( int j = 0; j < wkb.length; j++ ) {
		        int v = wkb[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
			
			set[sqlIndex-1]=new String(hexChars);
		}
	} 
	
	public void setString(int sqlIndex, String s) throws SQLException 
	{
		ensureNotSet(sqlIndex);
		
		set[sqlIndex-1]=escapeString(s,false);
	}
	
	public void setHStore(int sqlIndex, String[][] keysValues) throws SQLException 
	{
		// Index 0 holds the keys and index 1 the matching values; null or no keys writes NULL.
		if ((keysValues==null) || (keysValues[0]==null) || (keysValues[0].length==0)) {
			setNull(sqlIndex,0);
		} else {
			ensureNotSet(sqlIndex);
		
			set[sqlIndex-1]=escapeHStore(keysValues[0],keysValues[1]);
		}
	}
	
	static String escapeHStore(String[] keys,String[] values)
	{
		StringBuffer sb=new StringBuffer();
		
		for (int i=0;i<keys.length;i++)
		{
			String key=escapeString(keys[i],true);
			String val=escapeString(values[i],true);
			
			if (i>0) sb.append(", ");
			sb.append("\"")
				.append(key).append("\"=>")
				.append("\"").append(val).append("\"");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns s itself when it holds no backslash, no double quote and no character from 0x08 to
	 * 0x0D; otherwise escapes those characters.
	 */
	static String escapeString(String s,boolean hstore)
	{
		boolean match=false;
		
		int len=s.length();
		
		for (int i=0;i<len;i++)
		{
			//Same characters as escaped below
			char c=s.charAt(i);
			if (
				(  (c>0x07) && (c<0x0e) )
				|| ( c=='\\' ) || ( c=='"' ) 
			) 
			{
				match=true;
				break;
			}
		}
		
		if (!match) return s;
		
		// Backslashes go first so the escapes added below are not doubled. One backslash becomes
		// two for COPY, or four in hstore, where hstore's own escape is then doubled again for
		// COPY.
		if (hstore)
			s=s.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
		else
			s=s.replaceAll("\\\\", "\\\\\\\\");
		
		// In hstore a quote becomes two backslashes and the quote: hstore's \" with its backslash
		// doubled for COPY. Outside hstore, quotes stay unchanged.
		if (hstore)
			s=s.replaceAll("\"","\\\\\\\\\"");
		
		// Control characters become COPY escapes such as \n; the regex \\x0B matches the vertical
		// tab.
		s=s.replaceAll("\b","\\\\b");
		s=s.replaceAll("\f","\\\\f");
		s=s.replaceAll("\n","\\\\n");
		s=s.replaceAll("\r","\\\\r");
		s=s.replaceAll("\t","\\\\t");
		s=s.replaceAll("\\x0B","\\\\v");
		
		return s;
	}
	
	private static String test(String s)
	{
		StringBuffer sb= new StringBuffer(escapeHStore(new String[] {"key"},new String[] {s})).append("\t").append(escapeString(s,false));
		
		return sb.toString();
	}
	
	/**
	 * Prints a COPY script with one row per sample string, the hstore form and then the plain
	 * form, ended by \.
	 */
	public static void main(String[] args) throws Throwable
	{
		String[] test= new String[] {
			"testSimple",
			"hello\"world\"today",
			"B\bspace",
			"F\fidea",
			"N\nlinenew",
			"carr\rGrrrrr",
			"tab\ttab",
			"bs\\bs",
			"Bot-Lauf zur Korrektur der Schreibweise der Stra\u00dfennamen in Deutschland und \u00d6sterreich; Str(\\.?|asse) =&gt; Stra\u00dfe",
			"goose\\"
		};
		
		System.out.println("COPY cp (t,s) FROM stdin;");
		
		for (int i=0;i<test.length;i++)
			System.out.println(test(test[i]));
		
		System.out.println("\\.");
	}
}
