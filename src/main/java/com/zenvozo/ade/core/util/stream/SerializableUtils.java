/*
 * Converts Serializable objects to and from Java serialization bytes, Base64 strings and
 * caller-supplied streams. The byte-array pair is the core: clone and every string method route
 * through toByteArray and fromByteArray, and the string forms add Base64 DEFAULT encoding on top.
 * When reading fails, fromByteArray retries once with a migration stream that maps an old class
 * name taken from the exception onto the requested type. The Unsafe variants turn any exception
 * into null, and the stream methods call Reduction.assertUiThread before creating their object
 * stream.
 */
package com.zenvozo.ade.core.util.stream;

import android.util.Base64;

import com.zenvozo.ade.core.util.code.Reduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;

/**
 * 对象序列化实用程序
 */
public final class SerializableUtils {

    // 对象克隆
    public static <Type extends Serializable> Type clone(Type instance, Class<Type> type) throws IOException {
        // Writing the object out and reading it back yields a copy of the whole serializable
        // graph, and the requested type is checked on the way back.
        byte[] arr = toByteArray(instance);
        return fromByteArray(type, arr);
    }

    public static byte[] toByteArray(Serializable instance) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(instance);
            // ObjectOutputStream buffers block data internally, so it must be flushed before
            // toByteArray is called, or trailing bytes may be missing from the result.
            objectOutputStream.flush();
            byteArrayOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } finally {
            StreamUtils.close(objectOutputStream);
            StreamUtils.close(byteArrayOutputStream);
        }
    }

    /**
     * A null type skips the instance check, and a stream that holds a null object returns null.
     */
    public static <Type> Type fromByteArray(Class<Type> type, byte[] bytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            Object instance = objectInputStream.readObject();
            if (instance != null) {
                if (type != null) {
                    // A type mismatch is thrown as ClassNotFoundException so that it takes the
                    // same migration path as a class that cannot be resolved.
                    if (!type.isInstance(instance)) {
                        throw new ClassNotFoundException(instance.getClass().getName());
                    }
                }
            }
            return (Type) instance;
        } catch (Exception e) {
            // 类名变更时，尝试以旧类名迁移读取
            String oldName = null;
            InputStream secondaryByteArrayInputStream = null;
            MigrationObjectInputStream migrationObjectInputStream = null;
            try {
                // The first pair of streams is closed and set to null here, so the outer finally
                // only sees nulls once the retry has started.
                StreamUtils.close(objectInputStream);
                objectInputStream = null;
                StreamUtils.close(byteArrayInputStream);
                byteArrayInputStream = null;
                // When no old class name can be drawn from the exception, the IOException thrown
                // below is caught by the inner catch and rewrapped around the original exception.
                oldName = MigrationObjectInputStream.fetchOldName(e);
                if(oldName == null) {
                    throw new IOException(e);
                }
                secondaryByteArrayInputStream = new ByteArrayInputStream(bytes);
                // The retry reads the same bytes again through a fresh input stream, mapping the
                // single old name onto the requested class name.
                migrationObjectInputStream = new MigrationObjectInputStream(type.getName(), Collections.singletonList(oldName), secondaryByteArrayInputStream);
                Object instance = migrationObjectInputStream.readObject();
                if (instance != null && !type.isInstance(instance)) {
                    throw new IOException(instance.getClass().getName());
                }
                return (Type) instance;
            } catch(Exception ignore) {
                // Any failure during migration is discarded and the first exception is reported,
                // so callers see the original cause.
                throw new IOException(e);
            } finally {
                StreamUtils.close(migrationObjectInputStream);
                StreamUtils.close(secondaryByteArrayInputStream);
            }
        } finally {
            StreamUtils.close(objectInputStream);
            StreamUtils.close(byteArrayInputStream);
        }
    }

    // 对象 String 序列化
    public static String toString(Serializable instance) throws IOException {
        byte[] bytes = toByteArray(instance);
        // Base64.DEFAULT inserts line breaks into long output, and the encoded bytes are plain
        // ASCII, so the default charset decodes them unchanged.
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }

    /**
     * Returns null instead of throwing on any failure.
     */
    public static String toStringUnsafe(Serializable instance) {
        try {
            byte[] bytes = toByteArray(instance);
            return new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    public static <Type> Type fromString(String planText) throws IOException {
        // Passing a null type disables the class check, so the result is cast unchecked at the
        // caller.
        return fromString(null, planText);
    }

    public static <Type> Type fromString(Class<Type> type, String planText) throws IOException {
        // A null planText throws NullPointerException from getBytes rather than an IOException.
        byte[] bytes = Base64.decode(planText.getBytes(), Base64.DEFAULT);
        return fromByteArray(type, bytes);
    }

    public static <Type> Type fromStringUnsafe(String planText) {
        return fromStringUnsafe(null, planText);
    }

    /**
     * Malformed Base64, failed deserialization and a type mismatch all come back as null.
     */
    public static <Type> Type fromStringUnsafe(Class<Type> type, String planText) {
        try {
            byte[] bytes = Base64.decode(planText.getBytes(), Base64.DEFAULT);
            return fromByteArray(type, bytes);
        } catch (Exception e) {
            return null;
        }
    }

    // 对象流序列化
    public static void write(Serializable serializable, OutputStream outputStream) throws IOException {
        // The thread assertion runs before any bytes are written to the caller's stream.
        Reduction.assertUiThread();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(outputStream);
            out.writeObject(serializable);
            out.flush();
            outputStream.flush();
        } finally {
            StreamUtils.close(out);
        }
    }

    public static <Type extends Serializable> Type read(InputStream inputStream) throws IOException {
        Reduction.assertUiThread();
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(inputStream);
            // Unlike fromByteArray, this has no class-name migration retry, and the cast to Type
            // is unchecked.
            return (Type) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            StreamUtils.close(in);
        }
    }

    /**
     * Static-only utility, so construction is blocked.
     */
    private SerializableUtils() {
    }
}
