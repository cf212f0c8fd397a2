/*
 * Explorer item for a GeoPackage file, built only from sources whose type is "gpkg" in any letter
 * case. Its description opens the file briefly to list the dataset names inside it. The item can
 * be shared as a file and always sorts with priority 1000.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace;
import com.zenvozo.carrymap.sdk.geodatabase.Workspace;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * gpkg文件项
 *
 */
public final class Gpkg extends ItemImpl implements ShareItem {

    public static final String TYPE = "gpkg";

    protected Gpkg(Source source) {
        super(source);
    }

    @Override
    public FileSource getSource() {
        return (FileSource) super.getSource();
    }

    public File getFile() {
        return getSource().getFile();
    }

    @Override
    public Preview loadPreview(int width, int height) {
        BitmapSize previewSize = new BitmapSize(width, height);
        // Always the bundled GeoPackage file icon, scaled to the requested size.
        Bitmap preview = BitmapUtils.decodeSampled(ADE.getResources(),
                R.drawable.img_catalog_file_gpkg, previewSize);
        return new Preview(preview, true);
    }

    @Override
    public CharSequence getDescription() {
        // A missing file falls back to the default description without opening anything.
        if (!getFile().exists()) {
            return super.getDescription();
        }
        try {
            GPKGWorkspace workspace = new GPKGWorkspace(getFile(), false, false, true);
            String[] dataSetNames = workspace.getDataSetNames();
            // The global workspace is cleared before the temporary workspace opened only to read
            // names is disposed.
            Workspace.setGlobal(null);
            workspace.dispose();

            String tablesName = Arrays.toString(dataSetNames);
            // Arrays.toString gives "[a, b]", and removing the brackets leaves "a, b". An empty
            // file gives "[]", which becomes "".
            return tablesName.substring(1, tablesName.length() - 1);
        } catch (IOException e) {
            return super.getDescription();
        }
    }

    @Override
    public CharSequence getName() {
        // The source builds the display name as styled text using the light gray text color.
        int color = ADE.getColor(R.color.text_gray_light);
        return getSource().getSpannableName(color);
    }

    public static class Builder implements ItemBuilder {
        private static final long serialVersionUID = 447764393911287109L;

        @Override
        public boolean isSuitable(Source source) {
            return TYPE.equalsIgnoreCase(source.getType());
        }

        @Override
        public Gpkg build(Source source) {
            if (!isSuitable(source)) {
                return null;
            }
            // Sources that are not already FileSource are wrapped so getFile works.
            FileSource fileSource = source instanceof FileSource ? (FileSource) source : new FileSource(source);
            return new Gpkg(fileSource);
        }
    }

    @Override
    public String getShareType() {
        return "file";
    }

    @Override
    public int getPriority() {
        return 1000;
    }
}
