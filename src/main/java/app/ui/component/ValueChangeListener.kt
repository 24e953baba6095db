/*
 * Callback for a changed value. NumberInputComponent receives NumberPicker changes through it.
 */
package app.ui.component

interface ValueChangeListener {
    fun onValueChanged(value: Any)
}
