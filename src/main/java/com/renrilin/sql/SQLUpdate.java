package com.renrilin.sql;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQL Utility to assist in the creation of SQL UPDATE statements.
 */

public class SQLUpdate {

  /**
   * List of columns to update.
   */
  private List<String> columns;

  /**
   * List of values for the respective columns.
   */
  private List<String> values;

  /**
   * The entity to update
   */
  private String tableName = null;

  /**
   * Column by which to index; used for the default where clause.
   */
  private String indexColumn = null;

  /**
   * The actual value use to index the entry.
   */
  private String indexValue = null;

  /**
   * Are we using H2? Default is 'true'.
   */
  private boolean isUsingH2 = true;

  /**
   * If this is for testing we do not trust SQLUtils.isDbH2
   */
  private boolean testing = false;

  /**
   * Where clause to append
   */
  private String whereClause = null;

  private static String SPACE = " ";
  private static String COMMA = ',' + SPACE;
  private static String S_COLON = ";";
  private static String UPDATE = "UPDATE" + SPACE;
  private static String SET = "SET" + SPACE;
  private static String EQUAL = SPACE + '=' + SPACE;
  private static String WHERE = SPACE + "WHERE" + SPACE;

  /**
   * Default constructor.
   * 
   * @param tableName
   *          the name of the DB table we are updating.
   */
  public SQLUpdate(String tableName) {
    this(tableName, false);
  }

  /**
   * Constructor with testing flag.
   * 
   * @param tableName
   *          the name of the DB table we are updating.
   * @param testing
   *          if true, SQLUtils.isDbH2 is not consulted
   */
  private SQLUpdate(String tableName, boolean testing) {
    this.columns = new ArrayList<String>();
    this.values = new ArrayList<String>();
    if (tableName == null) {
      throw new IllegalArgumentException("Null tableName passed to SQLUpdate");
    }
    if (tableName.contains(SPACE)) {
      throw new IllegalArgumentException("Table names cannot contain spaces; tableName=" + tableName);
    }
    this.tableName = tableName;

    this.testing = testing;
    if (!this.testing) {
      this.isUsingH2 = SQLUtils.isDbH2();
    }
  }

  /**
   * Define the primary key for indexing elements.
   * 
   * @param iColumn
   * @param iValue
   */
  public void defineIndex(String iColumn, int iValue) {
    defineIndex(iColumn, (long) iValue);
  }

  /**
   * Define the primary key for indexing elements.
   * 
   * @param iColumn
   * @param iValue
   */
  public void defineIndex(String iColumn, long iValue) {
    if (iColumn == null) {
      throw new IllegalArgumentException("Null indexColumn passed to SQLUpdate.defineSequence()");
    }
    if (iColumn.contains(SPACE)) {
      throw new IllegalArgumentException("Index column names cannot contain spaces; indexColum=" + iColumn);
    }
    this.indexColumn = iColumn;
    this.indexValue = SQLUtils.convert(iValue);
  }

  /**
   * Add column and value
   * 
   * @param columnName
   * @param i
   */
  public void add(String columnName, int i) {
    add(columnName, new Integer(i));
  }

  /**
   * Add column and value
   * 
   * @param columnName
   * @param l
   */
  public void add(String columnName, long l) {
    add(columnName, new Long(l));
  }

  /**
   * Add column and value
   * 
   * @param columnName
   * @param b
   */
  public void add(String columnName, boolean b) {
    add(columnName, new Boolean(b));
  }

  /**
   * Add column and value
   * 
   * @param columnName
   * @param o
   */
  public void add(String columnName, Object o) {
    add(columnName, o, true);
  }

  /**
   * Attempts to convert the Object to a database friendly String form for update.
   * 
   * @param columnName
   *          a String containing the database column name (address, cid, etc).
   * @param o
   *          a String or Object containing the value for the associated columnName.
   * @param autoConvert
   *          if set to false, only Strings will be inserted as-is, everything else will be converted to its DB
   *          appropriate String. If set to true, then the value is always converted to a DB entry.
   */
  public void add(String columnName, Object o, boolean autoConvert) {
    if (columnName == null) {
      throw new IllegalArgumentException("Null column passed to SQLUpdate.add()");
    }
    if (columnName.indexOf(SPACE) >= 0) {
      throw new IllegalArgumentException("Illegal column: names cannot contain spaces. columnName=" + columnName);
    }

    String value = (autoConvert || !(o instanceof String)) ? SQLUtils.convert(o) : (String) o;
    columns.add(columnName);
    values.add(value);
  }

  /**
   * Set the where clause
   */
  public void setWhereClause(String whereClause) {
    this.whereClause = whereClause;
  }

  /**
   * Check to determine if we're using H2
   */
  public boolean isUsingH2() {
    return isUsingH2;
  }

  /**
   * Return the statement generated from the arguments provided.
   * 
   * @return the statement as a String, or null if no columns were added.
   */
  @Override
  public String toString() {
    if (columns.size() == 0 || values.size() == 0) {
      return null;
    }
    if (whereClause == null && indexColumn == null) {
      throw new IllegalStateException("No where clause defined; must define index column for default where clause.");
    }
    StringBuilder sb = new StringBuilder();
    sb.append(UPDATE).append(tableName).append(SPACE).append(SET);
    int i = 1;
    boolean first = true;
    for (String c : columns) {
      // The index column is skipped here; it is used in the default where clause
      if (!c.equalsIgnoreCase(indexColumn)) {
        if (!first) {
          sb.append(COMMA);
        }
        String value = values.get(i - 1);
        sb.append(c).append(EQUAL).append(value);
        first = false;
      }
      i++;
    }

    if (whereClause != null) {
      sb.append(SPACE).append(whereClause);
    } else {
      sb.append(WHERE).append(indexColumn).append(EQUAL).append(indexValue);
    }
    sb.append(S_COLON);
    return sb.toString();
  }

  /**
   * Prints sample statements.
   * 
   * @param args
   */
  public static void main(String[] args) {
    SQLUpdate update = new SQLUpdate("table1", true);
    update.defineIndex("seq_column", 1);
    update.add("boolean", false);
    System.out.println(update);
    update.add("Boolean", true);
    update.add("int", 1);
    update.add("long", 2L);

    update.add("Integer", new Integer(100));
    update.add("Long", new Long(200L));
    update.add("Date", new Date());
    update.add("String", "Hello World");
    update.add("Null", null);
    update.add("Null_String", (String) null);
    System.out.println(update);
  }

}
