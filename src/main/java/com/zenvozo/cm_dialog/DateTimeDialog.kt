/*
 * Offers a date and time picker dialog fragment, configured through chained setters before it is
 * shown. The setters only store _init* values, and onStart applies them by finding the views,
 * seeding the pickers, wiring the buttons and choosing which picker to show first. onStop writes
 * the current selection back into those fields, so a restart shows the same state. The OK button
 * reports a calendar built from both pickers through IDateDialogListener, and Delete reports a
 * deletion instead.
 */
package com.zenvozo.cm_dialog

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import com.zenvozo.cm_icons.SimpleIconName

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class DateTimeDialog : DialogFragment() {

    /**
     * Copied from _initDateMode in onStart; only DATE changes which toggle buttons appear.
     */
    private var _dateMode: DateMode = DateMode.DATE_AND_TIME

    private var _datePicker: DatePicker? = null
    private var _timePicker: TimePicker? = null
    private var _layoutTime: ViewGroup? = null

    private var _btnShowDate: ImageButton? = null
    private var _btnShowTime: ImageButton? = null


    private var _btnCancel: Button? = null
    private var _btnDelete: Button? = null
    private var _btnOk: Button? = null
    private var _listener: IDateDialogListener? = null


    private var _initIsUseTimeChecked = false
    private var _initIsNeedFirstDisplayTime = false
    private var _initIsNeedCheckConfigurationChanged = true
    /**
     * Defaults to the moment the fragment object is created.
     */
    private var _initDate = GregorianCalendar()
    private var _initDateMode = DateMode.DATE_AND_TIME
    private var _initResultListener: IDateDialogListener? = null
    private var _initIsDeletable = true


    fun setIsNeedCheckConfigurationChanged(isNeed: Boolean): DateTimeDialog {
        _initIsNeedCheckConfigurationChanged = isNeed
        return this
    }

    /**
     * A null argument keeps the previous value, which is the construction time unless set before.
     */
    fun setDate(date: GregorianCalendar?): DateTimeDialog {
        if (date != null) _initDate = date

        return this
    }

    fun setDateMode(dateMode: DateMode): DateTimeDialog {
        _initDateMode = dateMode

        return this
    }

    fun setUseTimeChecked(checked: Boolean): DateTimeDialog {
        _initIsUseTimeChecked = checked

        return this
    }

    fun setIsNeedFirstDisplayTime(isNeed: Boolean): DateTimeDialog {
        _initIsNeedFirstDisplayTime = isNeed

        return this
    }

    fun setResultListener(listener: IDateDialogListener?): DateTimeDialog {
        _initResultListener = listener

        return this
    }

    fun setIsDeletable(isDeletable: Boolean): DateTimeDialog {
        _initIsDeletable = isDeletable

        return this
    }

    /**
     * View lookups happen later in onStart, not here, so every restart re-reads the views and
     * re-seeds the pickers from _initDate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dlg_date_time, container, false)
    }


    override fun onStart() {
        super.onStart()

        _dateMode = _initDateMode
        _listener = _initResultListener

        onFindViews()

        onPostFindViews()

        onSetListeners()



        // Starting on the time picker is honored only when time is part of the mode; in DATE mode
        // the date picker always shows first.
        if (_initIsNeedFirstDisplayTime && _initDateMode != DateMode.DATE)
            showTimePickerMode()
        else
            showDatePickerMode()

        // In landscape the width is fixed at 500 dp converted to pixels, e.g. 1000 px at density
        // 2.0; in portrait the window wraps its content.
        val width =
            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                (500 * Resources.getSystem().displayMetrics.density).toInt()
            }else
                ViewGroup.LayoutParams.WRAP_CONTENT

        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        // Keep the current selection so the next onStart restores it.
        _initDate = getCurrentDate()
        // Remembers whether the time picker was on screen so onStart can open on the same page.
        _initIsNeedFirstDisplayTime = _layoutTime?.visibility == View.VISIBLE
        super.onStop()
    }


    private fun onFindViews() {

        this._datePicker = view?.findViewById(R.id.dlg_date_date_picker)
        this._timePicker = view?.findViewById(R.id.dlg_date_time_picker)
        this._layoutTime = view?.findViewById(R.id.dlg_date_time_picker_layout)
        this._btnShowDate = view?.findViewById(R.id.dlg_date_show_date_picker)
        _btnShowDate?.setImageDrawable(SimpleIconName.img_datetime_dlg_calendar.action())
        this._btnShowTime = view?.findViewById(R.id.dlg_date_show_time_picker)
        _btnShowTime?.setImageDrawable(SimpleIconName.img_datetime_dlg_clock.action())
        this._btnCancel = view?.findViewById(R.id.dlg_date_cancel)
        this._btnDelete = view?.findViewById(R.id.dlg_date_delete)
        this._btnOk = view?.findViewById(R.id.dlg_date_ok)
    }

    private fun onPostFindViews() {

        _timePicker?.setIs24HourView(true)

        _btnDelete?.visibility = if (_initIsDeletable) View.VISIBLE else View.GONE

        val init = _initDate


        // The month passes through unchanged because DatePicker and Calendar both count months
        // from 0; no change listener is attached.
        _datePicker?.init(init[Calendar.YEAR], init[Calendar.MONTH], init[Calendar.DAY_OF_MONTH], null)

        _timePicker?.hour = init[Calendar.HOUR_OF_DAY]
        _timePicker?.minute = init[Calendar.MINUTE]


    }

    private fun onSetListeners() {

        _btnShowTime?.setOnClickListener { showTimePickerMode() }
        _btnShowDate?.setOnClickListener { showDatePickerMode() }

        _btnCancel?.setOnClickListener {
            this.dismiss()
        }

        // The dialog is dismissed before the listener is called, and no result object is sent.
        _btnDelete?.setOnClickListener {
            this.dismiss()
            _listener?.onDeleted()
        }

        _btnOk?.setOnClickListener {
            this.dismiss()
            // The fragment's tag goes into the result so one listener can tell several dialogs
            // apart.
            _listener?.onResult(DateDialogResult(getCurrentDate(), false, tag))
        }


    }




    /**
     * In DATE mode the time toggle stays hidden, so the user can never reach the time picker.
     */
    private fun showDatePickerMode() {
        _datePicker?.visibility = View.VISIBLE
        _layoutTime?.visibility = View.GONE
        _btnShowDate?.visibility = View.GONE

        when (_dateMode) {
            DateMode.DATE -> {
                _btnShowTime?.visibility = View.GONE
            }
            else -> {
                _btnShowTime?.visibility = View.VISIBLE
            }
        }

    }

    private fun showTimePickerMode() {
        // INVISIBLE instead of GONE keeps the date picker's space in the layout
        _datePicker?.visibility = View.INVISIBLE
        _layoutTime?.visibility = View.VISIBLE
        _btnShowTime?.visibility = View.GONE
        _btnShowDate?.visibility = View.VISIBLE

    }

    /**
     * Falls back to midnight when there is no time picker.
     */
    private fun getTime(): Pair<Int, Int> {
        return if (_timePicker == null) Pair(0, 0)
        else {
            val hours: Int = _timePicker?.hour ?: 0
            val minutes: Int = _timePicker?.minute ?: 0

            Pair(hours, minutes)
        }
    }

    /**
     * Returns the current moment if the views were never found. Otherwise it combines the picked
     * day with the time picker's hour and minute, seconds zero, even in DATE mode, where that time
     * is the one seeded from _initDate.
     */
    private fun getCurrentDate(): GregorianCalendar {

        _datePicker ?: return GregorianCalendar()

        val time = getTime()

        return GregorianCalendar(_datePicker!!.year, _datePicker!!.month, _datePicker!!.dayOfMonth,
            time.first, time.second)
    }

    /**
     * When the flag is off, the current instance simply stays as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!_initIsNeedCheckConfigurationChanged) return

        // recreate the dialog with the current state
        dismiss()
        // The new instance carries the picked date, the mode, whether the time page was visible,
        // the listener, the delete option and the same tag.
        DateTimeDialog()
            .setIsNeedCheckConfigurationChanged(_initIsNeedCheckConfigurationChanged)
            .setDate(getCurrentDate())
            .setDateMode(_dateMode)
            .setIsNeedFirstDisplayTime(_layoutTime?.visibility == View.VISIBLE)
            .setResultListener(_listener)
            .setIsDeletable(_initIsDeletable)
            .show(fragmentManager ?: return, tag)
    }


    /**
     * Only DATE is checked in this class; the other two values behave alike here.
     */
    enum class DateMode {
        DATE, DATE_AND_TIME, DATE_AND_FORCED_TIME
    }



    data class DateDialogResult(val calendar: GregorianCalendar, val isTruncated: Boolean, val tag: Any?)

    interface IDateDialogListener{
        fun onResult(result: DateDialogResult)
        fun onDeleted()
    }

    companion object {

        /**
         * Day.month.year patterns with a 24-hour clock, shared across all instances.
         */
        val dateTimeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())


    }
}
