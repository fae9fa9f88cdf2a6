/*
 * Wraps a native SQL string and a Hibernate Session, and collects named parameter bindings, result
 * mappings, query options and text substitutions without touching the database. Each of
 * executeUpdate, executeInsert, list, uniqueResult and debug calls createSQLQuery. That method
 * fills the primary-key placeholders, applies regex replacements, strips comment and blank lines
 * and substitutes the clock, then builds a Hibernate query and applies the stored types and
 * actions. Setters may therefore be called in any order, and each terminal call builds a fresh
 * query from the same state. On a HibernateException the terminal methods log, dump the query
 * through debug and rethrow.
 */
package com.renrilin.sql;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Time;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.type.Type;

/**
 * Provides easy access for preparing queries for execution.
 */

public class SQLQuery {

  /**
   * Shared instances: applyReplacements locks each one while formatting, because SimpleDateFormat
   * keeps mutable state between calls.
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static final BasicFormatterImpl SQL_FORMATTER = new BasicFormatterImpl();
  private static String SPACE = " ";
  private static String COMMA = "," + SPACE;
  /**
   * Plain-text tokens that buildIndex swaps out before Hibernate parses the string. With column
   * "id" and sequence "id_seq" they become "id, " and "(NEXTVAL('id_seq')), ", so the SQL is
   * written as "(:PrimaryKeyName a) VALUES (:PrimaryKeyValue 1)".
   */
  public static String PRIMARY_KEY_NAME = ":PrimaryKeyName";
  public static String PRIMARY_KEY_VALUE = ":PrimaryKeyValue";
  private final Session session;
  private final String sql;

  /**
   * Tag stored beside each value in types; applyTypes switches on it to choose the Hibernate
   * setter or mapping call and the cast for the value.
   */
  private static enum TYPE {
    BIG_DECIMAL, BINARY, BOOLEAN, BYTE, DATE, DOUBLE, ENTITY, FLOAT, INTEGER, LONG, STRING, PARAMS, SCALAR, TIME, TIMESTAMP
  }

  /**
   * Keys of the actions map, so calling the same option setter twice keeps only the last value.
   */
  private static enum ACTION {
    FETCH_SIZE, FIRST_RESULT, MAX_RESULTS, TIMEOUT
  }

  /**
   * NONE makes buildIndex replace both placeholders with empty text; SEQUENCE fills them from
   * indexColumn and sequenceName.
   */
  private static enum IndexType {
    NONE, SEQUENCE
  }

  private String indexColumn = null;
  private String sequenceName = null;
  /**
   * Overwritten from SQLUtils.isDbH2 by the constructor unless testing is set, in which case it
   * stays true and setSequence never switches to SEQUENCE.
   */
  private boolean isUsingH2 = true;
  private boolean testing = false;
  private IndexType indexType = IndexType.NONE;

  /**
   * Keys are regex patterns and values their replacement text; insertion order is kept, so
   * replacements run in the order first added, and re-adding a key changes its text but not its
   * position.
   */
  private final Map<String, String> replacements = new LinkedHashMap<String, String>();
  /**
   * HashMap iteration order is unspecified, which is harmless because each option is set
   * independently on the query.
   */
  private final Map<ACTION, Object> actions = new HashMap<ACTION, Object>();
  /**
   * Keyed by parameter or alias name, so a second setter on the same key overwrites the earlier
   * type and value; insertion order decides the order in which entities and scalars are registered
   * with Hibernate.
   */
  private final Map<String, Pair<TYPE, Object>> types = new LinkedHashMap<String, Pair<TYPE, Object>>();

  private static Logger log = LoggerFactory.getLogger(SQLQuery.class);
  private boolean logSql = false;

  public SQLQuery(Session session, String sql) {
    this(session, sql, false);
  }

  /**
   * Passing testing as true skips the database check, which leaves isUsingH2 true.
   */
  protected SQLQuery(Session session, String sql, boolean testing) {
    if (sql == null || session == null) {
      throw new IllegalArgumentException("Invalid Null argument; session: " + session + "; sql: " + sql);
    }
    this.session = session;
    this.sql = sql;
    this.testing = testing;
    if (!this.testing) {
      isUsingH2 = SQLUtils.isDbH2();
    }
  }

  /**
   * Both names are stored even on H2, but indexType changes only on other databases, so on H2 the
   * placeholders still become empty text.
   */
  public void setSequence(String iColumn, String sName) {
    if (iColumn == null) {
      throw new IllegalArgumentException("Null indexColumn passed to SQLInsert.defineSequence()");
    }
    if (sName == null) {
      throw new IllegalArgumentException("Null sequenceName passed to SQLInsert.defineSequence()");
    }
    if (iColumn.contains(SPACE) || sName.contains(SPACE)) {
      throw new IllegalArgumentException("Sequence Names and index column names cannot contain spaces; indexColum="
          + iColumn + "; sequenceName=" + sName);
    }
    indexColumn = iColumn;
    sequenceName = sName;
    if (!isUsingH2) {
      indexType = IndexType.SEQUENCE;
    }
  }

  public String getQueryString() {
    return sql;
  }

  public void setBigDecimal(String key, BigDecimal value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.BIG_DECIMAL, value));
  }

  public void setBinary(String key, byte[] value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.BINARY, value));
  }

  public void setBoolean(String key, boolean value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.BOOLEAN, value));
  }

  public void setByte(String key, byte value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.BYTE, value));
  }

  public void setDate(String key, Date value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.DATE, value));
  }

  public void setDouble(String key, Double value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.DOUBLE, value));
  }

  @SuppressWarnings("unchecked")
  public void addEntity(String key, Class value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.ENTITY, value));
  }

  public void addScalar(String key, Type type) {
    types.put(key, new Pair<TYPE, Object>(TYPE.SCALAR, type));
  }

  public void setFloat(String key, Float value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.FLOAT, value));
  }

  public void setInteger(String key, Integer value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.INTEGER, value));
  }

  public void setLong(String key, Long value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.LONG, value));
  }

  /**
   * The check runs here, so a collection that LangUtils.hasElements rejects fails at bind time and
   * not later inside Hibernate.
   */
  @SuppressWarnings("unchecked")
  public void setParameterList(String key, Collection value) throws HibernateException {
    if (!LangUtils.hasElements(value)) {
      throw new IllegalArgumentException("Empty parameter list provided: " + key);
    }
    types.put(key, new Pair<TYPE, Object>(TYPE.PARAMS, value));
  }

  public void setString(String key, String value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.STRING, value));
  }

  public void setTime(String key, Date value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.TIME, value));
  }

  public void setTimestamp(String key, Date value) {
    types.put(key, new Pair<TYPE, Object>(TYPE.TIMESTAMP, value));
  }

  public void setFetchSize(int value) {
    actions.put(ACTION.FETCH_SIZE, value);
  }

  public void setFirstResult(int value) {
    actions.put(ACTION.FIRST_RESULT, value);
  }

  public void setMaxResults(int value) {
    actions.put(ACTION.MAX_RESULTS, value);
  }

  public void setTimeout(int value) {
    actions.put(ACTION.TIMEOUT, value);
  }

  /**
   * Allows for conditional bits of sql to be turned on. Should start with a comment: i.e. "--Use annotated entity" and
   * then whatever string should be on that line and starting with a space.
   * 
   * @param key
   */
  public void activate(String key) {
    // A key must be "--" followed by at least one character.
    if (key == null || !key.startsWith("--") || key.length() <= 2) {
      throw new IllegalArgumentException("Invalid replacement key: " + key);
    }
    // The key is used as a regex unchanged, so characters such as '.' or '(' keep their regex
    // meaning. The marker and the whitespace after it become one space, so "  --Use annotated
    // entity AND x = 1" stays as SQL while inactive marked lines are removed later as comments. If
    // the marker ends its line, \s+ also consumes the newline and joins it to the next line.
    replacements.put(key + "\\s+", SPACE);
  }

  /**
   * Replaces a group by value.
   * 
   * @param value
   */
  public void groupBy(String value) {
    if (!sql.contains("{groupBy}")) {
      throw new IllegalStateException("SQL does not have {groupBy} defined");
    }
    // The value is passed to replaceAll as replacement text, so '$' and '\' in it are treated as
    // group references and escapes.
    replacements.put("\\{groupBy\\}", value);
  }

  /**
   * Replaces an order by value.
   * 
   * @param value
   */
  public void orderBy(String value) {
    if (!sql.contains("{orderBy}")) {
      throw new IllegalStateException("SQL does not have {orderBy} defined");
    }
    // A direction cannot be included: "name" is accepted and "name DESC" is rejected. A null value
    // throws NullPointerException here.
    if (value.contains(" ")) {
      throw new IllegalArgumentException("The order by value must not have spaces");
    }
    replacements.put("\\{orderBy\\}", value);
  }

  /**
   * Signal the class to log this query
   */
  public void logSql() {
    logSql = true;
  }

  /**
   * Execute a query
   * 
   * @return number of effected rows
   * @throws HibernateException
   */
  public int executeUpdate() throws HibernateException {
    // Follows the same path as executeInsert: the query is built only now, from the current state.
    org.hibernate.SQLQuery query = createSQLQuery(sql);
    try {
      return query.executeUpdate();
    } catch (HibernateException he) {
      log.error("SQL Error: {}", he.toString());
      // Rebuilds the query from the same state so the failing SQL and its parameters are logged
      // before the exception is rethrown.
      debug();
      throw he;
    }
  }

  /**
   * Execute the insert.
   * 
   * @return number of effected rows
   * @throws HibernateException
   */
  public int executeInsert() throws HibernateException {
    org.hibernate.SQLQuery query = createSQLQuery(sql);
    try {
      return query.executeUpdate();
    } catch (HibernateException he) {
      log.error("SQL Error: {}", he.toString());
      debug();
      throw he;
    }
  }

  /**
   * Use the finalized SQLQuery object to return a list of objects.
   */
  @SuppressWarnings("unchecked")
  public List list() throws HibernateException {
    org.hibernate.SQLQuery query = createSQLQuery(sql);
    try {
      return query.list();
    } catch (HibernateException he) {
      log.error("SQL Error: {}", he.toString());
      debug();
      throw he;
    }
  }

  /**
   * Use the finalized SQLQuery object to perform this query and return only a unique result from the DB.
   * 
   * @return the Object returned from the DB or null if there is no result.
   */
  public Object uniqueResult() throws HibernateException {
    org.hibernate.SQLQuery query = createSQLQuery(sql);
    try {
      return query.uniqueResult();
    } catch (HibernateException he) {
      log.error("SQL Error: {}", he.toString());
      debug();
      throw he;
    }
  }

  /**
   * Converts the query to its hibernate usable equivalent, applies all stored parameters and logs the results
   */
  public void debug() {
    // Builds a new query on each call; when logSql is set or debug logging is on, createSQLQuery
    // has already logged it, so the output appears twice.
    debug(createSQLQuery(sql));
  }

  /**
   * Takes a Hibernate usable query, formats the query string and logs it together with its parameters and actions
   * 
   * @param query
   *          the Hibernate usable query
   */
  private void debug(org.hibernate.SQLQuery query) {
    // Catches Throwable so that a failure while logging never replaces the exception that led to
    // this call.
    try {
      // Formats the final SQL, after placeholder, regex and clock substitution, and lists the
      // parameter names Hibernate parsed from it.
      String queryString = SQL_FORMATTER.format(query.getQueryString());
      String[] namedParameters = query.getNamedParameters();
      log.info("Query string: {}\nParam Names: {}\nParameters: {}\nActions: {}", queryString, namedParameters, types,
        actions);
    } catch (Throwable t) {
      log.error("Error writing out SQLQuery debug: ", t);
    }
  }

  /**
   * Convert to a Hibernate SQL query with index, replacements, types and actions applied
   * 
   * @param sql
   */
  private org.hibernate.SQLQuery createSQLQuery(String sql) {
    // All text changes must be done before session.createSQLQuery, because Hibernate parses named
    // parameters from the string it is given; types are bound and actions applied only after that.
    String s = sql;
    s = buildIndex(s);
    s = applyReplacements(s);
    org.hibernate.SQLQuery query = session.createSQLQuery(s);
    query = applyTypes(query);
    query = applyActions(query);
    // Logging is triggered either by a logSql call on this instance or by debug level on the class
    // logger.
    if (logSql || log.isDebugEnabled()) {
      debug(query);
    }
    return query;
  }

  /**
   * Build the primary key name and value if necessary
   * 
   * @param sql
   */
  private String buildIndex(String sql) {
    String s = sql;
    String nSub = "";
    String vSub = "";
    // The default branch cannot be reached with the two current enum values.
    switch (indexType) {
      case SEQUENCE:
        nSub = indexColumn + COMMA;
        vSub = "(NEXTVAL('" + sequenceName + "'))" + COMMA;
        break;
      case NONE:
        break;
      default:
        throw new DebugRuntimeException("Unknown Index type in SQLQuery: {}" + indexType);
    }
    // String.replace is literal and replaces every occurrence; with NONE, "(:PrimaryKeyName a)"
    // becomes "( a)".
    s = s.replace(PRIMARY_KEY_NAME, nSub);
    s = s.replace(PRIMARY_KEY_VALUE, vSub);
    return s;
  }

  /**
   * Apply replacements using regular expressions.
   * 
   * @param sql
   */
  private String applyReplacements(String sql) {
    String s = sql;
    // Each key is applied over the whole string, and an earlier replacement's output can be
    // matched by a later key.
    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      s = s.replaceAll(entry.getKey(), entry.getValue());
    }

    // Get rid of comment-lines.
    s = s.replaceAll("\\s*--.*\\n", "\n");

    // Get rid of empty lines.
    s = s.replaceAll("\\n{2,}", "\n");

    // When the clock is not the real current time, substitute it for 'CURRENT_DATE' and 'CURRENT_TIMESTAMP'
    if (!Time.isNow()) {
      // Both timestamps come from Time.getNow(), giving "CAST('yyyy-MM-dd' AS DATE)" and
      // "CAST('yyyy-MM-dd HH:mm:ss' AS TIMESTAMP)"; neither keyword contains the other, so the two
      // passes cannot overlap.
      synchronized (DATE_FORMAT) {
        s = s.replaceAll("CURRENT_DATE", "CAST('" + DATE_FORMAT.format(Time.getNow()) + "' AS DATE)");
      }
      synchronized (DATE_TIME_FORMAT) {
        s = s.replaceAll("CURRENT_TIMESTAMP", "CAST('" + DATE_TIME_FORMAT.format(Time.getNow()) + "' AS TIMESTAMP)");
      }
    }
    return s;
  }

  /**
   * Apply the types
   * 
   * @param query
   */
  @SuppressWarnings("unchecked")
  private org.hibernate.SQLQuery applyTypes(org.hibernate.SQLQuery query) {
    // Every value is cast to the type matching its tag; the typed setters store only that type, so
    // the casts match the tags.
    for (Map.Entry<String, Pair<TYPE, Object>> entry : types.entrySet()) {
      Pair<TYPE, Object> typeValue = entry.getValue();
      TYPE type = typeValue.getOne();
      Object value = typeValue.getTwo();
      switch (type) {
        case BIG_DECIMAL:
          query.setBigDecimal(entry.getKey(), (BigDecimal) value);
          break;
        case BINARY:
          query.setBinary(entry.getKey(), (byte[]) value);
          break;
        case BOOLEAN:
          query.setBoolean(entry.getKey(), (Boolean) value);
          break;
        case BYTE:
          query.setByte(entry.getKey(), (Byte) value);
          break;
        case DATE:
          query.setDate(entry.getKey(), (Date) value);
          break;
        case DOUBLE:
          // A null Double is bound through setString with null, because Hibernate's setDouble
          // takes a primitive and unboxing null would throw; FLOAT, INTEGER and LONG do the same.
          if (value != null) {
            query.setDouble(entry.getKey(), (Double) value);
          } else {
            query.setString(entry.getKey(), (String) value);
          }
          break;
        case ENTITY:
          query.addEntity(entry.getKey(), (Class) value);
          break;
        case FLOAT:
          if (value != null) {
            query.setFloat(entry.getKey(), (Float) value);
          } else {
            query.setString(entry.getKey(), (String) value);
          }
          break;
        case INTEGER:
          if (value != null) {
            query.setInteger(entry.getKey(), (Integer) value);
          } else {
            query.setString(entry.getKey(), (String) value);
          }
          break;
        case LONG:
          if (value != null) {
            query.setLong(entry.getKey(), (Long) value);
          } else {
            query.setString(entry.getKey(), (String) value);
          }
          break;
        case SCALAR:
          query.addScalar(entry.getKey(), (Type) value);
          break;
        case PARAMS:
          // Hibernate expands the collection into one bind placeholder per element.
          query.setParameterList(entry.getKey(), (Collection) value);
          break;
        case STRING:
          query.setString(entry.getKey(), (String) value);
          break;
        case TIME:
          query.setTime(entry.getKey(), (Date) value);
          break;
        case TIMESTAMP:
          query.setTimestamp(entry.getKey(), (Date) value);
          break;
        default:
          throw new DebugRuntimeException("Unrecoginized Parameter Type: " + type.name());
      }
    }
    return query;
  }

  /**
   * Apply the actions
   * 
   * @param query
   */
  private org.hibernate.SQLQuery applyActions(org.hibernate.SQLQuery query) {
    for (Map.Entry<ACTION, Object> entry : actions.entrySet()) {
      ACTION action = entry.getKey();
      Object value = entry.getValue();
      switch (action) {
        case FETCH_SIZE:
          // The int setters store autoboxed Integer values, so each cast here succeeds.
          query.setFetchSize((Integer) value);
          break;
        case FIRST_RESULT:
          query.setFirstResult((Integer) value);
          break;
        case MAX_RESULTS:
          query.setMaxResults((Integer) value);
          break;
        case TIMEOUT:
          query.setTimeout((Integer) value);
          break;
        default:
          throw new DebugRuntimeException("Unrecoginized Action: " + action.name());
      }
    }
    return query;
  }
}
