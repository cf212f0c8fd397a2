/*
 * Tests two parts of project handling. saveThenRename creates an autosaved project and saves it
 * against a map repository that reports its layers as not drawn, then polls until the listener
 * reports. It checks that the file lies under autosavedProjects, that a rename deletes it and puts
 * the project at <name>/<name>.prj under myProjects, and that the moved file can be read as a
 * workspace. groupLayerChildrenTakeItsSource builds a legend layer from a one-layer map file and
 * adds it to a Workspace. It then checks that the lookup by map layer returns the single child.
 */
package com.zenvozo.cm_project_session

import com.zenvozo.ade.core.message.Message
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.core.manager.explorer.item.CMItem
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.geometry.SpatialReference
import com.zenvozo.carrymap.sdk.map.layer.MapLayer
import com.zenvozo.carrymap.sdk.map.MapState
import com.zenvozo.cm_basic.AppDirectories
import com.zenvozo.cm_basic.IMapViewRepository
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_types.BasicCmfItem
import com.zenvozo.cmprj.Metadata
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.cmprj.Workspace
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.LinkedList

/** M2: a new autosaved project is written on save; renaming moves it into My projects under the new name. */
@RunWith(RobolectricTestRunner::class)
class JobM2ProjectSaveTest {
    /** A map whose layers are not drawn yet: the project keeps its stored map state. */
    private val mapNotDrawn = object : IMapViewRepository {
        // Reading the spatial reference or the map state throws IllegalStateException, so a save
        // that reads them although isDrawLayers is false fails.
        override val spatialReference: SpatialReference get() = error("not drawn")
        override val layers = LinkedList<MapLayer>()
        override val mapState: MapState get() = error("not drawn")
        override val isDrawLayers = false
    }

    @Test
    fun saveThenRename() {
        val project = ProjectManager.createAutosaved("Trip")
        var saved: ProjectSource? = null
        project.save(object : SaveListener {
            override fun onSaving(source: ProjectSource) {}
            override fun onSaved(source: ProjectSource) { saved = source }
            // A failure message is turned into an AssertionError, so any failure report ends the
            // test.
            override fun onFailed(message: Message) { throw AssertionError(message.toString()) }
        }, mapNotDrawn)
        // Polls up to 100 times, sleeping 50 ms and idling the main looper each time, which gives
        // the save about 5 seconds; the loop stops as soon as onSaved has set saved.
        for (i in 0 until 100) { if (saved != null) break; Thread.sleep(50); ShadowLooper.idleMainLooper() }
        // If the wait ran out, saved is still null and this comparison fails.
        assertEquals(project.source, saved)
        val written = File(project.source.pointer)
        // The prefix check pins the file to the autosave folder, and isFile rules out a directory
        // with the same path.
        assertTrue(written.path.startsWith(AppDirectories.autosavedProjects) && written.isFile)
        assertTrue(project.isProjectFileExists)

        project.rename("Trip two")
        // The rename must move the file, not copy it: the old autosave path is gone.
        assertFalse(written.exists())
        val moved = File(AppDirectories.myProjects, "Trip two/Trip two.prj")
        assertEquals(moved.path, project.source.pointer)
        assertEquals("Trip two", project.name)
        // The result is unused; the call only has to complete on the moved path without an
        // exception.
        ProjectSource.readWorkspace(moved.path)
    }

    /** A map file added to a project: the layers inside it take the file's source, so they are searched by map layer without a failure. */
    @Test
    fun groupLayerChildrenTakeItsSource() {
        // The map file names one layer, Points, so the legend layer built from it should hold one
        // child.
        val file = File(AppRun.app.filesDir, "Lake.cmf2")
        AppRun.writeMapFile(file, JSONObject().put("wkid", 4326).put("metadata", JSONObject().put("Name", "Lake")).put("layers", JSONArray().put("Points")))
        // single() throws unless createLayers yields exactly one layer, and the cast requires that
        // layer to be a LegendLayerImpl.
        val legend = CMItem.Builder().build(SourceImpl(file.path, BasicCmfItem.TYPE))!!.createLayers().single() as LegendLayerImpl
        val workspace = Workspace(Metadata())
        workspace.addLayer(legend, true, false)
        val layer = workspace.layers.single()
        // The lookup goes through the legend's mapLayer and must return the workspace layer's only
        // child.
        assertEquals(layer.layers.single(), layer.getLayer(legend.mapLayer!!))
    }
}
