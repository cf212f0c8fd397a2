/*
 * Round-trips a project through its shareable package. A project gets one map-file layer with two
 * sublayers, ProjectShareSource writes it out as a .cmprj file, and MapPackageItem imports that
 * file back into a project source. Both steps report through callbacks, so each result lands in a
 * local var that waitFor polls before it is read. The sublayers lambda gives the sublayer names of
 * the project's single workspace layer, compared before and after the trip.
 */
package com.zenvozo.cmprj

import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.AppRun.waitFor
import com.zenvozo.carrymap.base.core.manager.explorer.item.CMItem
import com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain.ProjectShareSource
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_types.BasicCmfItem
import com.zenvozo.cm_types.MapPackageItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** M9: sharing a project gives a .cmprj map package; S2: importing that package gives the project back, its map's sublayers in order. */
@RunWith(RobolectricTestRunner::class)
class JobM9ShareProjectTest {
    @Test
    fun shareAsCmprjThenImport() {
        val project = ProjectManager.createAutosaved("Trip")
        val app = RuntimeEnvironment.getApplication()
        val map = File(app.filesDir, "Lake.cmf2")
        AppRun.writeMapFile(map, JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Lake"))
            .put("layers", JSONArray().put("Points").put("Polygons")))
        // The map file's item must yield exactly one layer; single throws otherwise.
        val lake = CMItem.Builder().build(SourceImpl(map.path, BasicCmfItem.TYPE))!!.createLayers().single()
        project.workspace.layers.add(Layer(lake as LegendLayerImpl, true, false))
        val sublayers = { p: ProjectManager -> p.workspace.layers.single().layers.map { it.name } }
        // Points then Polygons is the order the map file lists them in.
        assertEquals(listOf("Points", "Polygons"), sublayers(project))
        var shared: Result<File>? = null
        ProjectShareSource(project, null).shareSourceLoad { shared = it }
        waitFor { shared != null }
        // getOrThrow rethrows a share failure, so an error fails the test here rather than at the
        // file checks.
        val cmprj = shared!!.getOrThrow()
        assertTrue(cmprj.name.endsWith(".cmprj") && cmprj.length() > 0)

        var imported: ProjectSource? = null
        MapPackageItem(FileSource(cmprj, "cmprj")).importFile(TrackCancel()) { imported = it }
        waitFor { imported != null }
        assertTrue(imported!!.file.isFile)
        // The imported project keeps the shared project's name.
        assertEquals(project.source.name, ProjectManager(imported).name)
        // The package keeps the map's sublayers in legend order (top first); the import puts them back in map order.
        assertEquals(sublayers(project), sublayers(ProjectManager(imported)))
    }
}
