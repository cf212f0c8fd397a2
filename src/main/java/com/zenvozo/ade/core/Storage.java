/*
 * Persists one Serializable value in a single file using Java object serialization. write replaces
 * the file by deleting and recreating it before streaming the object, and read deserializes it
 * back, returning null when the file does not exist. The unsafe variants wrap these calls and turn
 * any exception into null or false, and clear removes the file. Streams opened here are closed
 * through closeStream, which ignores close errors.
 */
package com.zenvozo.ade.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

@SuppressWarnings("unused")
public class Storage<Type extends Serializable> {

    private final File file;

    public Storage(File file) {
        this.file = file;
    }

    /**
     * Null here means either no file or a failed read; callers cannot tell which.
     */
    public Type unsafeRead() {
        try {
            return read();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean unsafeWrite(Type data) {
        try {
            write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Type read() throws IOException {
        // A missing file is treated as no stored value rather than an error.
        if (!file.exists()) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return read(inputStream);
        } finally {
            closeStream(inputStream);
        }
    }

    @SuppressWarnings("unchecked")
    private Type read(InputStream inputStream) throws IOException {
        Type value;
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(inputStream);
            value = (Type) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            // A class that cannot be resolved is reported as IOException so callers handle one
            // exception type.
            throw new IOException(e);
        } finally {
            closeStream(objectInputStream);
        }

        return value;
    }

    public void write(Type data) throws IOException {
        OutputStream outputStream = null;
        try {
            if (file.exists()) {
                // The old file is removed before the new one is created, so once this succeeds the
                // earlier contents are gone even if the write later fails.
                if (!file.delete()) {
                    throw new IOException();
                }
            }

            if (!file.createNewFile()) {
                throw new IOException();
            }

            outputStream = new FileOutputStream(file);
            write(data, outputStream);

        } catch (IOException e) {
            // don't leave a partially written file behind
            deleteFile(file);
            // The exception is rethrown after cleanup, which is what makes unsafeWrite return
            // false.
            throw e;
        } finally {
            closeStream(outputStream);
        }
    }


    private void write(Type object, OutputStream outputStream) throws IOException {
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(object);
            // Both streams are flushed so the serialized bytes reach the file before the streams
            // close.
            objectOutputStream.flush();
            outputStream.flush();
        } finally {
            closeStream(objectOutputStream);
        }
    }

    public boolean clear() {
        return file.delete();
    }

    private static boolean deleteFile(final File path) {
        // A directory at the target path is removed recursively, since File.delete only removes
        // empty directories.
        if (path.isDirectory()) {
            return deleteDirectory(path);
        }
        return path.delete();
    }

    private static boolean deleteDirectory(final File path) {
        if (!path.isDirectory()) {
            throw new IllegalArgumentException("Specified argument is not directory.");
        }
        if (path.exists()) {
            final File[] files = path.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return path.delete();
    }

    private void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
