/*
 * Decides where the app goes at launch while the splash image is shown. The incoming intent is
 * sorted first: a wearable command sets a flag, a view intent with a recognised link becomes
 * deeplink data, and any other viewed data is offered for import. Loading then runs a fixed chain:
 * copy bundled files if they are not yet copied, migrate data, migrate projects, then either
 * reopen the recent project on the map or open the explorer once the minimum splash time has
 * passed. These steps share state through the activity's fields, and pending handler callbacks are
 * dropped on destroy.
 */
package com.zenvozo.cm_splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.zenvozo.ade.core.message.Message
import com.zenvozo.ade.ui.screen.Layout
import com.zenvozo.carrymap.controls.core.explorer2.item.Item
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem
import com.zenvozo.carrymap.controls.core.keeper.Keeper
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer
import com.zenvozo.carrymap.sdk.LocationTasksService
import com.zenvozo.carrymap.sdk.TrackLocationTask
import com.zenvozo.cm_basic.BasicActivity
import com.zenvozo.cm_basic.CMBasic
import com.zenvozo.cm_basic.CopyFilesManager
import com.zenvozo.cm_basic.DeeplinkData
import com.zenvozo.cm_basic.Deeplinks
import com.zenvozo.cm_basic.LegendLayerImpl
import com.zenvozo.cm_open.CMOpen
import com.zenvozo.cm_open.ImportFilesListener
import com.zenvozo.cm_project_session.ProjectManager
import com.zenvozo.cm_project_session.SaveProjectInteractor
import com.zenvozo.cm_recent.OpenRecentProjectTask
import com.zenvozo.cm_recent.Recent
import com.zenvozo.cm_types_specific.ProjectItem
import com.zenvozo.cm_wear_shared.WearCommand
import com.zenvozo.cm_wear_shared.WearMessage
import com.zenvozo.cm_wear_shared.WearableMessageSender
import com.zenvozo.cmprj.ProjectSource
import com.zenvozo.threading.MainThread
import com.zenvozo.threading.SerialBackgroundThread

@Layout(layoutName = "act_splash")
abstract class BasicSplashActivity : BasicActivity<CMBasic.Application<*, *>>(), ImportFilesListener {

    companion object {
        /**
         * Minimum time in milliseconds that showLibrary waits, measured from startLoadTime.
         */
        private const val DELAY = 1500
    }

    /**
     * Set in onLoad just before copying starts; showLibrary subtracts it from the current time.
     */
    private var startLoadTime: Long = 0
    private var handler: Handler? = null

    internal var deeplinkData: DeeplinkData<*>? = null

    private var migrateDataManager: MigrateDataManager? = null
    private var migrateProjectsManager: MigrateProjectsManager? = null

    /**
     * Set only for the wearable command action; migrateProjects then goes straight to openMap and
     * skips the delay.
     */
    private var isForWearable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        castApplication?.onRelease()

        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreate(savedInstanceState: Bundle?) {
        super.onActivityCreate(savedInstanceState)

        handler = Handler(Looper.getMainLooper())

        // onLoad returns early while copyFilesManager is null, so the loading chain depends on
        // this assignment.
        copyFilesManager = CopyFilesManager(this, activityDisposeHelper)
        migrateProjectsManager = MigrateProjectsManager(this)
        migrateDataManager = MigrateDataManager()

        findViewById<ImageView>(R.id.act_splash_image).setImageResource(CMSplash.shared.imageId)
    }

    override fun onFirstLoad() {
        super.onFirstLoad()

        handleIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        handleIntent()
    }

    override fun onLoad(savedInstanceState: Bundle?) {
        super.onLoad(savedInstanceState)

        // When an import has already taken the intent, the splash does not load; onOpenLibrary
        // clears the flag and calls onLoad again.
        if (isDataHandled) {
            return
        }

        val copyFilesManager = copyFilesManager ?: return

        startLoadTime = System.currentTimeMillis()

        if (copyFilesManager.isCopied) {
            migrateData()
        } else {
            // Both outcomes of the copy continue to migrateData, so a copy error does not stop the
            // launch.
            copyFilesManager.copy(object : CopyFilesManager.Callback {
                override fun onError(message: Message) {
                    migrateData()
                }

                override fun onEndCopy() {
                    migrateData()
                }
            })
        }
    }

    /**
     * Checks run in order and each branch returns, so a wearable action wins over a view action,
     * and a link with a recognised subpath is never also tried as an import.
     */
    private fun handleIntent() {
        val intent = intent
        val action = intent.action
        val data = intent.data
        if (WearCommand.WEAR_COMMAND_ACTION == action) {
            isForWearable = true
            return
        }
        if (Intent.ACTION_VIEW == action && data != null) {
            val deeplinkSubpath = CMBasic.brandData.getDeeplinkSubpath(data)
            if (deeplinkSubpath != null) {
                deeplinkData = handleDeeplink(data, deeplinkSubpath)
            } else {
                // It can be any file in this case, check it
                isDataHandled = CMOpen.controller.tryImport(getIntent(), this, this)
            }
            // The deeplink branch leaves isDataHandled as it was.
            return
        }
        // Reached for any other action, such as a plain launcher start, so onLoad goes ahead.
        isDataHandled = false
    }

    private fun migrateData() {
        migrateDataManager?.migrateData(castApplication) {
            migrateProjects()
        }
    }

    private fun migrateProjects() {
        // The destination is chosen only after the project migration completes.
        migrateProjectsManager?.migratesMyProjects {
            if (isForWearable) {
                openMap()
            } else {
                showLibrary()
            }
        }
    }

    private fun showLibrary() {
        // Example: if loading finished after 400 ms, all is 400 and showLibrary is posted again
        // after 1100 ms; the retry finds all at least 1500 and proceeds.
        val all = System.currentTimeMillis() - startLoadTime
        if (all >= DELAY) {
            // A running TrackLocationTask sends the user to the map instead of the explorer.
            if (LocationTasksService.controller.getTask(TrackLocationTask::class.java) != null) openMap() else
                openExplorer()
        } else {
            handler?.postDelayed({ this@BasicSplashActivity.showLibrary() }, DELAY - all)
        }
    }

    private fun openMap() {
        // The stored recent project name is preferred; the pointer key is the fallback, and an
        // empty string is passed when neither is stored.
        val preferences = getSharedPreferences(Recent.OPEN_RECENT, Context.MODE_PRIVATE)
        var recentName: String? = preferences.getString(CMSplash.shared.recentProjectName, null)
        if (recentName == null) {
            recentName = preferences.getString(CMSplash.shared.recentProjectPointer, "")
        }
        val task = object : OpenRecentProjectTask(recentName, disposeHelper) {
            var legendLayers: List<LegendLayer>? = null

            // Any exception, including a result that is not a LayerItem, yields null, which makes
            // onFinished fall back to openExplorer.
            override fun onBackground(vararg voids: Void?): Item? {
                return try {
                    val item = super.onBackground(*voids) as LayerItem
                    legendLayers = item.createLayers()
                    item
                } catch (e: Exception) {
                    null
                }
            }

            override fun onFinished(item: Item?) {
                super.onFinished(item)
                val legendLayers = legendLayers
                if (item != null && legendLayers != null) {
                    // A layer passed from the wearable is added to the recent project's layers
                    val keeper = this@BasicSplashActivity.intent
                        .getSerializableExtra(WearCommand.LEGEND_LAYER_EXTRA_KEY) as Keeper<*>?
                    val impl = keeper?.poll(true) as LegendLayerImpl?
                    if (impl != null) {
                        // The wearable layer is appended to a copy, so the task's loaded list
                        // stays unchanged.
                        val list = ArrayList<LegendLayer>(legendLayers)
                        list.add(impl)
                        // No flow is presented here; if saving fails, the message description is
                        // sent back to the wearable as an error.
                        buildProjectAndOpen(list) { s ->
                            WearableMessageSender.send(this@BasicSplashActivity, WearMessage.Error(s))
                        }
                        return
                    }
                    try {
                        // Opens the recent project's source with its layers in START mode and
                        // forwards any deeplink data; if presenting throws, the explorer is shown
                        // instead.
                        val flow = CMOpen.SimpleFlow(item.source, legendLayers, deeplinkData,
                            CMOpen.Mode.START, null, null)
                        CMBasic.presentFlow(flow)
                    } catch (e: Exception) {
                        openExplorer()
                    }
                } else {
                    openExplorer()
                }
            }
        }
        task.execute()
    }

    /**
     * Creates a new autosaved project named from a string resource and adds each layer to it. It
     * saves the project on a serial background thread and opens the saved source as a project
     * item. Every element must be a LegendLayerImpl, or the cast throws.
     */
    internal fun buildProjectAndOpen(legendLayers: ArrayList<LegendLayer>, doOnFail: (String) -> Unit) {

        val name = getString(R.string.frg_legend_txt_project_name)
        val manager = ProjectManager.createAutosaved(name)

        for (item in legendLayers) {
            manager.workspace.addLayer(item as LegendLayerImpl, true, false)
        }

        val saveInteractor = SaveProjectInteractor(MainThread.getInstance(), SerialBackgroundThread.shared())
        saveInteractor.execute(manager.source, object : SaveProjectInteractor.Callback {
            override fun onSaving(source: ProjectSource) {
            }

            override fun onSaved(source: ProjectSource) {
                val input = CMOpen.Input(
                    null, false, false, dialogsController, null
                )
                CMOpen.controller.openItem(ProjectItem.Builder().build(source), input, false)
            }

            // Only failures reach the caller; success opens the project directly.
            override fun onFailed(message: Message) {
                doOnFail(message.description.toString())
            }
        })
    }

    private var copyFilesManager: CopyFilesManager? = null

    /**
     * True when the intent's data was taken by an import; onLoad then skips the loading chain.
     */
    private var isDataHandled = false

    /** Null when the link can't be read: the app then starts as a plain launch. */
    abstract fun handleDeeplink(deeplink: Uri, deeplinkSubpath: Deeplinks.Subpath): DeeplinkData<*>?

    internal fun openExplorer() {
        try {
            // finish runs only when presenting succeeds; if it throws, the splash stays open.
            CMBasic.presentFlow(CMSplash.ExplorerFlow(this, deeplinkData))
            finish()
        } catch (e: Exception) {

        }
    }

    override fun onOpenLibrary() {
        // The flag must be cleared first, or onLoad would return at once; the call also restarts
        // the timer and the copy and migration chain.
        isDataHandled = false
        onLoad(null)

    }

    override fun onDestroy() {
        // Removes a pending delayed showLibrary so it cannot run after the activity is destroyed.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
