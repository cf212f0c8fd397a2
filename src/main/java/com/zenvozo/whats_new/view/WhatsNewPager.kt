/*
 * Builds the what's-new screen in code, with no layout file. onCreateView reads the unseen pages
 * from WhatsNewManager once and keeps them in pages, which onResume and close then read. isClosed
 * lets the listener be told at most once per fragment instance, whether the pages are closed by
 * the button or were empty from the start. The inner adapter builds each page's scrolling view
 * when the ViewPager asks for it and removes it when the pager lets it go.
 */
package com.zenvozo.whats_new.view

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zenvozo.whats_new.WhatsNewManager
import com.zenvozo.whats_new.WhatsNewRIDContainer

/**
 * Shows the what's-new pages not seen yet, one per swipe, over the host activity. The close button
 * marks them seen, hides the pager and tells the activity (a WhatsNewListener); with nothing new the
 * activity is told as soon as the pager resumes.
 */
class WhatsNewPager : Fragment() {

    /**
     * Filled in onCreateView. The fragment lifecycle runs onResume after it, so onResume sees the
     * list read there rather than the empty default.
     */
    private var pages: List<WhatsNewManager.Page> = emptyList()
    /**
     * Shared by onResume and close so that onClosePages fires once, even if close is tapped twice
     * or onResume runs again.
     */
    private var isClosed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        pages = WhatsNewManager.getNewPages(context)
        val root = FrameLayout(context)
        // With nothing new, an invisible empty root is returned and no pager is built; onResume
        // then tells the activity.
        if (pages.isEmpty()) {
            root.visibility = View.GONE
            return root
        }
        root.setBackgroundColor(Color.WHITE)
        // A clickable root takes the touches that miss the pager and the button, so they do not
        // reach the views beneath the overlay.
        root.isClickable = true
        val pager = ViewPager(context)
        pager.adapter = PagesAdapter(pages)
        root.addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))
        val close = ImageButton(context)
        // If no WhatsNewRIDContainer was shared, the button has no image but still closes the
        // pages.
        WhatsNewRIDContainer.shared?.let { close.setImageResource(it.button_close_whats_new_drawable) }
        close.setBackgroundColor(Color.TRANSPARENT)
        close.setOnClickListener { close() }
        root.addView(close, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END))
        return root
    }

    override fun onResume() {
        super.onResume()
        // Only the empty case closes here; with pages to show, only the button's close does.
        if (pages.isEmpty() && !isClosed) {
            isClosed = true
            (activity as? WhatsNewListener)?.onClosePages()
        }
    }

    private fun close() {
        if (isClosed) return
        isClosed = true
        // Marks exactly the pages read at creation, so a page stored after that stays new.
        WhatsNewManager.setShown(requireContext(), pages)
        // The view is hidden rather than the fragment removed, and it stays attached to the
        // activity.
        view?.visibility = View.GONE
        (activity as? WhatsNewListener)?.onClosePages()
    }

    /**
     * Converts dp to pixels and truncates: 48 dp at density 2.0 gives 96 px.
     */
    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private inner class PagesAdapter(private val pages: List<WhatsNewManager.Page>) : PagerAdapter() {

        override fun getCount() = pages.size

        // The key object returned by instantiateItem is the view itself, so identity is the whole
        // test.
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val context = container.context
            val page = pages[position]
            val content = LinearLayout(context)
            content.orientation = LinearLayout.VERTICAL
            // The 56 dp top padding keeps the title below the 48 dp close button in the top
            // corner.
            content.setPadding(dp(24), dp(56), dp(24), dp(24))
            val title = TextView(context)
            title.text = page.title
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            content.addView(title)
            val text = TextView(context)
            text.text = page.text
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            text.setPadding(0, dp(16), 0, 0)
            content.addView(text)
            // The ScrollView wraps the title and text so that a long text can scroll within the
            // page.
            val scroll = ScrollView(context)
            scroll.addView(content)
            container.addView(scroll)
            return scroll
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

        @JvmStatic
        fun getInstance() = WhatsNewPager()
    }
}
