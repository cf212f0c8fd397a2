package com.zenvozo.cm_cloud

import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.AppRun.waitFor
import android.app.DownloadManager
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import cloud_server.CloudServer
import com.google.android.material.tabs.TabLayout
import com.zenvozo.carrymap.base.R
import com.zenvozo.carrymap.base.core.manager.explorer.source.GallerySource
import com.zenvozo.carrymap.sdk.Status
import com.zenvozo.cm_library.GalleryFragment
import com.zenvozo.cm_open.DownloadMapService
import com.zenvozo.cm_open.DownloadRepository
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** C1: the gallery lists the cloud server's maps with their thumbnails, downloads one into the maps folder and offers
 *  a refresh once the server's copy changes; a download can be cancelled; with the server out of reach the rows stay. */
@RunWith(RobolectricTestRunner::class)
class JobC1CloudGalleryTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: CloudServer
    private lateinit var map: File

    @Before
    fun start() {
        val maps = tmp.newFolder("maps")
        map = File(maps, "Forest.cmf2")
        writeMap("v1")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(maps, "Forest.png"))
        File(maps, "Forest.txt").writeText("Trails")
        File(maps, "Lakes").mkdir()
        server = CloudServer(maps, 0).start()
        // What Application.onInitialize does with brandData.cloud (the brand_cloud_url setting).
        Cloud.observable = CloudObservable(Cloud(server.url, null))
    }

    @After
    fun stop() = server.stop()

    private fun writeMap(name: String) = ZipOutputStream(map.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("map.json"))
        zip.write("""{"wkid":4326,"metadata":{"Name":"$name"}}""".toByteArray())
        zip.putNextEntry(ZipEntry("data.gpkg"))
    }

    @Test
    fun listsShowsThumbnailCancelsDownloadsRefreshes() {
        val catalog = waitFor { (Cloud.observable.currentValue as? Status.READY)?.existing }
        val source = GallerySource(catalog.items.first())
        assertEquals("Forest", source.name)
        assertEquals("Trails", source.description)
        assertTrue(source.state is DownloadAction)
        // A row that goes out of view cancels its preview, interrupting the worker: no image, and no exception on it.
        assertNull(Executors.newSingleThreadExecutor().submit<Any?> {
            Thread.currentThread().interrupt()
            PreviewManager.obtainImage(source.thumbnailId, source.thumbnailIds, 20, 20)
        }.get())
        // Rows load their previews off the main thread (Room refuses it).
        val preview = Executors.newSingleThreadExecutor().submit<Any?> {
            PreviewManager.obtainImage(source.thumbnailId, source.thumbnailIds, 20, 20)
        }.get()
        assertNotNull(preview)

        val context = RuntimeEnvironment.getApplication()
        val repository = DownloadRepository.getInstance(context)
        val downloads = Shadow.extract<ShadowDownloadManager>(context.getSystemService(DownloadManager::class.java))
        val start = { Robolectric.buildService(DownloadMapService::class.java,
            Intent().putExtra(DownloadMapService.KEY_INTENT_SOURCE, source)).create().startCommand(0, 1) }
        // A tap on the downloading row cancels it.
        val cancelled = start()
        cancelled.get().cancelDownloading(source)
        waitFor { (repository.getDownloadTask(source) == null).takeIf { it } }
        assertEquals(0, downloads.requestCount)
        cancelled.destroy()

        start()
        // Robolectric's DownloadManager fetches nothing: it reports the download failed, and the service falls back
        // to fetching the file through the cloud API.
        val id = repository.getDownloadTask(source)
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id!!)).status = DownloadManager.STATUS_FAILED
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitFor { source.file.takeIf { it.exists() } }
        assertArrayEquals(map.readBytes(), source.file.readBytes())
        assertTrue(source.state is DownloadedAction)

        writeMap("v2, with more trails")
        val updated = Cloud.observable.catalogManager.loadCatalog(Cloud.observable.sessionId).response
        assertTrue(GallerySource(updated.items.first()).state is RefreshAction)

        // The server out of reach: the library's Gallery tab shows the rows, the sub-folder's preview (never described)
        // staying the placeholder, and a pull to refresh says so and keeps them.
        server.stop()
        val library = AppRun.launch()
        library.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        AppRun.settle()
        AppRun.pullToRefresh((library as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<GalleryFragment>()
            .first { it.isResumed }.requireView().findViewById(R.id.frg_explorer_swipe_refresh))
        AppRun.settle()
        val texts = AppRun.texts(library)
        assertTrue(texts.toString(), texts.containsAll(listOf(library.getString(R.string.msg_check_connection), "Forest", "Lakes")))
    }
}
