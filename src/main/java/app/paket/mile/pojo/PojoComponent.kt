/*
 * Holds the description of one UI component as plain mutable properties with defaults: spacing,
 * text and color styling, visibility and enablement flags, input limits, date formats, nested
 * components, and lists of actions grouped by event. Nested rows and children are themselves
 * PojoComponent, so a description forms a tree. The class has no behavior, so other code sets and
 * reads every value.
 */
package app.paket.mile.pojo

class PojoComponent {
    /**
     * Every list, map and nested-component property defaults to null rather than empty, so callers
     * must null-check before iterating.
     */
    var conditions : List<PojoCondition>? = null
    var marginBot : Int = 0
    var marginLeft : Int = 0
    var marginRight : Int = 0
    var marginTop : Int = 0
    var paddingBot : Int = 0
    var paddingLeft : Int = 0
    var paddingRight : Int = 0
    var paddingTop : Int = 0
    var type  : String = ""
    var label  : String = ""
    var hint  : String = ""
    var mode  : String = ""
    var width  : String = ""
    var height  : String = ""
    var isHtml  : Boolean = true
    var value  : String = ""
    var name  : String = ""
    var opacity : Float = 1.0f
    var isCheckable : Boolean = false
    var isTimePicker : Boolean = false
    var inputType  : String = ""
    var textFormat  : String = ""
    var isImageLabeling : Boolean = false
    var isDefault : Boolean = false
    var suggestionData  : String = ""
    var showNameOfReceiver : Boolean = false
    var key  : String = ""
    var hasDefault : Boolean = true
    var textSize : Float = 16.0f
    /**
     * Colors are kept as strings; textColor and backgroundTintColor default to six hex digits,
     * while background defaults to eight.
     */
    var textColor : String = "#000000"
    var backgroundTintColor : String = "#ffffff"
    var background  : String = "#00000000"
    var foreground  : String = ""
    var textStyle  : String = ""
    var property  : String = ""
    var visibility  : String = "visible"
    var gravity  : String = ""
    var isEnable : Boolean = true
    var fabIcon  : String = ""
    var image  : String = ""
    var isNameEditable : Boolean = true
    var nameValue  : String = ""
    var rounded : Int = 0
    /**
     * Both length bounds default to -1, while maxInput defaults to 0, so the two kinds of limit do
     * not share a default.
     */
    var minLength: Int = -1
    var maxLength: Int = -1
    var focusOnStart: Boolean = false
    var isScrollable : Boolean = false
    var isFabShown : Boolean = false
    var isSearchBoxShown: Boolean = false
    var isShowCheckedCount : Boolean = false
    var underlineHeight : Int = 2
    var minValue  : String = ""
    var maxValue  : String = ""
    var isDateOnly : Boolean = false
    var isTimeOnly : Boolean = false
    var showFormat  : String = ""
    var inputFormat  : String = ""
    /**
     * Of the three format strings, only outputFormat starts non-empty; showFormat and inputFormat
     * default to empty.
     */
    var outputFormat  : String = "yyyy-MM-dd HH:mm:ss Z"
    var maxInput : Int = 0
    var isReverse : Boolean = false
    var isStackFromEnd : Boolean = false
    var outputAsInputFormat : Boolean = false
    var isDeleteAble : Boolean = false
    var rowConditions : List<PojoCondition>? = null
    /**
     * row is a MutableList while child is a read-only List, though both hold nested PojoComponent
     * instances.
     */
    var row : MutableList<PojoComponent>? = null
    var filterBy : List<PojoFilter>? = null
    var sortBy : List<PojoFilter>? = null
    var onTextChange : List<PojoAction>? = null
    var onClick : List<PojoAction>? = null
    var onChecked : List<PojoAction>? = null
    var onUnChecked : List<PojoAction>? = null
    var onValueChange : List<PojoAction>? = null
    var onSuggestionClick : List<PojoAction>? = null
    var onFabClick : List<PojoAction>? = null
    var tabData : List<PojoTab>? = null
    var selectedMaxLimit : Map<String, String>? = null
    var isTriggerWithVTO : Boolean = false
    var isBadOrGood : Boolean = false
    var isHideOnDisable : Boolean = false
    var isRequire : Boolean = false
    var child : List<PojoComponent>? = null
    var suggestions : MutableList<PojoSuggestion>? = null
    var skipCount : Int = 5
    var validLabels : String = ""
    var onSubmit : List<PojoAction>? = null
    /**
     * minThreshold is the only Double property, and its default is 0.5.
     */
    var minThreshold : Double = 0.5
}
