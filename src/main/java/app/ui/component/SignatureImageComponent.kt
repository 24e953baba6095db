/*
 * Builds a signature widget from a JSON template kept as a raw resource. Placeholders in the
 * template are resolved against this component's own properties, so the children it defines are
 * named after this component. The resolved template becomes an inner group, and the image, preview
 * text and two layouts are then found through parentBridge by name plus a fixed suffix. Values go
 * to the image component, and the preview text becomes visible once a value arrives, either from
 * the initial value, from storage or from onValueChange.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import app.sync.DebugLog
import app.paket.mile.tools.ControllerDb
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Scanner

class SignatureImageComponent(
    context: Context,
    parentBridge: ComponentBridge,
    pPojoComponent: PojoComponent
) : GroupComponent(context, parentBridge, pPojoComponent) {

    private val gson = Gson()

    /**
     * Group created from the resolved template; createView shows its view.
     */
    private var innerComponent : GroupComponent
    private var imageComponent : ImageComponent
    private var previewText : TextComponent2
    private var labelLayout : ScrollableLayoutComponent
    private var imageLayout : ScrollableLayoutComponent

    init {
        val json = context.resources.openRawResource(R.raw.component_signature)
        // The "\\A" delimiter makes next() return the whole template in one call.
        val scanner = Scanner(json).useDelimiter("\\A")
        val jsonInString = scanner.use { it.next() }
        val jsonObject = gson.fromJson(jsonInString, JsonObject::class.java)
        // Must run before the template is mapped to PojoComponent, so the names it creates already
        // carry this component's name.
        resolveReferences(jsonObject)
        val pojoComponent = gson.fromJson(jsonObject,PojoComponent::class.java)

        // With name "sig1" these are "sig1Image" and "sig1Preview". Each lookup below needs a
        // component with exactly that name and type, or its cast throws.
        val imageCompName = "${pPojoComponent.name}Image"
        val  previewName = "${pPojoComponent.name}Preview"

        // Must run before the lookups, because they expect the children this group defines.
        innerComponent = AppTools.createComponent(context, pojoComponent, parentBridge = parentBridge) as GroupComponent
        imageComponent = parentBridge.findComponent(imageCompName) as ImageComponent
        previewText = parentBridge.findComponent(previewName) as TextComponent2
        labelLayout = parentBridge.findComponent("${pPojoComponent.name}LabelLayout") as ScrollableLayoutComponent
        imageLayout = parentBridge.findComponent("${pPojoComponent.name}ImageLayout") as ScrollableLayoutComponent
        AppTools.setComponentEnabled(this, pPojoComponent.isEnable)

        // The image keeps the template's conditions unless this component sets its own.
        if (pPojoComponent.conditions != null) imageComponent.pojoComponent.conditions = pPojoComponent.conditions

        // A "$" value is looked up with its "$" kept. A map result is reduced to its "pathOnDb"
        // entry, and a null lookup or missing key becomes the string "null", which is still passed
        // to the image.
        var value: Any? = pPojoComponent.value
        if (value is String && value.isNotEmpty()) {
            if (value.startsWith("$")){
               value = parentBridge.getVariable(value)
                if (value is MutableMap<*, *>){
                    value = (value as Map<*, *>)["pathOnDb"].toString()
                }
            }
            imageComponent.onValueChange(value.toString() ,"component signature")
        }
        // Applied after the initial value, so a stored value wins. "pS.imagex" splits into
        // "pS.image" for the image and "x" as signatureName. Without the marker, the image gets
        // the whole text plus "S.image" and signatureName gets the whole text.
        val persistedValue = ControllerDb.readComponentValue(imageCompName)
        persistedValue?.let {
            imageComponent.onValueChange(it.substringBeforeLast("S.image")+"S.image" ,"componentImagePersistent")
            imageComponent.imageData.signatureName = it.substringAfterLast("S.image")
            previewText.setVisibility2(visibility = "visible")
        }
    }

    /**
     * "null" is ignored, so it never clears the image.
     */
    override fun onValueChange(newValue: String, caller: String) {
        if (newValue != "null"){
            imageComponent.onValueChange(newValue, caller)
            previewText.setVisibility2(visibility = "visible")
        }
    }


    override fun createView(): View {
        // The result of super.createView is discarded in favour of the inner group's view.
        super.createView()
        return innerComponent.createView()
    }

    override fun getValue2(): Any? {
        return imageComponent.getValue2()

    }

    override fun setEnabled(enabled: Boolean) {
              imageComponent.setEnabled(enabled)
              labelLayout.setEnabled(enabled)
              imageLayout.setEnabled(enabled)
    }

    fun getImageComponent(): ImageComponent {
        return imageComponent
    }

    private fun resolveReferences(jsonObject: JsonObject) {
        // Rewrites "$" string values in place and recurses into arrays of objects. Any value that
        // throws is logged and keeps its original text.
        for (key: String in jsonObject.keySet()) {
            if (jsonObject.get(key) is JsonArray) {
                val array = jsonObject.get(key).asJsonArray
                for (obj in array) {
                    val newObject = obj.asJsonObject
                    resolveReferences(newObject)
                }
            } else {
                try {
                    val value = jsonObject.get(key).asString
                    if (value.startsWith("$")) {
                        var resolvedValue: Any? = null
                        val componentReference = value.substring(1)
                        // A trace of "$componentNameImage": dropping "component" gives
                        // "NameImage", lowering the first letter gives "nameImage", and the Image
                        // branch looks up this component's "name", e.g. "sig1", giving
                        // "sig1Image".
                        if (componentReference.contains("component")) {
                            val componentJSONString = gson.toJson(pojoComponent)
                            val componentJSONObject = gson.fromJson(componentJSONString, JsonObject::class.java)
                            var referenceName = componentReference.replace("component","")
                            // A reference that still starts with "$" keeps it and lowercases the
                            // next letter, so "$$componentName" resolves to "$" plus the name.
                            referenceName =if(componentReference.startsWith("$")){
                                val firstLetter = referenceName[1].lowercaseChar()
                                val rest = referenceName.substring(2)
                                val resultString = "\$${firstLetter}${rest}"
                                resultString
                            } else{
                                val firstLetter = referenceName[0].lowercaseChar()
                                val rest = referenceName.substring(1)
                                "${firstLetter}${rest}"
                            }
                            // Keys containing "Target" get a leading "$" on the result.
                            val prefix = if (key.contains("Target")) "$" else ""
                            // LabelLayout and ImageLayout are tested before Label and Image
                            // because they contain those words and would otherwise take the wrong
                            // branch.
                            if (referenceName.contains("Preview")){

                                resolvedValue = "$prefix${componentJSONObject.get(referenceName.replace("Preview", "")).asString}Preview"
                                jsonObject.addProperty(key, resolvedValue)

                            }else if (referenceName.contains("LabelLayout")){
                                resolvedValue = "$prefix${componentJSONObject.get(referenceName.replace("LabelLayout", "")).asString}LabelLayout"
                                jsonObject.addProperty(key, resolvedValue)

                            }else if (referenceName.contains("ImageLayout")){
                                resolvedValue = "$prefix${componentJSONObject.get(referenceName.replace("ImageLayout", "")).asString}ImageLayout"
                                jsonObject.addProperty(key, resolvedValue)
                            }else if (referenceName.contains("Label")){
                                resolvedValue = "$prefix${componentJSONObject.get(referenceName.replace("Label", "")).asString}Label"
                                jsonObject.addProperty(key, resolvedValue)

                            }else if (referenceName.contains("Image")){
                                 val imagePr=referenceName.replace("Image", "")

                                // A leading "$" in the property part is kept in the output but
                                // dropped for the property lookup.
                                if (imagePr.startsWith("$")){
                                    resolvedValue = "$prefix\$${componentJSONObject.get(imagePr.substring(1)).asString}Image"
                                }else{
                                    resolvedValue = "$prefix${componentJSONObject.get(imagePr).asString}Image"
                                }
                                jsonObject.addProperty(key, resolvedValue)

                            }else if (referenceName.startsWith("$")){
                                resolvedValue = "$prefix\$${componentJSONObject.get(referenceName.substring(1)).asString}"
                                jsonObject.addProperty(key, resolvedValue.toString())

                            }else{
                                resolvedValue = "$prefix${componentJSONObject.get(referenceName).asString}"
                                jsonObject.addProperty(key, resolvedValue.toString())

                            }

                        } else if (value.startsWith("\$drawable/")){
                            // drawable references are left unchanged
                    }else {
                            // Any other "$" value is replaced by the bridge variable of that full
                            // name; a null bridge or a missing variable stores "null".
                            resolvedValue = bridge?.getVariable(value)
                            jsonObject.addProperty(key, resolvedValue.toString())

                        }
                    }
                } catch (e: Exception) {
                    // A property this component lacks makes get return null, and the exception
                    // from asString lands here, leaving the key unchanged.
                    DebugLog.logDebug("Component Take Picture Exception " + e.message)
                }
            }
        }
    }

}
