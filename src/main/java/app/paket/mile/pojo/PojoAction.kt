/*
 * Holds the settings of one action as a Parcelable value and turns it into and back from an
 * Android Parcel. An instance can be built on top of an existing one: any constructor argument
 * left out is read from that base, so only the changed fields need passing. writeToParcel writes
 * the nested base first and then every field in a fixed order, using presence flags, element
 * counts and 1/0 booleans. CREATOR.createFromParcel reads the same sequence in the same order and
 * recurses for nested actions, callbacks and mapValue entries. Any change to the order on one side
 * must be made on the other too, or every later field is read from the wrong position.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

// Values that are not passed are taken from pojoAction, or fall back to defaults
class PojoAction(
    val pojoAction: PojoAction? = null,
    val action: String = pojoAction?.action ?: "",
    val value: String = pojoAction?.value ?: "",
    val propertyTo: String = pojoAction?.propertyTo ?: "",
    val componentFrom: String = pojoAction?.componentFrom ?: "",
    val componentTo: String = pojoAction?.componentTo ?: "",
    val callBack: Array<PojoAction>? = pojoAction?.callBack,
    val elseCallBack: Array<PojoAction>? = pojoAction?.elseCallBack,
    val imageFilename: String = pojoAction?.imageFilename ?: "",
    val isNameEditable: Boolean = pojoAction?.isNameEditable ?: false,
    val nameValue: String = pojoAction?.nameValue ?: "",
    val asId: String? = pojoAction?.asId ?: "",
    val passData: String = pojoAction?.passData ?: "",
    val format: String = pojoAction?.format ?: "",
    val formatTo: String = pojoAction?.formatTo ?: "",
    val formatFrom: String = pojoAction?.formatFrom ?: "",
    val key: String = pojoAction?.key ?: "",
    val layoutUsed: Int = pojoAction?.layoutUsed ?: 0,
    val url: String = pojoAction?.url ?: "",
    var postData: MutableMap<String, String>? = pojoAction?.postData,
    var postDataAny: MutableMap<String, Any?>? = pojoAction?.postDataAny,
    val header: MutableMap<String, String>? = pojoAction?.header,
    val methodName: String = pojoAction?.methodName ?: "",
    val groupBy: PojoGroupBy? = pojoAction?.groupBy,
    val isTriggeredOnBackPressed: Boolean = pojoAction?.isTriggeredOnBackPressed ?: false,
    val conditions: Array<PojoCondition>? = pojoAction?.conditions,
    val isBackPressAllowed: Boolean = pojoAction?.isBackPressAllowed ?: true,
    val isSkip: Boolean = pojoAction?.isSkip ?: false,
    val isComplete: Boolean = pojoAction?.isComplete ?: false,
    val filterBy: Array<PojoFilter>? = pojoAction?.filterBy,
    val suggestions: Array<PojoSuggestion>? = pojoAction?.suggestions,
    val suggestionData: String? = pojoAction?.suggestionData,
    val mapValue: MutableMap<String, PojoAction>? = pojoAction?.mapValue,
    val formula: String = pojoAction?.formula ?: "",
    val field: String = pojoAction?.field ?: "",
    val operator: String = pojoAction?.operator ?: "",
    val smsMessage: String = pojoAction?.smsMessage ?: "",
    val smsTo: String = pojoAction?.smsTo ?: "",
    val actionMode: String = pojoAction?.actionMode ?: "",
    val title: String = pojoAction?.title ?: "",
    val data: String = pojoAction?.data ?: "",
    val type: String = pojoAction?.type ?: "",
    val isDeleteAble: Boolean = pojoAction?.isDeleteAble ?: false,
    val isImageLabeling: Boolean = pojoAction?.isImageLabeling ?: false,
    val dataType: String = pojoAction?.dataType ?: "",
    val isLoadingShown: Boolean = pojoAction?.isLoadingShown ?: true,
    val label: String = pojoAction?.label ?: "",
    val substring: String = pojoAction?.substring ?: "",
    val sortBy: PojoFilter? = pojoAction?.sortBy,
    val isReplaceable: Boolean = pojoAction?.isReplaceable ?: false,
    val isVibrate: Boolean = pojoAction?.isVibrate ?: false,
    val duration: Int = pojoAction?.duration ?: 200,
    val message: String = pojoAction?.message ?: "",
    val initialValue: String = pojoAction?.initialValue ?: "",
    val auth: Map<String, Any?> = pojoAction?.auth ?: HashMap(),
    val dataToSync: String = pojoAction?.dataToSync ?: "",
    val minThreshold: Double? = pojoAction?.minThreshold,
    val delay: Long = pojoAction?.delay ?: 0,
    val isEnableWatermark: Boolean = pojoAction?.isEnableWatermark ?: false
) : Parcelable {

    // Builds a readable summary from a handful of fields only, so two actions that differ in other
    // fields can print identically.
    override fun toString(): String {
        return "Pojo Action \n\naction : $action " +
                "\ncomponentFrom : $componentFrom " +
                "\ncomponentTo : $componentTo" +
                " \nvalue : $value" +
                " \nPassdata : $passData" +
                "suggestion : $suggestions" +
                " \n"
    }

    // Returning 0 means the parcel carries no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are preceded by a 0/1 presence flag
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base action is written in full, recursively, before any of this instance's own
        // fields. The reader therefore rebuilds the base first, and a chain of bases nests one
        // level per link.
        if (pojoAction == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            pojoAction.writeToParcel(dest, flags)
        }
        // Non-null String fields are written as they are. The reader unwraps them with !!, so a
        // parcel holding null in one of these slots fails with a NullPointerException.
        dest.writeString(action)
        dest.writeString(value)
        dest.writeString(propertyTo)
        dest.writeString(componentFrom)
        dest.writeString(componentTo)
        // An array takes a flag, then its length, then each element written by its own
        // writeToParcel. A null array writes only the 0 flag. For example, a two-element callBack
        // writes 1, 2, element 0, element 1.
        if (callBack == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(callBack.size)
            callBack.forEach { it.writeToParcel(dest, flags) }
        }
        if (elseCallBack == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(elseCallBack.size)
            elseCallBack.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeString(imageFilename)
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any non-zero
        // value as true.
        dest.writeInt(if (isNameEditable) 1 else 0)
        dest.writeString(nameValue)
        // asId and suggestionData are nullable and are written without a flag. writeString records
        // null itself, and the reader reads them back without !!.
        dest.writeString(asId)
        dest.writeString(passData)
        dest.writeString(format)
        dest.writeString(formatTo)
        dest.writeString(formatFrom)
        dest.writeString(key)
        dest.writeInt(layoutUsed)
        dest.writeString(url)
        // postData is a var, so the null check does not smart-cast it and !! is needed to reach
        // the map. Each entry writes its key and then its value, in the map's iteration order.
        if (postData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(postData!!.size)
            for (entry in postData!!.entries) {
                dest.writeString(entry.key)
                dest.writeString(entry.value)
            }
        }
        // The values here are of any type, so writeValue tags each one with its kind. The reader
        // needs that tag, plus a class loader, to rebuild it.
        if (postDataAny == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(postDataAny!!.size)
            for (entry in postDataAny!!.entries) {
                dest.writeString(entry.key)
                dest.writeValue(entry.value)
            }
        }
        // header follows the same flag, count, key-and-value layout as postData.
        if (header == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(header!!.size)
            for (entry in header.entries) {
                dest.writeString(entry.key)
                dest.writeString(entry.value)
            }
        }
        dest.writeString(methodName)
        // groupBy is a single nested object rather than an array, so only a flag comes before its
        // own serialised fields and no count is written.
        if (groupBy == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            groupBy.writeToParcel(dest, flags)
        }
        dest.writeInt(if (isTriggeredOnBackPressed) 1 else 0)
        if (conditions == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(conditions.size)
            conditions.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeInt(if (isBackPressAllowed) 1 else 0)
        dest.writeInt(if (isSkip) 1 else 0)
        dest.writeInt(if (isComplete) 1 else 0)
        if (filterBy == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(filterBy.size)
            filterBy.forEach { it.writeToParcel(dest, flags) }
        }

        if (suggestions == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(suggestions.size)
            suggestions.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeString(suggestionData)
        // Each mapValue entry writes its key string and then the full nested action. This makes
        // the map as recursive as callBack.
        if (mapValue == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(mapValue.size)
            for (entry in mapValue.entries) {
                dest.writeString(entry.key)
                entry.value.writeToParcel(dest, flags)
            }
        }
        dest.writeString(formula)
        dest.writeString(field)
        dest.writeString(operator)
        dest.writeString(smsMessage)
        dest.writeString(smsTo)
        dest.writeString(actionMode)
        dest.writeString(title)
        dest.writeString(data)
        dest.writeString(type)
        dest.writeInt(if (isDeleteAble) 1 else 0)
        dest.writeInt(if (isImageLabeling) 1 else 0)
        dest.writeString(dataType)
        dest.writeInt(if (isLoadingShown) 1 else 0)
        dest.writeString(label)
        dest.writeString(substring)
        if (sortBy == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            sortBy.writeToParcel(dest, flags)
        }
        dest.writeInt(if (isReplaceable) 1 else 0)
        dest.writeInt(if (isVibrate) 1 else 0)
        dest.writeInt(duration)
        dest.writeString(message)
        dest.writeString(initialValue)
        // auth is never null, so it has no presence flag. Only the entry count is written, which
        // is 0 for an empty map, followed by key and value pairs.
        dest.writeInt(auth.size)
        for (entry in auth) {
            dest.writeString(entry.key)
            dest.writeValue(entry.value)
        }
        dest.writeString(dataToSync)

        // A Double needs a flag to tell null apart from a number. For example, 0.5 writes 1 then
        // 0.5, while null writes just 0.
        if (minThreshold == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(minThreshold)
        }

        // delay is a Long and takes eight bytes through writeLong, so the reader must use readLong
        // at this exact position.
        dest.writeLong(delay)
        dest.writeInt(if (isEnableWatermark) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PojoAction> = object : Parcelable.Creator<PojoAction> {
            override fun createFromParcel(source: Parcel): PojoAction {
                // Reads the presence flag written first by writeToParcel. When it is 1, a
                // recursive call rebuilds the base action before any of this instance's fields are
                // read.
                val pojoAction: PojoAction? = if (source.readInt() == 0) null else {
                    createFromParcel(source)
                }
                // Kotlin evaluates named arguments in the order they are written at the call site,
                // so the reads below happen in exactly this top-to-bottom order. Every argument is
                // given explicitly, so the rebuilt base is stored but none of its values are used
                // as defaults here.
                return PojoAction(
                    pojoAction = pojoAction,
                    action = source.readString()!!,
                    value = source.readString()!!,
                    propertyTo = source.readString()!!,
                    componentFrom = source.readString()!!,
                    componentTo = source.readString()!!,
                    callBack = if (source.readInt() == 0) null else Array(source.readInt()) {
                        // Each callBack element is a full nested action. In the enclosing
                        // expression the flag is read first and the length second, matching the
                        // writer.
                        CREATOR.createFromParcel(
                            source
                        )
                    },
                    elseCallBack = if (source.readInt() == 0) null else Array(source.readInt()) {
                        // elseCallBack is decoded the same way as callBack: flag, then length,
                        // then that many nested actions read in index order.
                        CREATOR.createFromParcel(
                            source
                        )
                    },
                    imageFilename = source.readString()!!,
                    isNameEditable = source.readInt() != 0,
                    nameValue = source.readString()!!,
                    asId = source.readString(),
                    passData = source.readString()!!,
                    format = source.readString()!!,
                    formatTo = source.readString()!!,
                    formatFrom = source.readString()!!,
                    key = source.readString()!!,
                    layoutUsed = source.readInt(),
                    url = source.readString()!!,
                    postData = if (source.readInt() == 0) null else {
                        // The count written by the writer sizes the map, and a LinkedHashMap keeps
                        // the entries in the order they were written.
                        val size = source.readInt()
                        val map = LinkedHashMap<String, String>(size)
                        for (i in 0 until size) {
                            // A null key or value read from the parcel is replaced by an empty
                            // string, so the resulting map never holds null for either.
                            val key = source.readString() ?: ""
                            val value = source.readString() ?: ""
                            map[key] = value
                        }
                        map
                    },
                    postDataAny = if (source.readInt() == 0) null else {
                        val size = source.readInt()
                        val map = LinkedHashMap<String, Any?>(size)
                        for (i in 0 until size) {
                            val key = source.readString() ?: ""
                            // The PojoAction class loader is passed so that readValue can resolve
                            // app classes, such as Parcelables, that were stored with writeValue.
                            val value = source.readValue(PojoAction::class.java.classLoader)
                            map[key] = value
                        }
                        map
                    },
                    header = if (source.readInt() == 0) null else {
                        // header is rebuilt the same way as postData, and null keys or values also
                        // become empty strings here.
                        val size = source.readInt()
                        val map = LinkedHashMap<String, String>(size)
                        for (i in 0 until size) {
                            val key = source.readString() ?: ""
                            val value = source.readString() ?: ""
                            map[key] = value
                        }
                        map
                    },
                    methodName = source.readString()!!,
                    groupBy = if (source.readInt() == 0) null else PojoGroupBy.CREATOR.createFromParcel(
                        source
                    ),
                    isTriggeredOnBackPressed = source.readInt() != 0,
                    conditions = if (source.readInt() == 0) null else Array(source.readInt()) {
                        // conditions, filterBy and suggestions each read a flag, then a count,
                        // then that many objects through their own type's CREATOR.
                        PojoCondition.CREATOR.createFromParcel(
                            source
                        )
                    },
                    isBackPressAllowed = source.readInt() != 0,
                    isSkip = source.readInt() != 0,
                    isComplete = source.readInt() != 0,
                    filterBy = if (source.readInt() == 0) null else Array(source.readInt()) {
                        PojoFilter.CREATOR.createFromParcel(
                            source
                        )
                    },

                    suggestions = if (source.readInt() == 0) null else Array(source.readInt()) {
                        PojoSuggestion.CREATOR.createFromParcel(
                            source
                        )
                    },
                    suggestionData = source.readString(),
                    mapValue = if (source.readInt() == 0) null else {
                        // Each mapValue entry reads a key and then a whole nested action through
                        // CREATOR, mirroring the writer's key-then-object layout.
                        val size = source.readInt()
                        val map = LinkedHashMap<String, PojoAction>(size)
                        for (i in 0 until size) {
                            val key = source.readString() ?: ""
                            val value = PojoAction.CREATOR.createFromParcel(source)
                            map[key] = value
                        }
                        map
                    },
                    formula = source.readString()!!,
                    field = source.readString()!!,
                    operator = source.readString()!!,
                    smsMessage = source.readString()!!,
                    smsTo = source.readString()!!,
                    actionMode = source.readString()!!,
                    title = source.readString()!!,
                    data = source.readString()!!,
                    type = source.readString()!!,
                    isDeleteAble = source.readInt() != 0,
                    isImageLabeling = source.readInt() != 0,
                    dataType = source.readString()!!,
                    isLoadingShown = source.readInt() != 0,
                    label = source.readString()!!,
                    substring = source.readString()!!,
                    sortBy = if (source.readInt() == 0) null else PojoFilter.CREATOR.createFromParcel(
                        source
                    ),
                    isReplaceable = source.readInt() != 0,
                    isVibrate = source.readInt() != 0,
                    duration = source.readInt(),
                    message = source.readString()!!,
                    initialValue = source.readString()!!,
                    auth = LinkedHashMap<String, Any?>().apply {
                        // auth has no presence flag, so the count is read straight away. The
                        // result is always a LinkedHashMap, even when the original was the default
                        // HashMap.
                        val size = source.readInt()
                        for (i in 0 until size) {
                            put(
                                source.readString() ?: "",
                                source.readValue(PojoAction::class.java.classLoader)
                            )
                        }
                    },
                    dataToSync = source.readString()!!,
                    minThreshold = if (source.readInt() == 0) null else source.readDouble(),
                    delay = source.readLong(),
                    isEnableWatermark = source.readInt() != 0,
                )
            }

            // Parcel calls this when it reads a typed array of this class. It returns a
            // null-filled array of the requested size for the Parcel to fill.
            override fun newArray(size: Int): Array<PojoAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
