/*
 * Keeps a set of longs in a database table on the given JDBC connection, not in memory. Each
 * instance creates its own table with a random numeric suffix and prepares select and merge
 * statements against it. contains, add, size and clear are answered by SQL, and any SQLException
 * is rethrown as a RuntimeException. Callers construct the set, use it, then call finish() to
 * close the statements and drop the table.
 */
package com.renrilin.backup.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class H2LongSet implements Set<Long> {

	private static final Logger log = LoggerFactory.getLogger(H2LongSet.class.getName());

	/**
	 * One Random is shared by all instances, so each new set draws its own suffix from 0 to
	 * 999,999,999.
	 */
	private static Random random = new Random();

	private final Connection conn;
	private final String tableName;
	private final PreparedStatement selectLongPs;
	private final PreparedStatement insertLongPs;

	public H2LongSet(Connection conn) throws SQLException {
		this.conn = conn;
		// Only the fixed prefix and digits go into the name, which is pasted straight into SQL
		// text; for example, nextInt returning 42 gives t_longs_42.
		tableName = "t_longs_" + random.nextInt(1000000000); // up to 9 digits
		createSchema();

		// The statements are prepared only after createSchema, because preparing them needs the
		// table to exist.
		selectLongPs =
				conn.prepareStatement("select long_id from " + tableName + " where long_id = ?");
		insertLongPs = conn.prepareStatement("merge into " + tableName + " (long_id) values (?)");
	}

	/**
	 * After this runs, the prepared statements are closed and the table is gone, so contains and
	 * add can no longer be used.
	 */
	public void finish() throws SQLException {
		selectLongPs.close();
		insertLongPs.close();

		Statement st = conn.createStatement();
		try {
			String sql = "drop table " + tableName;
			st.execute(sql);
			log.info(sql);
		} finally {
			st.close();
		}

	}

	public void createSchema() throws SQLException {
		Statement st = conn.createStatement();
		try {
			String sql = "create table " + tableName + " (\n"
					+ "long_id bigint primary key"
					+ ");";
			st.execute(sql);
			log.info(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * Each call runs a fresh count(*) query; closing the statement in finally also releases its
	 * result set.
	 */
	public int size() {
		int result = -1;
		Statement st = null;
		try {
			st = this.conn.createStatement();
			ResultSet rs = st.executeQuery("select count(*) from " + tableName);
			rs.next();
			result = rs.getInt(1);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Null or non-Long arguments return false without touching the database.
	 */
	public boolean contains(Object obj) {
		if (obj != null && obj instanceof Long) {

			long theLong = ((Long) obj).longValue();
			boolean result = false;
			try {
				selectLongPs.setLong(1, theLong);
				ResultSet rs = selectLongPs.executeQuery();
				result = rs.next();
				return result;
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
		}
		return false;
	}

	/**
	 * Iteration, array conversion, removal and bulk operations all throw
	 * UnsupportedOperationException, so code that iterates this set fails.
	 */
	public Iterator<Long> iterator() {
		throw new UnsupportedOperationException("TODO");
	}

	public Object[] toArray() {
		throw new UnsupportedOperationException("TODO");
	}

	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean add(Long theLong) {
		// Presence is checked before the write; that result alone decides the return value, true
		// only when the long was absent.
		boolean result = !(contains(theLong));
		try {
			insertLongPs.setLong(1, theLong);
			// A merge on the primary key leaves a duplicate as one row instead of failing.
			insertLongPs.executeUpdate();
			return result;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean addAll(Collection<? extends Long> c) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("TODO");
	}

	public void clear() {
		Statement st = null;
		try {
			st = this.conn.createStatement();
			// Truncate empties the table but keeps it, so the prepared statements stay usable.
			st.execute("truncate table " + tableName);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

}
