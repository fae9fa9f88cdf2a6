package com.renrilin.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text of a single INSERT. Values are turned into SQL literals by SQLUtils.convert as
 * they are added. An optional index column always comes first in both lists.
 */
public class SQLInsert 
{
	//...values for indexing
	private enum IndexType { NONE, SEQUENCE, VALUE };
	//...containers
	private List<String> columns = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();
	//...For inserts, must minimally define the table name
	private String tableName = null;
	//...For inserts, may not have an index defined, in which case you can't have a primary key.
	//   So this field is optional.
	private String indexColumn = null;
	//...if indexColumn defined, must have either a sequence or a value
	private String sequenceName = null;
	private Object indexValue = null;
	//...variations on database configuration
	private boolean isUsingH2 = true;
	private boolean testing = false;
	//...defaults
	private IndexType indexType = IndexType.NONE;
	//...constants
	private static String SPACE = " ";
	private static String L_PAREN = "(";
	private static String R_PAREN = ")";
	private static String S_QUOTE = "'";
	private static String COMMA = "," + SPACE;
	private static String S_COLON = ";";
	
	private static String INSERT = "INSERT INTO" + SPACE;
	private static String VALUES = "VALUES";
	private static String NEXTVAL = "NEXTVAL";
		
	public SQLInsert(String tableName)
	{
		this(tableName,false);
	}
	
	protected SQLInsert(String tableName, boolean testing)
	{
		if (tableName == null) throw new IllegalArgumentException("Null tableName passed to SQLInsert");
		if (tableName.contains(SPACE))
			throw new IllegalArgumentException("Table names cannot contain spaces; tableName="+tableName);
		this.tableName = tableName;
		this.testing = testing;
		if (!this.testing)
		{
			// Outside tests the database kind is read once, at construction, and kept for the life
			// of this instance.
			this.isUsingH2 = SQLUtils.isDbH2();
		}
	}
	
	public void defineSequence(String iColumn, String sName)
	{
		if (iColumn == null) throw new IllegalArgumentException("Null indexColumn passed to SQLInsert.defineSequence()");
		if (sName == null) throw new IllegalArgumentException("Null sequenceName passed to SQLInsert.defineSequence()");
		if (iColumn.contains(SPACE) || (sName.contains(SPACE)))
		{
			throw new IllegalArgumentException("Sequence Names and index column names cannot contain spaces; indexColum="+iColumn+"; sequenceName="+sName);
		}
		indexColumn = iColumn;
		sequenceName = sName;
		indexValue = null;
		// On H2 the sequence is stored but indexType stays NONE. The index column is then left out
		// of the statement and no NEXTVAL is emitted.
		if (!isUsingH2)
			indexType = IndexType.SEQUENCE;
	}
	
	/**
	 * Unlike defineSequence, this does no null or space checks. The value is converted only when
	 * the statement is built.
	 */
	public void defineIndex(String iColumn, Object o)
	{
		indexColumn = iColumn;
		sequenceName = null;
		indexValue = o;
		indexType = IndexType.VALUE;
	}	
	
	/**
	 * Add an integer value for your column.
	 * 
	 * @param 	columnName	-	the String name of the column containing a number
	 * @param 	i			-	an int for the value of the column.
	 */
	public void add(String columnName, int i)
	{
		add(columnName,new Integer(i));
	}

	/**
	 * Add a long value for your column.
	 * 
	 * @param 	columnName	-	the String name of the column containing a number
	 * @param 	l			-	a long for the value of the column.
	 */
	public void add(String columnName, long l)
	{
		add(columnName,new Long(l));
	}

	/**
	 * Add a boolean value for your column.
	 * 
	 * @param 	columnName	-	the String name of the column containing a boolean
	 * @param 	b			-	a boolean for the column value.
	 */
	public void add(String columnName, boolean b)
	{
		add(columnName,new Boolean(b));
	}
	
	/**
	 * Add the generic object as the value of the column
	 * 
	 * @param columnName
	 * @param o	a generic Object, converted by SQLUtils.convert
	 */	
	public void add(String columnName, Object o)
	{
		if (columnName == null) throw new IllegalArgumentException("Null column passed to SQLInsert.add()");
		if (columnName.indexOf(SPACE) >= 0)
		{
			throw new IllegalArgumentException("Illegal column: names cannot contain spaces. columnName="+columnName);
		}
		String value = SQLUtils.convert(o);
		columns.add(columnName);
		values.add(value);
	}
	
	
	/**
	 * Sets the database configuration manually; intended for tests only.
	 * 
	 * @param isUsingH2
	 */
	protected void setIsUsingH2(boolean isUsingH2)
	{
		this.isUsingH2 = isUsingH2;
	}


	/**
	 * @return the full INSERT statement as a String, or null if no columns were added
	 */
	public String toString()
	{
		// With no columns added the result is null, even if an index is defined.
		if (columns.size() == 0 || values.size() == 0) return null;
    	// Databases other than H2 need an index column, from defineSequence or defineIndex.
    	if ((!isUsingH2) && (indexColumn == null))
    	{
    		throw new IllegalStateException("Cannot generate a SQL insert statement for Postgres without a defined index.");
    	}
    	// This is reached when defineIndex was given a null value: a column is set but there is
    	// neither a sequence nor a value.
    	if ((indexColumn != null) && (sequenceName == null) && (indexValue == null))
    	{
    		throw new IllegalStateException("Cannot generate a SQL insert statement; if index defined, must have either a sequence or a value");
    	}
		StringBuilder sb = new StringBuilder();
		// Example with a sequence on a database other than H2: INSERT INTO t (id, a, b)
		// VALUES((NEXTVAL('seq')), <a>, <b>); where <a> and <b> are the converted values.
		sb.append(INSERT).append(tableName).append(SPACE).append(L_PAREN);
		switch (indexType)
		{
			case SEQUENCE:
			case VALUE:
			{
				sb.append(indexColumn).append(COMMA);			
				break;
			}
			default :
			{
				//...do nothing.
			}
		}
		// A separator goes only between items, so there is no trailing comma.
		int i = 1;
		for (String c: columns)
		{
			sb.append(c);
			if (i < columns.size())
				sb.append(COMMA);
			i++;
		}
		sb.append(R_PAREN).append(SPACE).append(VALUES).append(L_PAREN);		
		switch (indexType)
		{
			case SEQUENCE:
			{
		    	sb.append(L_PAREN).append(NEXTVAL).append(L_PAREN);
		    	sb.append(S_QUOTE).append(sequenceName).append(S_QUOTE).append(R_PAREN).append(R_PAREN);
		    	sb.append(COMMA);
				break;
			}
			case VALUE:
			{				
				String value = SQLUtils.convert(indexValue);
				sb.append(value).append(COMMA);
				break;
			}
			default :
			{
				//...do nothing.
			}
		}
		i = 1;
		for (String v: values)
		{
			sb.append(v);
			if (i < values.size())
				sb.append(COMMA);
			i++;
		}
    	sb.append(R_PAREN).append(S_COLON);
		return sb.toString();
	}
}
