/*
 * Builds a photo widget from a JSON template stored as a raw resource. The template's "$"
 * placeholders are first filled from this component's own fields or from bridge variables. The
 * result is turned into an inner GroupComponent through AppTools.createComponent. The image and
 * its parent layout are then looked up through the bridge by names derived from this component's
 * name. Value changes, value reads, enabling and visibility are all passed on to those two inner
 * components.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.tools.ControllerDb
import app.sync.AppTools
import app.sync.DebugLog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Scanner

class PhotoComponent2(context: Context, parentBridge: ComponentBridge, pojoComponent: PojoComponent) :
    GroupComponent(context, parentBridge, pojoComponent) {
    private val gson = Gson()
    /**
     * Built from the resolved template; its view, not this group's, is the one returned by
     * createView.
     */
    private lateinit var innerComponent: GroupComponent
    lateinit var image: ImageComponent
    private lateinit var parentLayout: ScrollableLayoutComponent

    init {
        val stream = context.resources.openRawResource(R.raw.component_photo_v2)
        // The "\\A" delimiter makes Scanner return the whole resource as one token, and use closes
        // the stream afterwards; an empty resource makes next() throw.
        val json = stream.use { Scanner(it).useDelimiter("\\A").next() }
        val jo = gson.fromJson(json, JsonObject::class.java)
        // Placeholders must be resolved before deserialising, so the created components get
        // concrete names such as "frontImage" for a component named "front".
        resolveReferences(jo)
        val componentPojo = gson.fromJson(jo, PojoComponent::class.java)
        val imageComponentName = pojoComponent.name + "Image"
        innerComponent = AppTools.createComponent(context, componentPojo, null, parentBridge) as GroupComponent
        // Both lookups depend on createComponent having registered the template's components under
        // "<name>Image" and "<name>ParentLayout"; if either is missing, the cast of null throws.
        image = parentBridge.findComponent(imageComponentName) as ImageComponent
        parentLayout = parentBridge.findComponent(pojoComponent.name + "ParentLayout") as ScrollableLayoutComponent
        if (pojoComponent.conditions != null) {
            // Conditions are copied onto the inner image so they act on the widget that actually
            // shows the photo.
            image.pojoComponent.conditions = pojoComponent.conditions
        }
        if (pojoComponent.visibility != "visible") {
            parentLayout.setVisibility2(pojoComponent.visibility)
        }
        val value = pojoComponent.value
        var pathToImageFile: Any? = value
        if (value.isNotEmpty()) {
            // A "$" value is used as a variable key, "$" included; if the variable is a map, its
            // "pathOnDb" entry is the path. A null variable or a missing entry becomes the string
            // "null".
            if (value.startsWith("$")) {
                pathToImageFile = parentBridge.getVariable(value)
                if (pathToImageFile != null && pathToImageFile is MutableMap<*, *>) {
                    pathToImageFile = pathToImageFile["pathOnDb"].toString()
                }
            }
            image.onValueChange(pathToImageFile.toString(), "component take picture v2")
        }

        // This read runs after the initial value, so a stored value for the image name replaces
        // the one taken from the pojo.
        val imageFileName = ControllerDb.readComponentValue(imageComponentName)
        if (imageFileName != null) {
            image.onValueChange(imageFileName, "componentImagePersistent")
        }
        // This must run last, because the overridden setEnabled uses image and parentLayout, which
        // are assigned above.
        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }


    override fun onValueChange(newValue: String, caller: String) {
        image.onValueChange(newValue, caller)
    }


    /**
     * super.createView() still runs, but its result is discarded; the template's view is shown
     * instead.
     */
    override fun createView(): View {
        super.createView()
        return innerComponent.createView()
    }

    override fun getValue2(): Any? {
        return image.getValue2()
    }

    override fun setEnabled(truth: Boolean) {
        image.setEnabled(truth)
        // Disabling also stops the parent layout's container from taking clicks, not only the
        // image.
        parentLayout.container.isClickable = truth
    }


    override fun setVisibility2(visibility: String) {
        parentLayout.setVisibility2(visibility)
    }


    // Replaces "$"-prefixed placeholders in the template with values of this component or of the bridge.
    fun resolveReferences(jo: JsonObject) {
        for (key in jo.keySet()) {
            if (jo.get(key) is JsonArray) {
                val arr = jo.get(key).asJsonArray
                for (ja in arr) {
                    resolveReferences(ja.asJsonObject)
                }
            } else {
                // asString throws for nested objects and JSON null, so such values are only logged
                // and are never walked into.
                try {
                    val value = jo.get(key).asString
                    if (value.startsWith("$")) {
                        val str = value.substring(1)
                        // The placeholder must contain "component", not start with it, so
                        // "$$componentValue" also qualifies here.
                        if (str.contains("component")) {
                            // The pojo is serialised to a JsonObject so that its fields can be
                            // read by name.
                            val componetArr = gson.toJson(pojoComponent)
                            val component = gson.fromJson(componetArr, JsonObject::class.java)

                            // Keys containing "Target" keep a leading "$", so the result is still
                            // read as a variable reference.
                            val symbol = if (key.contains("Target")) {
                                "$"
                            } else {
                                ""
                            }

                            // Strips "component" and lowercases the next letter, keeping a leading
                            // "$": "$componentName" gives "name", and "$$componentValue" gives
                            // "$value".
                            val keyComponent = str.replace("component", "").let {
                                if (str.startsWith("$")) "$" + it[1].lowercaseChar() + it.substring(2)
                                else it[0].lowercaseChar() + it.substring(1)
                            }

                            // Example: "nameParentLayout" with name "front" gives
                            // "frontParentLayout".
                            if (keyComponent.contains("ParentLayout")) {
                                jo.addProperty(
                                    key,
                                    symbol + component.get(keyComponent.replace("ParentLayout", "")).asString + "ParentLayout"
                                )
                            } else if (keyComponent.contains("MinThreshold")) {
                                // With a "$" prefix the result ends in "MinThreshold"; without
                                // one, the suffix written is "Image".
                                val light = keyComponent.replace("MinThreshold", "")
                                if (light.startsWith("$")) {
                                    val lightSymbol = light.substring(1)
                                    jo.addProperty(
                                        key,
                                        symbol + "$" + component.get(lightSymbol).asString + "MinThreshold"
                                    )
                                } else {
                                    jo.addProperty(key, symbol + component.get(light).asString + "Image")
                                }
                            } else if (keyComponent.contains("Image") && !keyComponent.contains("isImageLabeling")) {
                                val image = keyComponent.replace("Image", "")
                                if (image.startsWith("$")) {
                                    val imageSymbol = image.substring(1)
                                    jo.addProperty(
                                        key,
                                        symbol + "$" + component.get(imageSymbol).asString + "Image"
                                    )
                                } else {
                                    jo.addProperty(key, symbol + component.get(image).asString + "Image")
                                }
                            } else if (keyComponent.startsWith("$")) {
                                val lightSymbol = keyComponent.substring(1)
                                jo.addProperty(key, symbol + "$" + component.get(lightSymbol).asString)
                            } else {
                                // A field the pojo lacks makes get return null; the exception is
                                // caught below and the property keeps its placeholder.
                                jo.addProperty(key, symbol + component.get(keyComponent).asString)
                            }
                        } else {
                            // A null result is stored as the string "null".
                            jo.addProperty(key, bridge?.getVariable(value).toString())
                        }
                    }
                } catch (e: Exception) {
                    DebugLog.logDebug("Component Take Picture Exception "+e.message)
                }
            }
        }
    }
}
