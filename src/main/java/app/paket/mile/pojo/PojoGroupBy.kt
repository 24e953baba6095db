/*
 * Describes one grouping by key and value, with an operation, the field it applies to and an
 * asArray flag, and lets Android parcel it. The four strings are written in order and the flag
 * comes last as an int, so createFromParcel must read in that same sequence.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoGroupBy(
    var key : String,
    var value : String,
    var operation : String,
    var fieldToOperate : String = "",
    var asArray : Boolean = false
) : Parcelable{

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PojoGroupBy> = object : Parcelable.Creator<PojoGroupBy> {
            override fun createFromParcel(parcel: Parcel): PojoGroupBy {
                // Named arguments make the mapping clear, but parcel reads still run top to bottom
                // and must follow the write order in writeToParcel; any non-zero int read for
                // asArray gives true.
                return PojoGroupBy(
                    key = parcel.readString()!!,
                    value = parcel.readString()!!,
                    operation = parcel.readString()!!,
                    fieldToOperate = parcel.readString()!!,
                    asArray = (parcel.readInt() != 0)
                )
            }

            override fun newArray(size: Int): Array<PojoGroupBy?> {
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
        parcel.writeString(operation)
        parcel.writeString(fieldToOperate)
        // The flag goes into the parcel as an int: 1 for true, 0 for false.
        parcel.writeInt(
            when(asArray){
                true -> 1
                else -> 0
            }
        )
    }
}
