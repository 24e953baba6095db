/*
 * Holds one filter as key, value and operator strings and lets Android parcel it, writing and
 * reading the three strings in that order.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoFilter(
    var key: String = "",
    var value: String = "",
    var operator: String = ""
) : Parcelable {
    override fun toString(): String = """
            key : $key
            value : $value
            operator : $operator
        """.trimIndent()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PojoFilter> = object : Parcelable.Creator<PojoFilter> {
            override fun createFromParcel(parcel: Parcel): PojoFilter {
                // The arguments are positional, so they rely on the read order matching the write
                // order below; swapping two writes would swap those fields without any error. The
                // !! holds because each field is a non-null String.
                return PojoFilter(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PojoFilter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        parcel.writeString(operator)
    }
}
