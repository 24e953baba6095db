/*
 * One-shot pre-draw hook that copies state from an earlier set of components onto the activity's
 * current components with the same name, just before the next frame is drawn. Each match is
 * restored by its type: inputs get their value, dropdowns get label, suggestions and value, images
 * get their bitmap, and lists take over the old pojoComponent and a value. The listener then
 * removes itself from the host group's observer and lets drawing go on.
 */
package app.paket.mile.activity

import android.view.ViewTreeObserver
import app.paket.mile.tools.ControllerDb
import app.sync.ImageHelper
import app.ui.component.BaseComponent
import app.ui.component.ImageComponent
import app.ui.component.InputComponent
import app.form.dropdown.DropdownComponent
import f.a.a.h.list.ListComponent

class RetainDataPreDrawListener(private val components: List<BaseComponent>, private val activity: MainActivity): ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        components.forEach { d ->
            activity.getComponentList().find {
                // Matching is by name only; the first current component with that name wins, and
                // old components with no match are skipped.
                it.name  == d.name
            }?.let { found ->
                when(found) {
                    is InputComponent -> {
                        found.onValueChange(d.getValue2()?.toString() ?: "", "handle retain data edittext")
                    }
                    is DropdownComponent -> {
                        val suggestions = d.pojoComponent.suggestions
                        val suggestionData = d.pojoComponent.suggestionData
                        // Inline suggestions take priority; suggestionData is consulted only when
                        // there are none.
                        if(suggestions != null && suggestions.isNotEmpty()) {
                            val value = d.getValue2()
                            found.setLabel2(d.getText2())
                            found.setSuggestions2(suggestions.toList())
                            value?.let {
                                found.onValueChange(it.toString(), "handleRetainData")
                            }
                        } else if(!suggestionData.isNullOrBlank()) {
                            // Drops the leading character of suggestionData; the rest names an
                            // activity variable whose entities are applied only if it is a
                            // MutableList.
                            val key = suggestionData.substring(1)
                            val entities = activity.getVariable(key)
                            val value = d.getValue2()
                            found.setLabel2(d.getText2())
                            if(entities != null && entities is MutableList<*>)
                                found.setSuggestionsFromRaw(entities)
                            value?.let {
                                found.onValueChange(it.toString(), "handleRetainData")
                            }
                        }

                    }
                    is ImageComponent -> {
                        // The old component must also be an ImageComponent, since only that type
                        // carries bitmap2.
                        if(d is ImageComponent) {
                            val key = ImageHelper.cameraDrawable
                            val keySign = ImageHelper.signatureDrawable
                            val name = d.initialValue
                            // Placeholder drawables are not restored as bitmaps
                            if (name != key && name != keySign) {
                                found.setBitmap(d.bitmap2)
                            }
                        }
                    }
                    is ListComponent -> {
                        // Assumes the old component with this name is also a ListComponent; any
                        // other type throws ClassCastException here.
                        found.pojoComponent = (d as ListComponent).pojoComponent
                        // Blank, the text "null" and "[]" all count as empty; then the value
                        // stored under the component name is used, and if that is null nothing is
                        // set.
                        val isRetainData = found.pojoComponent.value.isNullOrBlank() || found.pojoComponent.value == "null" || found.pojoComponent.value == "[]"
                        val finalValue = ControllerDb.readComponentValue(found.pojoComponent.name)

                        // Use the component's own value if present, otherwise the stored one
                        if(!isRetainData) {
                            found.onValueChange(found.pojoComponent.value, "handle retain data component list")
                        } else {
                            finalValue?.let {
                                found.onValueChange(finalValue, "handle retain data component list")
                            }
                        }
                        found.setupFabIfShown()
                    }
                }

            }

        }

        // Removal makes this run once; returning true lets the pending frame draw.
        activity.getHostGroup()?.viewTreeObserver?.removeOnPreDrawListener(this)

        return true
    }
}
