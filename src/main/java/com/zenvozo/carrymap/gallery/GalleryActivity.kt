/*
 * The image list and the shown position come from the intent on first start and from the saved
 * state after recreation. A scroll listener keeps position and the title in step with the page the
 * pager settles on. Deleting moves the shown image from images into deleted and sets the result
 * again. The deletable flag is read from the intent each time.
 */
package com.zenvozo.carrymap.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zenvozo.carrymap.images.model.ImageItem
import com.zenvozo.carrymap.images.view.ImageHolder

/**
 * Shows the images of a feature one at a time, swiped sideways. When deleting is allowed, the
 * deleted images are returned under KEY_DELETED_IMAGES; removing them is up to the caller.
 */
class GalleryActivity : AppCompatActivity() {

    companion object {
        const val KEY_INTENT_LIST_IMAGE_LOADER = "GalleryActivity.key_intent_list_image_loader"
        const val KEY_INTENT_IMAGE_POSITION = "GalleryActivity.key_intent_image_position"
        const val KEY_INTENT_IS_DELETABLE = "GalleryActivity.key_intent_is_deletable"
        const val KEY_DELETED_IMAGES = "GalleryActivity.key_deleted_images"
        private const val KEY_IMAGES = "GalleryActivity.key_images"
        private const val MENU_DELETE = 1
    }

    /**
     * The list the adapter reads; deleteShown changes it in place, so adapter positions stay equal
     * to list indices.
     */
    private var images = ArrayList<ImageItem>()
    /**
     * Gathers every removed image in order; the whole list goes into each result, so the last
     * result set carries all of them.
     */
    private var deleted = ArrayList<ImageItem>()
    /**
     * 0-based index of the page shown; the title shows it plus one.
     */
    private var position = 0
    private var isDeletable = false
    private lateinit var list: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_gallery)
        if (savedInstanceState != null) {
            // After recreation the lists come from the saved state, so deletions made before a
            // rotation are kept.
            images = savedInstanceState.getSerializable(KEY_IMAGES) as ArrayList<ImageItem>
            deleted = savedInstanceState.getSerializable(KEY_DELETED_IMAGES) as ArrayList<ImageItem>
            position = savedInstanceState.getInt(KEY_INTENT_IMAGE_POSITION)
            // The result belongs to the activity instance that set it, so a recreated instance
            // sets it again.
            if (deleted.isNotEmpty()) setDeletedResult()
        } else {
            (intent.getSerializableExtra(KEY_INTENT_LIST_IMAGE_LOADER) as? List<ImageItem>)?.let { images.addAll(it) }
            // Clamped to the list: with 5 images a position of 9 becomes 4. With no images maxOf
            // keeps the range 0..0, because coerceIn throws when the maximum is below the minimum.
            position = intent.getIntExtra(KEY_INTENT_IMAGE_POSITION, 0).coerceIn(0, maxOf(images.size - 1, 0))
        }
        // Read in both branches; the intent stays the same across recreation.
        isDeletable = intent.getBooleanExtra(KEY_INTENT_IS_DELETABLE, false)

        setSupportActionBar(findViewById(R.id.gallery_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        list = findViewById(R.id.gallery_list)
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        list.layoutManager = layoutManager
        list.adapter = Adapter()
        // Makes each swipe settle on one whole page.
        PagerSnapHelper().attachToRecyclerView(list)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // Read only once scrolling stops; while two pages share the screen no item is
                // completely visible and NO_POSITION comes back.
                val shown = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (shown != RecyclerView.NO_POSITION) {
                    position = shown
                    updateTitle()
                }
            }
        })
        // Opens on the requested or saved page rather than the first.
        list.scrollToPosition(position)
        updateTitle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_IMAGES, images)
        outState.putSerializable(KEY_DELETED_IMAGES, deleted)
        outState.putInt(KEY_INTENT_IMAGE_POSITION, position)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The delete item is added only when deleting is allowed and there is an image to delete.
        if (isDeletable && images.isNotEmpty()) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_btn_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow ends the screen the same way as back, with the slide-out animation that
            // finish sets.
            android.R.id.home -> finish()
            MENU_DELETE -> deleteShown()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun finish() {
        super.finish()
        // Set after finish so it applies to this screen's exit.
        overridePendingTransition(R.anim.act_slide_in_right, R.anim.act_slide_out_right)
    }

    private fun deleteShown() {
        // Guards against a position with no image behind it, e.g. an empty list.
        if (position !in images.indices) return
        deleted.add(images.removeAt(position))
        // The pages after it shift down by one, so the next image takes the same position.
        list.adapter?.notifyItemRemoved(position)
        setDeletedResult()
        // With nothing left to show the screen closes; the result is already set.
        if (images.isEmpty()) {
            finish()
            return
        }
        // Only deleting the last page moves the position back: with 3 images and position 2, 2
        // images remain and position becomes 1.
        position = position.coerceAtMost(images.size - 1)
        updateTitle()
    }

    private fun setDeletedResult() {
        setResult(Activity.RESULT_OK, Intent().putExtra(KEY_DELETED_IMAGES, deleted))
    }

    private fun updateTitle() {
        // E.g. "2/5" for the second of five images.
        title = if (images.isEmpty()) "" else "${position + 1}/${images.size}"
    }

    private inner class Adapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount() = images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(parent)

        /**
         * This position parameter is the adapter's and hides the activity's field.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.setImage(images[position].imageDownloader)
        }
    }

    /**
     * One image over the whole screen, loaded at the screen's size.
     */
    private class PageHolder private constructor(view: ImageView) : ImageHolder(
        view, view,
        view.resources.displayMetrics.widthPixels,
        view.resources.displayMetrics.heightPixels
    ) {
        /**
         * The view fills the pager page, and FIT_CENTER keeps the whole image visible with its
         * proportions.
         */
        constructor(parent: ViewGroup) : this(ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        })
    }
}
