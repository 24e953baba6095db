/*
 * When onFinish runs, it resets the view to the default text size, adds an empty line, and then
 * passes the layout's body rows to printBodyItems. After those rows report a result, it appends
 * the footer title and the footer text. Either one is first expanded through the action handler if
 * it contains "$". If the footer text is null or empty, the footer preview is printed at title
 * size instead. The closing single-space line's callback sets listComplete and calls
 * finishIfReady, so the flag is set only after every footer line has been queued.
 */
package app.paket.mile.activity

import app.action.ResultListener
import app.paket.mile.pojo.PojoPrintLayout

/** Prints a blank line, then the body rows of the layout followed by its footer */
class BodyPrintCallback(
    private val view: PrintPreviewView,
    private val layout: PojoPrintLayout
) : PrintPreviewView.FinishCallback {
    override fun onFinish() {
        view.currentTextSize = view.defaultTextSize
        view.addTextView("", 0, false, false, object : PrintPreviewView.FinishCallback {
            override fun onFinish() {}
        })
        // A null body is passed through as null, and printBodyItems decides how to handle it.
        view.printBodyItems(layout.body?.toMutableList(), object : ResultListener {
            override fun onResult() {
                // Footer texts containing "$" are evaluated by the action handler
                val footerText: String? =
                    if (layout.footer.contains("$")) {
                        view.actionHandler.evaluateExpression(layout.footer).toString()
                    } else layout.footer

                val footerTitle =
                    if (layout.titleFooter.contains("$")) {
                        view.actionHandler.evaluateExpression(layout.titleFooter).toString()
                    } else layout.titleFooter

                view.addTextView(footerTitle, 0, true, true, object : PrintPreviewView.FinishCallback {
                    override fun onFinish() {}
                })
                if (!footerText.isNullOrEmpty()) {
                    view.addTextView(footerText, 0, false, false, object : PrintPreviewView.FinishCallback {
                        override fun onFinish() {}
                    })
                } else {
                    // The title size set here is not reset before the closing blank line, so that
                    // line also uses it.
                    view.currentTextSize = view.titleTextSize
                    view.addTextView(layout.footerPreview, 1, true, false, object : PrintPreviewView.FinishCallback {
                        override fun onFinish() {}
                    })
                }
                view.addTextView(
                    " ",
                    0,
                    false,
                    false,
                    object : PrintPreviewView.FinishCallback {
                        override fun onFinish() {
                            view.listComplete = true
                            view.finishIfReady()
                        }
                    }
                )
            }
        })
    }
}
