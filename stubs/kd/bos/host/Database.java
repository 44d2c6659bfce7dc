// Host part of the stand-in platform: the one in-memory H2 database (MSSQLServer mode) that every DB route reaches, its schema from src/main/resources/sql/.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Opens one in-memory H2 connection in MSSQLServer mode on first use and runs the schema scripts,
 * split at each semicolon. It records the table names in lower case, and every call is
 * synchronized on the class, so all callers share the one connection in turn.
 */
public final class Database {

    private static final String[] SCHEMA = {"sql/sit.sql", "sql/hr.sql"};

    private static Connection connection;

    private static final Set<String> TABLES = new HashSet<>();

    private Database() {
    }

    private static synchronized Connection open() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:itc;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                try (Statement statement = connection.createStatement()) {
                    for (String file : SCHEMA) {
                        try (InputStream in = Database.class.getClassLoader().getResourceAsStream(file)) {
                            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                                if (!ddl.trim().isEmpty()) {
                                    statement.execute(ddl);
                                }
                            }
                        }
                    }
                    ResultSet tables = statement.executeQuery(
                            "select table_name from information_schema.tables where table_schema = 'PUBLIC'");
                    while (tables.next()) {
                        TABLES.add(tables.getString(1).toLowerCase());
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("cannot open the database", e);
            }
        }
        return connection;
    }

    public static synchronized boolean isTable(String name) {
        open();
        return TABLES.contains(name.toLowerCase());
    }

    /**
     * Empties every table (when the store is cleared); nothing to do before the database is first opened.
     */
    public static synchronized void clear() {
        if (connection != null) {
            for (String table : TABLES) {
                execute("delete from " + table, null);
            }
        }
    }

    public static synchronized DataSet query(String sql, Object[] params) {
        try (PreparedStatement statement = open().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (result.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = result.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement statement = open().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = open().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /**
     * Inserts one seeded row: {"column": value, ...}, dates as text.
     */
    public static synchronized void insert(String table, Map<String, Object> row) {
        List<String> columns = new ArrayList<>(row.keySet());
        execute("insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")",
                columns.stream().map(row::get).toArray());
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }
}
