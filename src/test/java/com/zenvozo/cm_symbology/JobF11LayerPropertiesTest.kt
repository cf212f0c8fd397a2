/*
 * Tests the symbology screens on fresh copies of the bundled GeoPackage.
 * labelsSwitchSavesLabelRenderer opens LayerPropertiesActivity on Polygons and waits for the
 * single-symbol subtitle. It then sets the fill colour 0xFF00FF00, turns labels on and destroys
 * the activity. Finally it reloads the layer from the file and expects a LabelRenderer on [Name]
 * and the new fill. polygonsWith adds a field and one feature to its own copy for the category
 * tests, which open SymbologyActivity for unique values. One checks that a boolean field holding
 * only true proposes false, and the other that the decimal value 2.5 survives the value dialog's
 * OK.
 */
package com.zenvozo.cm_symbology

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvozo.carrymap.base.AppRun
import com.zenvozo.carrymap.base.AppRun.waitFor
import com.zenvozo.carrymap.sdk.carto.LabelRenderer
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer
import com.zenvozo.carrymap.sdk.carto.SimpleSymbolAssigner
import com.zenvozo.carrymap.sdk.carto.SymbolAssigner
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer
import com.zenvozo.cm_symbology.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** F11: the properties screen of a GeoPackage layer loads its single symbol, takes a new fill colour and turns labels on, all kept in the file. */
@RunWith(RobolectricTestRunner::class)
class JobF11LayerPropertiesTest {

    /**
     * Twenty passes of main-looper idling with 20 ms sleeps, about 400 ms, give background work
     * time to post its results between passes.
     */
    private fun idle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun labelsSwitchSavesLabelRenderer() {
        val context = RuntimeEnvironment.getApplication()
        // A new temporary directory holds the copy, so the bundled resource itself is never
        // written.
        val dir = Files.createTempDirectory("f11").toFile()
        val gpkg = File(dir, "default.gpkg")
        context.resources.openRawResource(R.raw.default_gpkg).use { input -> gpkg.outputStream().use { input.copyTo(it) } }

        val intent = Intent(context, LayerPropertiesActivity::class.java)
            .putExtra(LayerPropertiesActivity.KEY_INTENT_CAPTION, "Polygons")
            .putExtra(LayerPropertiesActivity.KEY_INTENT_MAP_LAYER, GPKGMapLayer("$gpkg/Polygons"))
        val controller = Robolectric.buildActivity(LayerPropertiesActivity::class.java, intent).setup()
        val activity = controller.get()
        // dispatchOnPreDraw fires the decor view's pre-draw listeners by hand, as a first draw
        // would.
        activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        val subtitle = activity.findViewById<View>(R.id.act_layer_properties_txt_symbology_subtitle) as TextView
        // At most 10 idle rounds, about 4 seconds, and the loop stops idling once the subtitle has
        // any text.
        for (i in 0 until 10) if (subtitle.text.isEmpty()) idle()
        assertEquals(activity.getString(R.string.act_layer_properties_single_symbol), subtitle.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.act_layer_properties_lin_fill_color).visibility)

        // The colour dialog of the fill colour row answers through the screen's handler.
        activity.onColorSelected(0xFF00FF00.toInt())
        activity.findViewById<View>(R.id.act_layer_properties_lin_labels).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.act_layer_properties_lin_label_field).visibility)
        // The activity is taken through pause, stop and destroy before the file is read back, so
        // the changes must already be in the GeoPackage by then.
        controller.pause().stop().destroy()

        val stored = GPKGMapLayer("$gpkg/Polygons")
        stored.load()
        val layer = stored.featureLayer
        // The renderer is looked up by class on the reloaded layer, and its expression must be the
        // Name field in brackets.
        val labels = layer.getRenderer(LabelRenderer::class.java)
        assertNotNull(labels)
        assertEquals("[Name]", labels.expression)
        val symbol = (layer.getRenderer(ShapeRenderer::class.java).symbolAssigner as SimpleSymbolAssigner).symbol
        // Only the low 24 bits are compared, so alpha is ignored: 0xFF00FF00 and 0xFFFFFF =
        // 0x00FF00.
        assertEquals(0x00FF00, SymbologyUtils.getColor(symbol, false) and 0xFFFFFF)
        dir.deleteRecursively()
    }

    /** The bundled GeoPackage's Polygons layer, given [field] and one feature holding [value] in it. */
    private fun polygonsWith(field: Field, value: Any): GPKGMapLayer {
        // Each call makes its own temporary directory, so tests never share one GeoPackage file.
        val gpkg = File(Files.createTempDirectory("f11").toFile(), "default.gpkg")
        AppRun.app.resources.openRawResource(R.raw.default_gpkg).use { input -> gpkg.outputStream().use { input.copyTo(it) } }
        val layer = GPKGMapLayer("$gpkg/Polygons")
        layer.load()
        // The field is added first; the insert then looks it up again by name, so the key is the
        // table's own field, and only that field is set on the new feature.
        layer.featureClass.addField(field)
        layer.featureClass.insert(mapOf(layer.featureClass.getField(field.name) to value))
        return layer
    }

    /**
     * Starts SymbologyActivity for unique-value symbols on the given layer and returns the started
     * activity.
     */
    private fun symbology(layer: GPKGMapLayer) = AppRun.start(Intent(AppRun.app, SymbologyActivity::class.java)
        .putExtra(SymbologyActivity.KEY_INTENT_MAP_LAYER, layer)
        .putExtra(SymbologyActivity.KEY_INTENT_SYMBOL_TYPE, SymbolAssigner.Type.UNIQUE_VALUE)).get()

    @Test
    fun categoryAddedOnBooleanFieldTakesTheOtherValue() {
        // Dry holds only true, so false is the one value a new category can still take.
        val layer = polygonsWith(Field("Dry", Field.Type.BOOLEAN), true)
        // Categories by Dry: one for its only value in the table, true.
        val choose = AppRun.start(Intent(AppRun.app, ChooseSymbologyActivity::class.java)
            .putExtra(SymbologyActivity.KEY_INTENT_MAP_LAYER, layer)
            .putExtra(SymbologyActivity.KEY_INTENT_SYMBOL_TYPE, SymbolAssigner.Type.SIMPLE)).get()
        // The categories row opens a dialog of field buttons tagged by field name; the button
        // tagged Dry is clicked, and the chooser must then finish.
        choose.findViewById<View>(R.id.act_choose_symbology_rel_categories).performClick()
        val fields = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        fields.findViewById<ViewGroup>(android.R.id.content).touchables.filterIsInstance<Button>().first { it.tag == "Dry" }.performClick()
        waitFor { choose.isFinishing }

        val activity = symbology(layer)
        val add = waitFor { activity.findViewById<View>(R.id.frg_categories_btn_add_category)?.takeIf { it.isShown } }
        add.performClick()
        // The add click starts the symbol screen; its CategorySymbol extra must carry false, and
        // the add button must be hidden afterwards.
        val category = waitFor { shadowOf(activity).nextStartedActivity }.getSerializableExtra(SymbolActivity.KEY_INTENT_CATEGORY_SYMBOL) as CategorySymbol
        assertEquals(false, category.value)
        assertEquals(View.GONE, add.visibility)
    }

    @Test
    fun decimalCategoryValueKeptOnOk() {
        val layer = polygonsWith(Field("Depth", Field.Type.DOUBLE), 2.5)
        // Categories by a decimal field, as a GeoPackage styled elsewhere carries them (this app offers no decimal field).
        var built = false
        // setupCategories builds categories on Depth directly, because no field dialog offers a
        // decimal field; its callback sets built, which the next line waits on.
        CMSymbology.setupCategories(layer, layer.featureClass.getField("Depth")) { built = true }
        waitFor { built }

        val activity = symbology(layer)
        val list = activity.findViewById<ListView>(R.id.frg_categories_list_view)
        // Position 2 is clicked only once the list has at least three rows, and the symbol screen
        // it starts is launched.
        waitFor { list.count > 2 }
        list.performItemClick(null, 2, 0)
        val symbol = AppRun.start(waitFor { shadowOf(activity).nextStartedActivity }).get()
        // The value dialog is opened and OK is pressed without any edit; the shown text must still
        // read 2.5.
        symbol.findViewById<View>(R.id.act_symbol_rel_category_value).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("2.5", symbol.findViewById<TextView>(R.id.act_symbol_btn_category_value).text.toString())
        symbol.finish()
        // The result intent's CategorySymbol must hold the Double 2.5; a string "2.5" would not
        // equal it.
        assertEquals(2.5, (shadowOf(symbol).resultIntent.getSerializableExtra(SymbolActivity.KEY_INTENT_CATEGORY_SYMBOL) as CategorySymbol).value)
    }
}
