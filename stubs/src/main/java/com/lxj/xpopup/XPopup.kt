// Stand-in for the XPopup dialog library (not served anywhere reachable). The builder keeps the
// chained calls the app makes; asConfirm and asInputConfirm show a real android.app.AlertDialog whose
// confirm button calls the listener.
package com.lxj.xpopup

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

fun interface OnConfirmListener {
    fun onConfirm()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnInputConfirmListener {
    fun onConfirm(text: String)
}

class BasePopupView(private val dialog: AlertDialog, private val width: Int) {
    fun show(): BasePopupView {
        dialog.show()
        if (width > 0) dialog.window?.setLayout(width, dialog.window!!.attributes.height)
        return this
    }
}

class XPopup {
    class Builder(private val context: Context) {
        private var width = 0
        private var dark = false

        /**
         * These flags are ignored in this stub, unlike XPopup, whose popup applies them.
         */
        fun hasStatusBarShadow(has: Boolean) = this
        fun hasStatusBar(has: Boolean) = this
        fun hasNavigationBar(has: Boolean) = this
        fun isDestroyOnDismiss(destroy: Boolean) = this
        fun autoOpenSoftInput(open: Boolean) = this
        fun autoFocusEditText(focus: Boolean) = this
        fun isViewMode(viewMode: Boolean) = this
        fun popupWidth(width: Int) = apply { this.width = width }
        fun isDarkTheme(dark: Boolean) = apply { this.dark = dark }

        private fun dialog() = AlertDialog.Builder(
            context,
            if (dark) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        )

        fun asConfirm(
            title: CharSequence?, content: CharSequence?, cancelBtnText: CharSequence?, confirmBtnText: CharSequence?,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean
        ): BasePopupView {
            val builder = dialog().setTitle(title).setMessage(content)
                .setPositiveButton(confirmBtnText) { _, _ -> confirmListener?.onConfirm() }
            if (!isHideCancel) builder.setNegativeButton(cancelBtnText) { _, _ -> cancelListener?.onCancel() }
            return BasePopupView(builder.create(), width)
        }

        fun asInputConfirm(
            title: CharSequence?, content: CharSequence?, inputContent: CharSequence?, hint: CharSequence?,
            confirmListener: OnInputConfirmListener?
        ): BasePopupView {
            val input = EditText(context).apply {
                setText(inputContent)
                this.hint = hint
            }
            val builder = dialog().setTitle(title).setMessage(content).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> confirmListener?.onConfirm(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null)
            return BasePopupView(builder.create(), width)
        }
    }
}
