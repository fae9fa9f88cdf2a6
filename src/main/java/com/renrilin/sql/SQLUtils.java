package com.renrilin.sql;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.hibernate.Session;

/**
 * This is a set of common utilities for handling SQL input and output data with consistency.
 */
public class SQLUtils
{
    private static final Logger log = LoggerFactory.getLogger(SQLUtils.class.getName());
    private static final String S_QUOTE = "'";

    /**
     * Maximum number of values placed in a single IN list; longer lists are split into several IN lists joined by OR.
     */
    public static final int MAX_IN_CLAUSE_VALUES = 250;

    public enum Database {
        H2, POSTGRES
    }
    /**
     * Stays null until initializeDatabaseType runs. While it is null, isDbH2 and isDbPostgres both
     * return false, and convert encodes byte arrays in the non-H2 octal form.
     */
    public static Database DB_TYPE = null;

    /**
     * Matches by prefix only, so any URL starting with "jdbc:postgres" selects POSTGRES. An
     * unrecognized URL throws IllegalStateException, and a null URL throws NullPointerException.
     */
    public static void initializeDatabaseType(String jdbcUrl) {
        if (jdbcUrl.startsWith("jdbc:postgres")) {
            DB_TYPE = Database.POSTGRES;
        } else if (jdbcUrl.startsWith("jdbc:h2")) {
            DB_TYPE = Database.H2;
        } else {
            throw new IllegalStateException("Database type is not yet defined: " + jdbcUrl);
        }
    }

    @Deprecated
    public static boolean isDbH2() {
        return DB_TYPE == Database.H2;
    }

    @Deprecated
    public static boolean isDbPostgres() {
        return DB_TYPE == Database.POSTGRES;
    }

    public static final String getString(Object element) {
        return getStringFromObjectResult(element);
    }

    /**
     * Converts a query result element to a String, reading the full contents of a Clob.
     */
    private static final String getStringFromObjectResult(Object element) {
        if (element == null) return null;
        if (element instanceof String) {
            return (String)element;
        }
        // Checked exceptions from reading the Clob are rethrown wrapped in RuntimeException.
        try {
            if (element instanceof Clob) {
                Clob clob = (Clob)element;
                Reader reader = clob.getCharacterStream();
                StringBuilder sb = new StringBuilder((int)clob.length());
                int current = -1;
                while ((current = reader.read()) != -1) {
                    sb.append((char)current);
                }
                reader.close();
                return sb.toString();
            } else {
                return element.toString();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null input, and any type getBoolean does not recognize, both yield false.
     */
    public static final boolean getboolean(Object o) {
        Boolean bool = getBoolean(o);
        if (bool == null) {
            return false;
        } else {
            return bool.booleanValue();
        }
    }

    public static final Boolean getBoolean(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof Boolean) {
            return (Boolean)o;
        } else if (o instanceof Number) {
            // The number is truncated by intValue before the test, so 0.5 counts as 0 and gives
            // false.
            return ((Number)o).intValue() != 0;
        } else if (o instanceof String) {
            // Only "true", in any case, gives true; "1", "yes" and "" give false.
            return Boolean.valueOf((String)o);
        }
        return null;
    }

    /**
     * Null gives 0. BigDecimal and BigInteger are narrowed, which drops the fraction and the high
     * bits. Every other type is parsed from its string form.
     */
    public static final int getint(Object o) {
        if (o != null) {
            if (o instanceof BigDecimal) {
                return ((BigDecimal)o).intValue();
            } else if (o instanceof BigInteger) {
                return ((BigInteger)o).intValue();
            }
            // Parsing the string form means a Double such as 1.0 ("1.0") throws
            // NumberFormatException.
            return Integer.valueOf(String.valueOf(o)).intValue();
        }
        return 0;
    }

    public static final long getlong(Object o) {
        if (o != null) {
            if (o instanceof BigDecimal) {
                return ((BigDecimal)o).longValue();
            } else if (o instanceof BigInteger) {
                return ((BigInteger)o).longValue();
            }
            return Long.valueOf(String.valueOf(o)).longValue();
        }
        return 0;
    }

    /**
     * Unlike getint, there is no BigDecimal branch, so a value whose string is "5.0" throws
     * NumberFormatException.
     */
    public static final Integer getInteger(Object o) {
        if (o != null) {
            return Integer.valueOf(String.valueOf(o));
        }
        return null;
    }

    public static final Long getLong(Object o) {
        if (o != null) {
            return Long.valueOf(String.valueOf(o));
        }
        return null;
    }

    /**
     * Shared by getDate, getSafeDate and convert, so dates are written and read back with the same
     * millisecond pattern in the default time zone.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat();
    static {
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Null or empty input gives null. Text that does not match the pattern throws
     * RuntimeException.
     */
    public static final Date getDate(Object o) {
        Date date = null;
        if (o instanceof Timestamp) {
            Timestamp ts = (Timestamp)o;
            date = new Date(ts.getTime());
        } else if (o instanceof java.sql.Date) {
            java.sql.Date sqlDate = (java.sql.Date)o;
            date = new Date(sqlDate.getTime());
        } else {
            String s = SQLUtils.getString(o);
            try {
                if (s != null && s.length() > 0) {
                    synchronized (formatter) {
                        date = formatter.parse(s);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Invalid Date value: " + SQLUtils.getString(o), e);
            }
        }
        return date;
    }

    /**
     * Only a Timestamp is accepted. Any other value, including null, throws.
     */
    public static final Timestamp getTimestamp(Object o) {
        if (o instanceof Timestamp) {
            return (Timestamp)o;
        }
        throw new RuntimeException("Invalid Timestamp value: " + SQLUtils.getString(o));
    }

    /**
     * Same parsing as the string branch of getDate, but a failure is logged and turned into null
     * instead of thrown.
     */
    public static final Date getSafeDate(Object o) {
        String s = SQLUtils.getString(o);
        Date date = null;
        try {
            if (s != null && s.length() > 0) {
                synchronized (formatter) {
                    date = formatter.parse(s);
                }
            }
            return date;
        } catch (Exception e) {
            log.warn("Error parsing date; returning null; message = {}", e.getMessage());
            return null;
        }
    }

    /**
     * This method replaces the first instance of oldText in the sql statement being built up in the passed in
     * StringBuffer with the newText provided.
     * 
     * @param sql is a StringBuffer that contains the sql being built up by a DAO.
     * @param oldText is a String that matches a target body of text to replace.
     * @param newText is a String that contains the text to overwrite the target body of replaced text.
     */
    public static void replace(StringBuffer sql, String oldText, String newText) {
        // Only the first occurrence is replaced. If there is no match, the buffer is left
        // unchanged.
        int ix = sql.indexOf(oldText);
        if (ix > -1) {
            sql.replace(ix, ix + oldText.length(), newText);
        }
    }

    /**
     * @deprecated uses old h2 bit functions.
     */
    @Deprecated
    public static String convertH2BitOrFunctions(String sql) {
        //if we happen to be on H2 then there is no need to convert them.  This method should not even be called then
        if (isDbH2()) {
            return sql;
        }
        return replaceH2BitOrFunctions(sql);
    }

    @Deprecated
    public static String replaceH2BitOrFunctions(String sql) {
        // Both arguments must be free of whitespace to match, so only simple operands convert. For
        // example, "BITOR(a, 4)" becomes "(a | 4)".
        return sql.replaceAll("BITOR\\s*\\(\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*\\)", "($1 | $2)");
    }

    /**
     * @deprecated uses old h2 bit functions.
     */
    @Deprecated
    public static String convertH2BitAndFunctions(String sql) {
        //if we happen to be on H2 then there is no need to convert them.  This method should not even be called then
        if (SQLUtils.isDbH2()) {
            return sql;
        }
        return replaceH2BitAndFunctions(sql);
    }

    @Deprecated
    public static String replaceH2BitAndFunctions(String sql) {
        // For example, "BITAND   ( c.alert_state   ,  6  )" becomes "(c.alert_state & 6)".
        return sql.replaceAll("BITAND\\s*\\(\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*\\)", "($1 & $2)");
    }

    @Deprecated
    public static void appendLimitOffset(StringBuffer stringBuilder, int limit, int offset) {
        // a limit of zero means no limit
        if (limit == 0) {
            // A negative limit or offset is appended as given.
            limit = Integer.MAX_VALUE;
        }
        stringBuilder
                .append(" LIMIT ")
                .append(limit);
        stringBuilder
                .append(" OFFSET ")
                .append(offset)
                .append("\n");
    }

    /**
     * @deprecated
     * @param sql is the String buffer we're appending to that holds the sql of the calling method.
     * @param fieldName is the field from the DB that we're using to compare IN list against.
     * @param values is the collection of objects that need to be converted to string representations of the values
     */
    @Deprecated
    public static void appendInClause(StringBuffer sql, String fieldName, Collection<? extends Number> values) {
        // The whole clause is wrapped in parentheses so the ORs cannot bind with surrounding
        // conditions. For example, 600 values produce IN lists of 250, 250 and 100.
        int count = 0;
        for (Number number : values) {
            if (count == 0) {
                sql.append(" (")
                        .append(fieldName)
                        .append(" in (");
            } else {
                // Each multiple of MAX_IN_CLAUSE_VALUES closes the current list and starts a new
                // one.
                if (count % MAX_IN_CLAUSE_VALUES == 0) { // start a new IN list
                    sql.append(") \n   or ")
                            .append(fieldName)
                            .append(" in (");
                } else {
                    sql.append(","); // add a comma
                }
            }
            sql.append(number);
            count++;
        }
        sql.append(count == 0 ? " (1 = 0)  \n" : "))  \n");
    }

    public static String convert(int i) {
        return convert(new Integer(i));
    }

    public static String convert(long l) {
        return convert(new Long(l));
    }

    public static String convert(boolean b) {
        return convert(new Boolean(b));
    }

    /**
     * Null becomes the unquoted SQL literal null. Numbers other than Long and Integer (BigDecimal,
     * Short, Double) throw IllegalArgumentException.
     */
    public static String convert(Object o) {
        String s = "";
        if (o == null) {
            s = "null";
        } else if (o instanceof String) {
            // embedded quotes are doubled so the value stays a single literal
            s = S_QUOTE + ((String)o).replace(S_QUOTE, S_QUOTE + S_QUOTE) + S_QUOTE;
        } else if (o instanceof Enum) {
            // The enum text is quoted without doubling any embedded quotes.
            s = S_QUOTE + o.toString() + S_QUOTE;
        } else if (o instanceof Long) {
            s = o.toString();
        } else if (o instanceof Integer) {
            s = o.toString();
        } else if (o instanceof Boolean) {
            s = o.toString();
        } else if (o instanceof Date) {
            synchronized (formatter) {
                s = S_QUOTE + formatter.format((Date)o) + S_QUOTE;
            }
        } else if (o instanceof byte[]) {
            // H2 takes a hex string. Otherwise an E'' escape string of octal byte escapes is
            // produced.
            if (SQLUtils.isDbH2()) {
                s = S_QUOTE + Hex.encodeHexString((byte[])o) + S_QUOTE;
            } else {
                s = "E'" + toOctalString((byte[])o) + S_QUOTE;
            }
        } else {
            throw new IllegalArgumentException("Unrecoginzed Data type passed to convert: class="
                    + o.getClass().getName());
        }
        return s;
    }

    /**
     * Each byte becomes two backslashes plus three octal digits. The E'' literal consumes one
     * backslash, leaving \ooo. The masks keep only the low 8 bits of sign-extended bytes: 10 gives
     * \\012 and -1 gives \\377.
     */
    private static String toOctalString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append('\\');
            sb.append('\\');
            sb.append((b >> 6) & 0x3);
            sb.append((b >> 3) & 0x7);
            sb.append(b & 0x7);
        }
        return sb.toString();
    }

    /**
     * Escapes the LIKE wildcards % and _ with a backslash so that user input can be searched for literally.
     * 
     * @param string is the user generated string that needs to be searchable
     * @return the escaped string
     */
    public static String escapeWildcards(String string) {
        // The replacement "\\\\$1" yields one literal backslash before the matched character, so
        // "5%_x" becomes "5\%\_x". Backslashes already in the input are not escaped.
        return string.replaceAll("(%|_)", "\\\\$1");
    }

    public static void main(String[] args) {
        System.out.println(convertH2BitAndFunctions("where BITAND(c.alert_state,5) = 0 OR BITAND   ( c.alert_state   ,  6  ) = 2"));
    }

    public static SQLQuery createSQLQuery(Session session, String sql) {
        return new SQLQuery(session, sql);
    }

    public static final String URL_PROP = "c42.datasource.url";
}
