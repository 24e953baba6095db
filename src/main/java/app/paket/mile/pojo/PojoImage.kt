/*
 * Holds three string names for one image and parcels them in a fixed order; the companion object
 * itself serves as the CREATOR.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoImage () : Parcelable {
    var signatureName: String = ""
    var localFilename: String = ""
    var pathOnFirebase: String = ""

    companion object CREATOR : Parcelable.Creator<PojoImage> {
        override fun createFromParcel(parcel: Parcel): PojoImage {
            return PojoImage(parcel)
        }

        override fun newArray(size: Int): Array<PojoImage?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel writes; a null string read back falls back to an empty
     * string, so the fields stay non-null.
     */
    constructor(parcel: Parcel) : this() {
        signatureName = parcel.readString() ?: ""
        localFilename = parcel.readString() ?: ""
        pathOnFirebase = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(signatureName)
        parcel.writeString(localFilename)
        parcel.writeString(pathOnFirebase)
    }

    override fun describeContents(): Int {
        return 0
    }
}
