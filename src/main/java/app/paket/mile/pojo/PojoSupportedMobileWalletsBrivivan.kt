/*
 * Describes one supported mobile wallet with a numeric id, a name and a list of interface strings,
 * sent between Android components as a Parcelable. The Parcel constructor reads an int, a string
 * and a string array, the same order in which writeToParcel writes them.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoSupportedMobileWalletsBrivivan() : Parcelable {
    var id = -1
    var name = ""
    var interfaces = emptyArray<String>()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeStringArray(interfaces)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return """
            id : $id
            name : $name
            interfaces : $interfaces
        """.trimIndent()
    }

    companion object CREATOR : Parcelable.Creator<PojoSupportedMobileWalletsBrivivan> {
        override fun createFromParcel(parcel: Parcel): PojoSupportedMobileWalletsBrivivan {
            return PojoSupportedMobileWalletsBrivivan(parcel)
        }

        override fun newArray(size: Int): Array<PojoSupportedMobileWalletsBrivivan?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null name or array read from the parcel falls back to an empty string or an empty array.
     * id is read directly, so it keeps -1 only when the no-arg constructor is used.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readInt()
        this.name = parcel.readString() ?: ""
        this.interfaces = parcel.createStringArray() ?: emptyArray()
    }


}
