/*
 * Once onFinish fires, the view returns to its default text size and gets a blank line. The
 * layout's body rows then go to printBodyItems. When printBodyItems reports back, the footer title
 * and footer text are resolved, and any value containing "$" is evaluated by the action handler.
 * The title is printed bold, followed by the footer text if it is non-empty, or the footer preview
 * at title size if it is not. A final single-space line's callback marks the list complete and
 * calls finishIfReady, which keeps completion behind all footer output.
 */
package app.paket.mile.activity

import app.action.ResultListener
import app.paket.mile.pojo.PojoPrintLayout

/** Prints a blank line, then the body rows of the layout followed by its footer */
class LayoutPrintCallback(
    private val view: PrintPreviewView,
    private val layout: PojoPrintLayout
) : PrintPreviewView.FinishCallback {
    override fun onFinish() {
        view.currentTextSize = view.defaultTextSize
        view.addTextView("", 0, false, false, object : PrintPreviewView.FinishCallback {
            override fun onFinish() {}
        })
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
                // An empty string counts the same as null here and switches to the footer preview.
                if (!footerText.isNullOrEmpty()) {
                    view.addTextView(footerText, 0, false, false, object : PrintPreviewView.FinishCallback {
                        override fun onFinish() {}
                    })
                } else {
                    // This size stays in effect for the single-space line added after the branch.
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
