// Stand-in for the map engine's GPKGWorkspace: a workspace on a GeoPackage file, made empty when the file is
// missing.
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.internal.GeoPackage;
import com.zenvozo.carrymap.sdk.internal.Handles;

import java.io.File;
import java.io.IOException;

public class GPKGWorkspace extends Workspace {
    private final File file;

    /** readOnly: open an existing file only; the other flags are engine options without effect here. */
    public GPKGWorkspace(File file, boolean readOnly, boolean exclusive, boolean reserved) throws IOException {
        super(Handles.put(GeoPackage.open(file, readOnly)));
        this.file = file;
    }

    GPKGWorkspace(long handle) {
        super(handle);
        GeoPackage gpkg = Handles.get(handle, GeoPackage.class);
        this.file = gpkg == null ? null : gpkg.file;
    }

    /** The workspace, or null when the file can't be opened or created. */
    public static GPKGWorkspace createOrNull(File file, boolean readOnly, boolean exclusive, boolean reserved) {
        try {
            return new GPKGWorkspace(file, readOnly, exclusive, reserved);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public File getFile() {
        return file;
    }
}
