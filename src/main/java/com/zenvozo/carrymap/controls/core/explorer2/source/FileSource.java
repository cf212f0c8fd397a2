package com.zenvozo.carrymap.controls.core.explorer2.source;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.zenvozo.ade.core.util.file.FileUtils;

import java.io.File;

/**
 * A file or folder of the device. The pointer is the file's absolute path; the name is the file
 * name without its extension.
 */
public class FileSource extends SourceImpl implements DeletedSource {

    private static final long serialVersionUID = 1L;

    private final File file;

    public FileSource(File file, String type) {
        super(file.getAbsolutePath(), type);
        this.file = file;
    }

    /** The file the other source's pointer names. */
    public FileSource(Source source) {
        this(new File(source.getPointer()), source.getType());
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        if (file.isDirectory()) {
            return file.getName();
        }
        return super.getName();
    }

    /** The extension with its dot, or "" when the file has none. */
    private String getExtension() {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        return !file.isDirectory() && dot > 0 ? fileName.substring(dot) : "";
    }

    /** The name followed by the extension drawn in the colour. */
    public CharSequence getSpannableName(int color) {
        return getSpannableGalleryName(getName(), color);
    }

    /** A name from the gallery followed by the file's extension drawn in the colour. */
    public CharSequence getSpannableGalleryName(String name, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name == null ? "" : name);
        String extension = getExtension();
        if (!extension.isEmpty()) {
            int start = builder.length();
            builder.append(extension);
            builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The file's length in bytes, 0 for a folder or a missing file. */
    public long getSize() {
        return file.isFile() ? file.length() : 0;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    /** A folder is deleted with everything in it. */
    @Override
    public boolean delete() {
        return FileUtils.deleteFile(file);
    }
}
