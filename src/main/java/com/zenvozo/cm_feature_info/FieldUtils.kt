/*
 * Exposes geodatabase field-item helpers, builds the label for a required field, and checks
 * numeric input while it is typed. Filter picks a parser from the field type: INTEGER and
 * BIG_INTEGER share one, SMALL_INTEGER adds a range check, and DOUBLE uses DoubleValidator.
 */
package com.zenvozo.cm_feature_info

import android.os.Build
import android.text.Html
import android.text.Spanned

import com.zenvozo.ade.core.validation.validator.Result
import com.zenvozo.ade.core.validation.validator.Validator
import com.zenvozo.carrymap.sdk.geodatabase.Field
import com.zenvozo.cm_basic.DEInputFilter
import com.zenvozo.cm_geodatabase.FieldItemModel
import com.zenvozo.cm_geodatabase.getAssociatedValues
import com.zenvozo.cm_geodatabase.getCodedViewValue
import com.zenvozo.cm_geodatabase.getViewField

class FieldUtils {

    companion object {

        fun getViewField(item: FieldItemModel): String = item.getViewField()

        fun getCodedViewValue(item: FieldItemModel): String {
            return item.getCodedViewValue()
        }

        fun getAssociatedValues(item: FieldItemModel): List<String> = item.getAssociatedValues()

        /**
         * Colors the text with colorCode and appends a red asterisk, so "Name" with "#333333"
         * shows as "Name *" with the star in red. API 24 (N) and later use the legacy HTML mode,
         * and older versions use the deprecated one-argument parse.
         */
        fun getRequiredText(text: String, colorCode: String): Spanned {
            val colored = "<font color='$colorCode'>$text</font>"
            val required = " <font color='#EE0000'>*</font>"

            @Suppress("DEPRECATION")
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(colored + required, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(colored + required)
        }

    }

    class Filter(val type: Field.Type) : DEInputFilter() {

        override fun check(text: String): CheckResult {
            // Integer.parseInt("-") fails, so a lone minus is accepted here to let a negative
            // number be typed one character at a time.
            if (text == "-") {
                return CheckResult(true, null)
            }
            // Types other than the three numeric branches are accepted without any check.
            return when (type) {
                // BIG_INTEGER uses the same 32-bit parse as INTEGER, so "3000000000" is rejected
                // for both.
                Field.Type.INTEGER, Field.Type.BIG_INTEGER -> CheckResult(integerValidator.validate(text).isValid, null)
                Field.Type.DOUBLE -> {
                    // A lone "." is accepted as well as anything DoubleValidator accepts, so a
                    // value can start with the decimal point.
                    val isValid = DoubleValidator().validate(text).isValid || text == "."
                    CheckResult(isValid, null)
                }
                Field.Type.SMALL_INTEGER -> CheckResult(smallIntegerValidator.validate(text).isValid, null)
                else -> CheckResult(true, null)
            }
        }

        /**
         * A new Validator is built on each access. It is valid exactly when Integer.parseInt
         * succeeds.
         */
        private val integerValidator: Validator<String>
            get() = Validator { s ->
                try {
                    Integer.parseInt(s!!)
                    Result.valid()
                } catch (ex: NumberFormatException) {
                    Result.invalid()
                }
            }

        private val smallIntegerValidator: Validator<String>
            get() = Validator { s ->
                try {
                    val result = Integer.parseInt(s!!)
                    // Only -32768..32767 passes. For example, "40000" parses as an Int but is
                    // rejected here.
                    return@Validator if (result > Short.MAX_VALUE || result < Short.MIN_VALUE) {
                        Result.invalid()
                    } else Result.valid()
                } catch (ex: NumberFormatException) {
                    return@Validator Result.invalid()
                }
            }

    }

}
