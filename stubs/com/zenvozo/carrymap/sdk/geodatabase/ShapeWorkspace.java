// Stand-in for the map engine's ShapeWorkspace: a workspace on a folder of shapefiles; datasets copied into
// it are written as shapefiles. Its handle refers to the engine folder (internal.ShapeFolder).
package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ShapeFolder;

import java.io.File;

public class ShapeWorkspace extends Workspace {
    public ShapeWorkspace(File dir) {
        super(Handles.put(new ShapeFolder(dir)));
    }
}
