/*
 * Describes one condition together with the PojoAction arrays to run in its callBack and
 * elseCallBack, and lets Android pass it between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order: six strings and the value,
 * the boolean as an int, then each optional array framed by a presence flag and a count.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoCondition(
    var from: String = "",
    var type: String = "",
    var value: Any = "",
    var to: String = "",
    var message: String = "",
    var idToCompare: String = "",
    var operator: String = "",
    var isIncludedOnGlobal: Boolean = true,
    var callBack: Array<PojoAction>? = null,
    var elseCallBack: Array<PojoAction>? = null
) : Parcelable {
    override fun toString(): String = """
            PojoCondition
            from : $from
            type : $type
            value : $value
            to : $to
            message : $message
            isIncludedOnGlobal : $isIncludedOnGlobal
            callbak null ? ${callBack == null}
        """.trimIndent()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PojoCondition> = object :
            Parcelable.Creator<PojoCondition> {
            // Reads fields in exactly the order writeToParcel writes them; the !! holds because
            // every string field is a non-null String when written.
            override fun createFromParcel(parcel: Parcel) = PojoCondition(
                from = parcel.readString()!!,
                type = parcel.readString()!!,
                value = parcel.readValue(PojoCondition::class.java.classLoader)!!,
                to = parcel.readString()!!,
                message = parcel.readString()!!,
                idToCompare = parcel.readString()!!,
                operator = parcel.readString()!!,
                isIncludedOnGlobal = parcel.readInt() != 0,
                callBack = when (parcel.readInt()) {
                    // A 0 flag means the array was null and no count follows; otherwise the next
                    // int is the count, e.g. flag 1, size 2, then two PojoAction records.
                    0 -> null
                    else -> Array(parcel.readInt()) { PojoAction.CREATOR.createFromParcel(parcel) }
                },
                elseCallBack = when (parcel.readInt()) {
                    0 -> null
                    else -> Array(parcel.readInt()) { PojoAction.CREATOR.createFromParcel(parcel) }
                }
            )
            override fun newArray(size: Int): Array<PojoCondition?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(from)
        parcel.writeString(type)
        // writeValue writes a type tag before value so readValue can rebuild it; value has to be a
        // type Parcel can write.
        parcel.writeValue(value)
        parcel.writeString(to)
        parcel.writeString(message)
        parcel.writeString(idToCompare)
        parcel.writeString(operator)
        // Stored as 1 or 0 and read back with != 0, so any non-zero int means true.
        parcel.writeInt(if (isIncludedOnGlobal) 1 else 0)
        // Each array: presence flag, then size and items
        callBack?.also { call ->
            parcel.writeInt(1)
            parcel.writeInt(call.size)
            call.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
        // Written after callBack because createFromParcel reads callBack first.
        elseCallBack?.also { ecb ->
            parcel.writeInt(1)
            parcel.writeInt(ecb.size)
            ecb.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
    }
}
