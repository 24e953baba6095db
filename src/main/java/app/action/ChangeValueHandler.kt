/*
 * Pushes a converted value into a target UI component, choosing how by the component's runtime
 * type. List components get the value as plain text. Image, signature and photo components get the
 * map's "pathOnDb" entry when the value is a HashMap. Dropdowns and all other components get the
 * text after TextFormatter resolves it against the action handler's data store. The target's
 * action decides whether a dropdown update goes through onValueChange or is set silently.
 */
package app.action

import app.form.dropdown.DropdownComponent
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.sync.DebugLog
import app.sync.TextFormatter
import app.ui.component.BaseComponent
import app.ui.component.ImageComponent
import app.ui.component.PhotoComponent
import app.ui.component.PhotoComponent2
import app.ui.component.SignatureImageComponent
import f.a.a.h.list.ListComponent

class ChangeValueHandler(
    val target: PojoAction,
    val actionHandler: ActionHandler,
) {
    /**
     * The cast requires a BaseComponent, so a null or other argument throws here. Branches are
     * tested top to bottom, so a component matching several types takes the first. Because values
     * are turned into text with string templates, a null value arrives as the string "null".
     */
    fun changeValue(convertedValue: Any?, componentTo: Any?) {
        (componentTo as BaseComponent).let {
            when (it) {
                is ListComponent -> {
                    it.onValueChange("$convertedValue", "change value component list")
                }

                is ImageComponent -> {
                    DebugLog.logDebug(
                        ChangeValueHandler::class.java.simpleName,
                        "changeValue",
                        "component To is image $convertedValue"
                    )
                    // A HashMap without a "pathOnDb" entry sends the text "null".
                    if (convertedValue is kotlin.collections.HashMap<*, *>) {
                        val value = convertedValue["pathOnDb"]
                        it.onValueChange("$value", "change vlaue component handler image")
                    } else {
                        it.onValueChange(
                            "$convertedValue",
                            "change value component handler image not hashmap"
                        )
                    }
                }

                is SignatureImageComponent, is PhotoComponent, is PhotoComponent2 -> {
                    DebugLog.logDebug(
                        ChangeValueHandler::class.java.simpleName,
                        "changeValue",
                        "component To is image $convertedValue"
                    )
                    // Signature and photo components follow the same path as ImageComponent: the
                    // "pathOnDb" entry for a HashMap, otherwise the value as text.
                    if (convertedValue is kotlin.collections.HashMap<*, *>) {
                        val value = convertedValue["pathOnDb"]
                        it.onValueChange("$value", "change value component handler image")
                    } else {
                        it.onValueChange(
                            "$convertedValue",
                            "change value component handler image not hashmap"
                        )
                    }
                }

                is DropdownComponent -> {
                    // Only the exact action "CHANGE_VALUE_NO_CALLBACK" selects setValueSilently,
                    // with false as its second argument. Any other action goes through
                    // onValueChange.
                    if (target.action == "CHANGE_VALUE_NO_CALLBACK") {
                        it.setValueSilently(
                            TextFormatter.processStringWithBridge(
                                "$convertedValue",
                                actionHandler.getDataStore(),
                                "from change value handler new"
                            ), false
                        )
                    } else {
                        it.onValueChange(
                            TextFormatter.processStringWithBridge(
                                "$convertedValue",
                                actionHandler.getDataStore(),
                                "from change value handler new"
                            ), "from change value handler new"
                        )
                    }
                }

                else -> {
                    // Empty text skips TextFormatter entirely. A null value is not empty here,
                    // since it becomes "null", so it is still formatted.
                    if ("$convertedValue".isEmpty()) {
                        it.onValueChange("", "from change value handler new")
                    } else {
                        it.onValueChange(
                            TextFormatter.processStringWithBridge(
                                "$convertedValue",
                                actionHandler.getDataStore(),
                                "from change value handler new"
                            ), "from change value handler new"
                        )
                    }
                }
            }
        }
    }
}
