package app.ui.component

import android.annotation.SuppressLint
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

/**
 * Photo field built from the raw JSON template component_photo. The "$component..." placeholders
 * in the template are replaced with this component's own properties, so child names derive from
 * pojoComponent.name.
 */
class PhotoComponent(context: Context, parentBridge: ComponentBridge, pojoComponent: PojoComponent) : GroupComponent(context, parentBridge, pojoComponent) {
    private val component: GroupComponent
    private val gson = Gson()
    val imageComponent: ImageComponent
    private val textComponent: TextComponent2
    private val parentLayout: ScrollableLayoutComponent
    private val labelLayout: ScrollableLayoutComponent
    private val imageLayout: ScrollableLayoutComponent

    init {
        val inputStream = context.resources.openRawResource(R.raw.component_photo)
        // The "\\A" delimiter makes next() return the whole resource as one string. An empty
        // resource throws NoSuchElementException.
        val jsonObject = gson.fromJson(Scanner(inputStream).use { it.useDelimiter("\\A").next() }, JsonObject::class.java)
        // References are resolved before the JSON is converted, so the created children carry the
        // resolved names.
        resolveJsonReferences(jsonObject)
        val componentSpec = gson.fromJson(jsonObject, PojoComponent::class.java)
        
        val imageComponentName = "${pojoComponent.name}Image"
        val previewComponentName = "${pojoComponent.name}Preview"
        
        this.component = AppTools.createComponent(context, componentSpec, parentBridge = parentBridge) as GroupComponent
        // These lookups require the template to name its children "<name>Image", "<name>Preview",
        // "<name>ParentLayout" and so on. A missing child or a child of another type fails the
        // cast during construction.
        this.imageComponent = parentBridge.findComponent(imageComponentName) as ImageComponent
        this.textComponent = parentBridge.findComponent(previewComponentName) as TextComponent2
        this.parentLayout = parentBridge.findComponent("${pojoComponent.name}ParentLayout") as ScrollableLayoutComponent
        this.labelLayout = parentBridge.findComponent("${pojoComponent.name}LabelLayout") as ScrollableLayoutComponent
        this.imageLayout = parentBridge.findComponent("${pojoComponent.name}ImageLayout") as ScrollableLayoutComponent
        
        if (pojoComponent.conditions != null) {
            imageComponent.pojoComponent.conditions = pojoComponent.conditions
        }
        if (pojoComponent.visibility != "visible") {
            parentLayout.setVisibility2(pojoComponent.visibility)
        }
        val value = pojoComponent.value
        var currentValue: Any? = value
        if (value.length > 0) {
            // A "$" value is a variable reference; when the variable is a map, its "pathOnDb"
            // entry is used. A null result is passed on as the string "null".
            if (value.startsWith("$")) {
                currentValue = parentBridge.getVariable(value)
                if (currentValue is MutableMap<*, *>) {
                    currentValue = currentValue["pathOnDb"].toString()
                }
            }
            imageComponent.onValueChange(currentValue.toString(), "component take picture")
        }
        // A value saved under the image child's name is applied after the template value, so the
        // saved value wins, and the preview label is shown.
        val savedValue = ControllerDb.readComponentValue(imageComponentName)
        if (savedValue != null) {
            imageComponent.onValueChange(savedValue, "componentImagePersistent")
            textComponent.setVisibility2("visible")
        }
        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }

    override fun createView(): View = component.createView()

    override fun getValue2(): Any? = imageComponent.getValue2()

    override fun onValueChange(value: String, oldValue: String) {
        // The literal "null" is ignored, which is what toString gives for a null value.
        if (value != "null") {
            imageComponent.onValueChange(value, oldValue)
            textComponent.setVisibility2("visible")
        }
    }

    override fun setEnabled(isEnabled: Boolean) {
        imageComponent.setEnabled(isEnabled)
        labelLayout.setEnabled(isEnabled)
        imageLayout.setEnabled(isEnabled)
    }

    override fun setVisibility2(visibility: String) = parentLayout.setVisibility2(visibility)

    // Replaces "$..." references in the template JSON with names and values of this component
    @SuppressLint("DefaultLocale")
    fun resolveJsonReferences(jsonObject: JsonObject) {
        for (key in jsonObject.keySet()) {
            // Arrays are walked recursively, and each element is resolved as an object.
            if (jsonObject.get(key) is JsonArray) {
                for (element in jsonObject.get(key).asJsonArray) {
                    resolveJsonReferences(element.asJsonObject)
                }
            } else {
                try {
                    val value = jsonObject.get(key).asString
                    if (value.startsWith("$")) {
                        val trimmedValue = value.substring(1)
                        if (trimmedValue.contains("component")) {
                            val pojoMap = gson.fromJson(gson.toJson(pojoComponent), JsonObject::class.java)
                            val prefix = if (key.contains("Target")) "$" else ""
                            val stripped = trimmedValue.replace("component", "")
                            // Example: "$componentName" becomes "componentName", then "Name", then
                            // "name", and is replaced by pojoComponent's name property.
                            // "$$componentNameImage" becomes "$nameImage", which takes the Image
                            // branch and yields "$<name>Image". Keys containing "Target" get an
                            // extra "$" prefix.
                            val formatted = if (trimmedValue.startsWith("$")) {
                                "$" + Character.toLowerCase(stripped[1]) + stripped.substring(2)
                            } else {
                                Character.toLowerCase(stripped[0]).toString() + stripped.substring(1)
                            }
                            
                            when {
                                formatted.contains("Preview") -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted.replace("Preview", "")).asString + "Preview")
                                }
                                formatted.contains("ParentLayout") -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted.replace("ParentLayout", "")).asString + "ParentLayout")
                                }
                                formatted.contains("LabelLayout") -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted.replace("LabelLayout", "")).asString + "LabelLayout")
                                }
                                formatted.contains("ImageLayout") -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted.replace("ImageLayout", "")).asString + "ImageLayout")
                                }
                                formatted.contains("Label") && jsonObject.get("type").asString == "TEXT" -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted.replace("Label", "")).asString + "Label")
                                }
                                formatted.contains("MinThreshold") -> {
                                    val label = formatted.replace("MinThreshold", "")
                                    if (label.startsWith("$")) {
                                        jsonObject.addProperty(key, prefix + "$" + pojoMap.get(label.substring(1)).asString + "MinThreshold")
                                    } else {
                                        // Without a leading "$", a MinThreshold reference is
                                        // written with an "Image" suffix.
                                        jsonObject.addProperty(key, prefix + pojoMap.get(label).asString + "Image")
                                    }
                                }
                                formatted.contains("Image") && !formatted.contains("isImageLabeling") -> {
                                    val label = formatted.replace("Image", "")
                                    val mapped = pojoMap.get(label.substring(1))
                                    if (label.startsWith("$")) {
                                        jsonObject.addProperty(key, prefix + "$" + mapped.asString + "Image")
                                    } else {
                                        jsonObject.addProperty(key, prefix + pojoMap.get(label).asString + "Image")
                                    }
                                }
                                formatted.startsWith("$") -> {
                                    jsonObject.addProperty(key, prefix + "$" + pojoMap.get(formatted.substring(1)).asString)
                                }
                                else -> {
                                    jsonObject.addProperty(key, prefix + pojoMap.get(formatted).asString)
                                }
                            }
                        } else if (!value.startsWith("\$drawable/")) {
                            jsonObject.addProperty(key, bridge?.getVariable(value).toString())
                        }
                    }
                } catch (e: Exception) {
                    DebugLog.logMessage("Component Take Picture Exception " + e.message)
                }
            }
        }
    }
}
