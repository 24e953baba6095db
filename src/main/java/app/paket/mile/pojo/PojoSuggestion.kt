/*
 * Holds one suggestion entry: labels, values, a free-form map, and optional click actions and
 * conditions. It is Parcelable, but writeToParcel and Creator pass only a marker int. A round trip
 * through a Parcel therefore yields an instance with every field at its default value.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoSuggestion() : Parcelable {
   var label = ""
   var suggestionLabel = ""
   var suggestionValue = ""
   var value = ""
   var mapData: MutableMap<String, Any?> = mutableMapOf()
   var onClick: MutableList<PojoAction>? = null
   var conditions: MutableList<PojoCondition>? = null
   var isDefault = 0

   override fun describeContents(): Int {
      return 0
   }

   // Fields are not parcelled; only a marker value is written.
   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeInt(1)
   }

   class Creator : Parcelable.Creator<PojoSuggestion> {
      override fun createFromParcel(parcel: Parcel): PojoSuggestion {
         // Reads the marker back so the parcel position matches what writeToParcel wrote.
         parcel.readInt()
         return PojoSuggestion()
      }

      override fun newArray(size: Int): Array<PojoSuggestion?> {
         return arrayOfNulls(size)
      }

   }

   companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<PojoSuggestion> = Creator()
   }

   /**
    * The text covers only the two labels, the two values and mapData, not onClick, conditions or
    * isDefault.
    */
   override fun toString(): String {
      return """
            label $label
            suggestion Label $suggestionLabel
            suggestion value $suggestionValue
            value $value
            mapData $mapData
        """.trimIndent()
   }
}
