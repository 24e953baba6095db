/*
 * Describes one form input: name, type, label, placeholder, default value, required flag and
 * optional suggestions.
 */
package app.paket.mile.pojo

class PojoFormData {
    var name: String = ""

    var type: String = ""

    var inputNewTask: Boolean = false

    var inputLabel: String = ""

    var inputPlaceholder: String = ""

    var inputDefault: String = ""

    var required: Boolean = false

    var suggestions: MutableList<PojoSuggestion> ?= null
}
