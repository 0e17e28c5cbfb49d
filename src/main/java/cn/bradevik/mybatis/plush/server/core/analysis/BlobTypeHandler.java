/*
 * Stores Java values in binary columns and reads them back; RunSql registers it for byte[] with
 * LONGVARBINARY and for Object with BLOB. Writing passes byte arrays through unchanged and
 * Java-serializes anything else. Reading fetches the column bytes, first as a Blob and then as a
 * plain byte array. getObject then deserializes those bytes, or returns them raw when they are not
 * a serialized stream.
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.ByteArrayTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.springframework.util.SerializationUtils;

public class BlobTypeHandler<T> extends BaseTypeHandler<T> {

    private final org.apache.ibatis.type.BlobTypeHandler blobTypeHandler = new org.apache.ibatis.type.BlobTypeHandler();

    private final ByteArrayTypeHandler byteArrayTypeHandler = new ByteArrayTypeHandler();


    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
        // 字节数组原样保存，其他对象序列化后保存，与读取时的反序列化对应
        byte[] parameters = parameter instanceof byte[] ? (byte[]) parameter : SerializationUtils.serialize(parameter);
        ByteArrayInputStream bis = new ByteArrayInputStream(parameters);
        ps.setBinaryStream(i, bis, parameters.length);
    }


    @Override
    public T getNullableResult(ResultSet rs, String columnName) throws SQLException {
        byte[] bytes;
        try {
            // The Blob handler throws SQLException when the column cannot be read as a Blob, and
            // the byte array handler then reads the same column. Any exception from that second
            // read reaches the caller. The other two overloads follow the same order.
            bytes = blobTypeHandler.getNullableResult(rs, columnName);
        } catch (SQLException e) {
            bytes = byteArrayTypeHandler.getNullableResult(rs, columnName);
        }
        return getObject(bytes);
    }

    @Override
    public T getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        byte[] bytes;
        try {
            bytes = blobTypeHandler.getNullableResult(rs, columnIndex);
        } catch (SQLException e) {
            bytes = byteArrayTypeHandler.getNullableResult(rs, columnIndex);
        }
        return getObject(bytes);
    }

    @Override
    public T getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        byte[] bytes;
        try {
            bytes = blobTypeHandler.getNullableResult(cs, columnIndex);
        } catch (SQLException e) {
            bytes = byteArrayTypeHandler.getNullableResult(cs, columnIndex);
        }
        return getObject(bytes);
    }

    private T getObject(byte[] nullableResult) {
        if (Objects.isNull(nullableResult)) {
            return null;
        }
        // The ObjectInputStream constructor already reads the stream header, so raw bytes fail
        // here. An empty array, or one shorter than the header, gives EOFException; bytes without
        // the serialization header give StreamCorruptedException. Both land in the raw-bytes
        // branch.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(nullableResult); ObjectInputStream ois = new ObjectInputStream(bis)) {
            // 从流中读取对象
            return (T) ois.readObject();
        } catch (StreamCorruptedException | EOFException e) {
            // 不是序列化的对象（原样保存的字节），原样返回
            return (T) nullableResult;
        } catch (IOException | ClassNotFoundException e) {
            // Other I/O errors, or a serialized class that is not on the classpath, are not
            // treated as raw data.
            throw new GlobalSystemException(e);
        }
    }
}
