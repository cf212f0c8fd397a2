package com.zenvozo.cm_library_online

import com.zenvozo.carrymap.base.AppRun.settle
import com.zenvozo.carrymap.base.AppRun.waitFor
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.action.model.ShareAction
import com.zenvozo.cm_basic.DeleteAction
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.cm_library.ExplorerActivity
import com.zenvozo.cm_map.BasicMainActivity
import com.zenvozo.cm_open.DownloadMapService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import map_server.MapServer
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** C2: the add-basemap screen takes an ArcGIS service, an ArcGIS folder and a WMS through the service form, lists
 *  them, opens the service as a base layer, browses the folder, shares and deletes a place. */
@RunWith(RobolectricTestRunner::class)
class JobC2OnlineServicesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: MapServer

    /** The map-services stand-in serves a folder "Hydro" and a service "Roads" (an image) over ArcGIS REST and WMS. */
    @Before
    fun start() {
        folder.newFolder("Hydro")
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("Roads.png"))
        server = MapServer(folder.root, 0).start()
    }

    @After
    fun stop() = server.stop()

    private fun rows(list: ExpandableListView) = (0 until list.expandableListAdapter.getChildrenCount(0))
        .map { list.expandableListAdapter.getChild(0, it) as Item }

    @Test
    fun addListOpenBrowseShareDelete() {
        val app = RuntimeEnvironment.getApplication()
        val library = Robolectric.buildActivity(BaseMapActivity::class.java).setup().get()
        val fragment = waitFor { library.fragment as? PlaceFragment }
        val list = waitFor { fragment.view?.findViewById<ExpandableListView>(R.id.frg_explorer_lst_content) }

        // The next activity started with that intent (the library also asks for permissions).
        fun started(match: (Intent) -> Boolean) = waitFor { generateSequence { shadowOf(library).nextStartedActivity }.firstOrNull(match) }
        fun add(name: String, url: String, wms: Boolean) {
            fragment.requireView().findViewById<View>(R.id.frg_place_fam_add_place).performClick()
            val intent = started { it.component?.className == ServiceActivity::class.java.name }
            val form = Robolectric.buildActivity(ServiceActivity::class.java, intent).setup().get()
            form.findViewById<EditText>(R.id.act_service_edt_name).setText(name)
            form.findViewById<EditText>(R.id.act_service_edt_url).setText(url)
            if (wms) form.findViewById<View>(R.id.act_service_web_map_item).performClick()
            form.onOptionsItemSelected(RoboMenuItem(R.id.menu_btn_done))
            waitFor { form.isFinishing.takeIf { it } }
        }
        add("Roads", "${server.arcGisUrl}/Roads/MapServer", false)
        add("Folder", server.arcGisUrl, false)
        add("Relief", server.wmsUrl, true)
        // The form's broadcast makes the list rescan the saved places.
        val places = waitFor { rows(list).takeIf { it.size == 3 } }.associateBy { it.name.toString() }
        assertEquals(setOf("Roads", "Folder", "Relief"), places.keys)

        // A service opens as a base layer named by the service.
        list.performItemClick(null, 1 + rows(list).indexOf(places["Roads"]), 0)
        val map = started { it.action == BasicMainActivity.KEY_ACTION_ADD_LAYERS }
        val layer = map.getSerializableExtra(BasicMainActivity.KEY_INTENT_LAYERS_KEEPER, Keeper::class.java)!!.poll()
            .let { it as List<*> }.single() as LegendLayerImpl
        assertEquals("Roads", layer.name)
        assertTrue(layer.isBaseLayer)

        // A folder is browsed in the explorer: its sub-folder and its map service.
        list.performItemClick(null, 1 + rows(list).indexOf(places["Folder"]), 0)
        val browse = started { it.component?.className == ExplorerActivity::class.java.name }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadMapService::class.java),
            Robolectric.buildService(DownloadMapService::class.java).create().get().onBind(Intent()))
        val explorer = Robolectric.buildActivity(ExplorerActivity::class.java, browse).setup().get()
        val explorerList = waitFor { explorer.fragment?.view?.findViewById<ExpandableListView>(R.id.frg_explorer_lst_content) }
        val browsed = waitFor { rows(explorerList).takeIf { it.size == 2 } }
        assertEquals(listOf("Hydro", "Roads"), browsed.map { it.name.toString() })

        // Share sends the service address as text.
        val relief = places.getValue("Relief")
        val actions = PlaceActions(false).create(relief)
        fragment.onActionClick(relief, actions.first { it is ShareAction })
        val chooser = started { it.action == Intent.ACTION_CHOOSER }
        assertEquals(server.wmsUrl, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Delete asks first; OK removes the place from the list and the store.
        fragment.onActionClick(relief, actions.first { it is DeleteAction })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rows(list).takeIf { it.size == 2 } }
        assertTrue(AGSPlaceManager().getAGS().none { it.name == "Relief" })
    }

    /** A WMS connection whose progress is cancelled stores no place and leaves the form open when the server answers. */
    @Test
    fun cancelledWmsConnectStoresNothing() {
        val form = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.act_service_edt_url).setText(server.wmsUrl)
        form.findViewById<View>(R.id.act_service_web_map_item).performClick()
        form.onOptionsItemSelected(RoboMenuItem(R.id.menu_btn_done))
        ShadowDialog.getLatestDialog().cancel()
        settle(100)
        assertFalse(form.isFinishing)
        assertTrue(AGSPlaceManager().getAGS().isEmpty())
    }
}
