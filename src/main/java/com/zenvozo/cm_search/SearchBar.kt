/*
 * Lays out a horizontal bar of equal square buttons around a frame of text inputs, and forwards
 * their events to a weakly held listener. The inputs come from createInputs on first use. In this
 * class every mode shares one EditText, so a mode switch changes only its hint; a subclass may
 * give each mode its own input. applyViewType stores the mode that input resolves to and sets what
 * is shown. Text put in with applyText is not reported, but typing and clearText are. The listener
 * is read at each event, so setListener may come before or after onSetListeners.
 */
package com.zenvozo.cm_search

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvozo.carrymap.controls.DEImageSource
import com.zenvozo.cm_icons.DefaultIcons
import com.zenvozo.cm_icons.IconSize
import com.zenvozo.cm_icons.MapIconName
import com.zenvozo.cm_icons.SimpleIconName
import com.zenvozo.cm_search.Search.UIData.SearchMode
import com.zenvozo.cm_search.Search.UIData.ViewType
import java.lang.ref.WeakReference

/**
 * The search input: a left button (search), the text input, a mode button and a clear button.
 * Closed, only the left button shows.
 */
open class SearchBar : LinearLayout {

    interface ISearchBarViewListener {
        fun searchBarViewDidChange(text: CharSequence, showKeyboard: Boolean)
        fun searchBarViewDidEnter(text: CharSequence)
        fun searchBarViewDidBecomeFocused()
        fun searchBarViewModeButtonDidClick()
        fun searchBarViewCloseDidTap()
        fun searchBarViewLeftButtonDidTap()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    val leftButton: ImageView = ImageView(context)
    val modeButton: ImageView = ImageView(context)
    val closeButton: ImageView = ImageView(context)
    private val inputFrame = FrameLayout(context)

    /** The input of each search mode. */
    protected val inputs: Map<SearchMode, EditText> by lazy { createInputs() }
    protected var mode = SearchMode.default
    val input: EditText get() = inputs.getValue(mode)

    /**
     * Held weakly, so the bar does not keep its listener alive; once the listener is collected,
     * events are silently dropped.
     */
    private var listener: WeakReference<out ISearchBarViewListener>? = null
    // Set while the text is put from outside, so no change is reported for it.
    private var applying = false

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // Each user edit, and clearText, reaches the listener with showKeyboard set to true.
            if (!applying) listener?.get()?.searchBarViewDidChange(s.toString(), true)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // One size in millimetres, converted to pixels, gives each of the three buttons the same
        // square bounds.
        val size = DEImageSource.mmToPx(IconSize.MAP_BUTTON.mm).toInt()
        leftButton.setImageDrawable(MapIconName.img_search_button.coordinates_bar())
        modeButton.setImageDrawable(DefaultIcons.switcher())
        closeButton.setImageDrawable(SimpleIconName.img_editing_menu_clear.coordinates_bar())
        for (button in listOf(leftButton, modeButton, closeButton)) {
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        addView(leftButton, LayoutParams(size, size))
        // Zero width with weight 1 makes the input frame take all the width the three buttons
        // leave.
        addView(inputFrame, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(modeButton, LayoutParams(size, size))
        addView(closeButton, LayoutParams(size, size))
    }

    /** One input for all modes; the mode changes only its hint. */
    protected open fun createInputs(): Map<SearchMode, EditText> {
        val editText = createInput()
        // Every mode maps to the same instance, so getValue never fails and switching modes keeps
        // the typed text.
        return SearchMode.values().associateWith { editText }
    }

    protected fun createInput(): EditText {
        val editText = EditText(context)
        editText.setSingleLine()
        editText.background = null
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editText.inputType = InputType.TYPE_CLASS_TEXT
        // Each new input fills the frame's width; with several inputs they stack here and
        // applyViewType shows only one.
        inputFrame.addView(editText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        return editText
    }

    fun setListener(listener: WeakReference<out ISearchBarViewListener>?) {
        this.listener = listener
    }

    fun onSetListeners() {
        // distinct wires a shared input once instead of once per mode, and removing the watcher
        // first keeps a repeated call from reporting each change twice.
        for (editText in inputs.values.distinct()) {
            editText.removeTextChangedListener(textWatcher)
            editText.addTextChangedListener(textWatcher)
            // Counts as enter either the search IME action or a hardware Enter key-down; a key-up
            // returns false and is neither reported nor consumed.
            editText.setOnEditorActionListener { v, actionId, event ->
                val enter = actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                if (enter) listener?.get()?.searchBarViewDidEnter(v.text.toString())
                enter
            }
            // Only gaining focus is reported; losing it is ignored.
            editText.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) listener?.get()?.searchBarViewDidBecomeFocused()
            }
        }
        leftButton.setOnClickListener { listener?.get()?.searchBarViewLeftButtonDidTap() }
        modeButton.setOnClickListener { listener?.get()?.searchBarViewModeButtonDidClick() }
        closeButton.setOnClickListener { listener?.get()?.searchBarViewCloseDidTap() }
    }

    fun setupVisibility(viewType: ViewType) {
        // Closed hides everything but leftButton with GONE, so the hidden parts take no space.
        val open = if (viewType == ViewType.closed) View.GONE else View.VISIBLE
        inputFrame.visibility = open
        modeButton.visibility = open
        closeButton.visibility = open
    }

    open fun applyViewType(viewType: ViewType, mode: SearchMode) {
        // The mode is stored first, so input below resolves to the new mode's EditText.
        this.mode = mode
        for (editText in inputs.values) {
            editText.visibility = if (editText === input) View.VISIBLE else View.GONE
        }
        // The when must cover each SearchMode, so a new mode will not compile without a hint here.
        input.hint = context.getString(when (mode) {
            SearchMode.default -> R.string.hint_edit_text_search
            SearchMode.dms -> R.string.hint_search_dms
            SearchMode.xy -> R.string.hint_search_xy
        })
        setupVisibility(viewType)
    }

    fun changeFocus(focused: Boolean, mode: SearchMode) {
        // Targets the given mode's input, which need not be the one shown.
        val editText = inputs.getValue(mode)
        if (focused) editText.requestFocus() else editText.clearFocus()
    }

    fun applyText(text: String, mode: SearchMode) {
        val editText = inputs.getValue(mode)
        // Equal text is skipped, so the cursor is not moved and nothing is rewritten.
        if (editText.text.toString() == text) return
        // TextWatcher runs synchronously inside setText, so the flag must be up around it to keep
        // afterTextChanged from reporting this text.
        applying = true
        editText.setText(text)
        editText.setSelection(text.length)
        applying = false
    }

    /** Clears the shown input; the change is reported like typing. */
    fun clearText() {
        // Unlike applyText, no flag is raised, so the watcher reports the empty text.
        input.setText("")
    }
}
