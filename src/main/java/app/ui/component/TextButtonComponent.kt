/*
 * Builds a text button from a JSON template stored as a raw resource. Placeholders that start with
 * "$component" are filled from this component's own fields, and other "$" values are filled from
 * bridge variables. The resolved template becomes an inner GroupComponent through
 * AppTools.createComponent. An ImageComponent registered under this component's own name is then
 * fetched through the bridge. The pojo's onClick actions are bound to that image's view. The inner
 * group supplies the displayed view, and the image supplies the value.
 */
package app.ui.component

import android.content.Context
import android.view.View
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.sync.AppTools
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import java.util.Scanner

class TextButtonComponent(context: Context, parentBridge: ComponentBridge, pojoComponent: PojoComponent) :
    GroupComponent(context, parentBridge, pojoComponent) {
    private val gson = Gson()
    private lateinit var innerComponent: GroupComponent
    private lateinit var image: ImageComponent

    init {
        val stream = context.resources.openRawResource(R.raw.component_text_button_right)
        // Scanner.use closes the scanner, and with it the resource stream.
        val json = Scanner(stream).use { it.useDelimiter("\\A").next() }
        val jo = gson.fromJson(json, JsonObject::class.java)
        resolveReferences(jo)
        val componentPojo = gson.fromJson(jo, PojoComponent::class.java)
        innerComponent =
            AppTools.createComponent(context, componentPojo, null, parentBridge) as GroupComponent
        // The template must create an image component named exactly like this component; otherwise
        // the cast of null throws.
        image = parentBridge.findComponent(pojoComponent.name) as ImageComponent
        // Click actions are bound to the view returned by image.createView() during construction.
        runActions(image.createView(), pojoComponent.onClick, null)
    }

    override fun createView(): View {
        super.createView()
        return innerComponent.createView()
    }

    override fun getValue2(): Any? {
        return image.getValue2()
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
                try {
                    val value = jo.get(key).asString
                    if (value.startsWith("$")) {
                        val str = value.substring(1)
                        // The placeholder has to start with "component" here, and the rest is
                        // lowercased whole: "$componentLabel" gives "label", and
                        // "$componentTextColor" gives "textcolor".
                        if (str.startsWith("component")) {
                            val componetArr = gson.toJson(pojoComponent)
                            val component = gson.fromJson(componetArr, JsonObject::class.java)

                            // Keys containing "Target" keep a leading "$", so the result stays a
                            // variable reference.
                            val symbol = if (key.contains("Target")) {
                                "$"
                            } else {
                                ""
                            }

                            val keyComponent = str.replace("component", "").lowercase(Locale.getDefault())
                            jo.addProperty(key, symbol + component.get(keyComponent).asString)
                        } else {
                            // A null result becomes "null".
                            jo.addProperty(key, bridge?.getVariable(value).toString())
                        }

                    }
                } catch (e: Exception) {
                    // Values that cannot be resolved are left unchanged.
                }
            }
        }
    }
}
