package com.zenvozo.cmprj

import com.zenvozo.carrymap.base.AppRun.waitFor
import com.zenvozo.carrymap.base.ui.screen.main.panel.gpkg.share.domain.ProjectShareSource
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource
import com.zenvozo.carrymap.sdk.common.TrackCancel
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_types.MapPackageItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** M9: sharing a project gives a .cmprj map package; S2: importing that package gives the project back. */
@RunWith(RobolectricTestRunner::class)
class JobM9ShareProjectTest {
    @Test
    fun shareAsCmprjThenImport() {
        val project = ProjectManager.createAutosaved("Trip")
        var shared: Result<File>? = null
        ProjectShareSource(project, null).shareSourceLoad { shared = it }
        waitFor { shared != null }
        val cmprj = shared!!.getOrThrow()
        assertTrue(cmprj.name.endsWith(".cmprj") && cmprj.length() > 0)

        var imported: ProjectSource? = null
        MapPackageItem(FileSource(cmprj, "cmprj")).importFile(TrackCancel()) { imported = it }
        waitFor { imported != null }
        assertTrue(imported!!.file.isFile)
        assertEquals(project.source.name, ProjectManager(imported).name)
    }
}
