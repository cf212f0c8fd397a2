package com.zenvozo.ade.core.util.file;

import android.net.Uri;

import com.zenvozo.ade.core.util.file.data.IData;
import com.zenvozo.ade.core.util.stream.StreamUtils;
import com.zenvozo.web_utils.stream.Percent;
import com.zenvozo.web_utils.stream.ProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * The text after the last dot of a file name, or null when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        return index < 0 ? null : fileName.substring(index + 1);
    }

    public static String removeExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index < 0 ? fileName : fileName.substring(0, index);
    }

    /**
     * The display name of the file a URI points at (from its provider, else the path), or null
     * for a null URI.
     */
    public static String getFileName(Uri uri) {
        return uri == null ? null : new AttachmentInput(uri).getName();
    }

    /**
     * The file itself when it does not exist, else the first free "name(1).ext", "name(2).ext"...
     * beside it.
     */
    public static File alternative(File file) {
        File result = file;
        String name = file.getName();
        String extension = file.isDirectory() ? null : getExtension(name);
        String baseName = extension == null ? name : removeExtension(name);
        for (int index = 1; result.exists(); index++) {
            String freeName = baseName + "(" + index + ")" + (extension == null ? "" : "." + extension);
            result = new File(file.getParentFile(), freeName);
        }
        return result;
    }

    public static File getFreeName(File file) {
        return alternative(file);
    }

    /**
     * Deletes a file or a whole directory; true when nothing is left.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Copies the data into the file (made with its directories), bufferSize bytes at a time.
     */
    public static void write(IData data, File file, int bufferSize) throws IOException, InterruptedException {
        write(data, file, bufferSize, null);
    }

    /**
     * As write, telling the handler (when given) each new whole percent copied, when the data's
     * length is known.
     */
    public static void write(IData data, File file, int bufferSize, ProgressHandler<Percent> progressHandler) throws IOException, InterruptedException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = data.openInputStream();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            long length = data.length();
            long copied = 0;
            int percent = -1;
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                if (Thread.interrupted())
                    throw new InterruptedException();
                outputStream.write(buffer, 0, count);
                copied += count;
                if (progressHandler != null && length > 0 && copied * 100 / length != percent) {
                    percent = (int) (copied * 100 / length);
                    progressHandler.onProgress(new Percent(percent));
                }
            }
            outputStream.flush();
        } finally {
            StreamUtils.close(inputStream);
            StreamUtils.close(outputStream);
        }
    }
}
