/*
 * JDBC helpers used by Condition and Response: update and query each take a connection from the
 * DataSource, prepare the SQL, bind parameters by position and close everything through
 * try-with-resources. LocalDateTime parameters are bound as Timestamp, columns are read according
 * to a caller-supplied type list, and convert coerces caller values to a field's type before
 * binding. Any SQLException is rethrown as an IllegalStateException carrying the SQL text.
 */
package cn.lanrolin.quickdao.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC工具类
 */
public class JDBCUtil {
    private static Logger logger = LoggerFactory.getLogger(JDBCUtil.class);

    /**执行增删改语句,返回影响行数*/
    public static int update(DataSource dataSource, String sql, List<Object> parameters) {
        logger.debug("[执行SQL]{},参数:{}", sql, parameters);
        // Each call gets its own connection and closes it before returning.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            setParameters(ps, parameters);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("[执行SQL失败]" + sql, e);
        }
    }

    /**执行查询语句,每行按types依次读取前几列*/
    public static List<Object[]> query(DataSource dataSource, String sql, List<Object> parameters, List<Class<?>> types) {
        logger.debug("[执行SQL]{},参数:{}", sql, parameters);
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            setParameters(ps, parameters);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Row width comes from types, not from the result set, so extra columns are
                    // ignored and a type list longer than the column count makes getValue fail.
                    Object[] row = new Object[types.size()];
                    for (int i = 0; i < row.length; i++) {
                        // JDBC column indexes start at 1, hence i + 1.
                        row[i] = getValue(rs, i + 1, types.get(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("[执行SQL失败]" + sql, e);
        }
        return rows;
    }

    /**设置参数,时间类型统一以Timestamp写入*/
    public static void setParameters(PreparedStatement ps, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            Object value = parameters.get(i);
            // Converts first so the Timestamp branch below handles both time types.
            if (value instanceof LocalDateTime) {
                value = Timestamp.valueOf((LocalDateTime) value);
            }
            if (value instanceof Timestamp) {
                ps.setTimestamp(i + 1, (Timestamp) value);
            } else {
                // Other values rely on the driver's own mapping in setObject.
                ps.setObject(i + 1, value);
            }
        }
    }

    /**按Java类型读取列值*/
    public static Object getValue(ResultSet rs, int index, Class<?> type) throws SQLException {
        if (type == long.class || type == Long.class) {
            // getLong returns 0 for SQL NULL, so a nullable Long column reads as 0 rather than
            // null; the same holds for getInt below.
            return rs.getLong(index);
        }
        if (type == int.class || type == Integer.class) {
            return rs.getInt(index);
        }
        if (type == String.class) {
            return rs.getString(index);
        }
        if (type == Timestamp.class) {
            return rs.getTimestamp(index);
        }
        if (type == LocalDateTime.class) {
            Timestamp timestamp = rs.getTimestamp(index);
            // A null column stays null instead of failing on toLocalDateTime.
            return null == timestamp ? null : timestamp.toLocalDateTime();
        }
        // Any other type falls back to the driver's default Java object.
        return rs.getObject(index);
    }

    /**将参数值转换为字段的Java类型*/
    public static Object convert(Object value, Class<?> type) {
        if (null == value) {
            // Null passes through unconverted for every type.
            return null;
        }
        if (type == long.class || type == Long.class) {
            // Numbers are narrowed or widened directly; other values are parsed from trimmed text,
            // e.g. " 12 " becomes 12L, and text that is not a number throws NumberFormatException.
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (type == int.class || type == Integer.class) {
            // intValue truncates, e.g. 3.9 becomes 3.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (type == String.class) {
            return value.toString();
        }
        // Other types, such as LocalDateTime, are returned unchanged.
        return value;
    }
}
