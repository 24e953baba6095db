/*
 * Holds the nine string fields of a payment request and carries them between Android components as
 * a Parcelable. writeToParcel writes the fields in one fixed order, and the Parcel constructor
 * reads them back in that same order, so the two lists must be kept in step when a field is added
 * or moved. Android rebuilds instances through the CREATOR companion, which calls that
 * constructor.
 */
package app.paket.mile.pojo

import android.os.Parcel
import android.os.Parcelable

class PojoPaymentDataBrivivan() : Parcelable {
   var awb = ""
   var ecomerceName = ""
   var consigneeName = ""
   var consigneeAddress = ""
   var consigneePhoneNumber = ""
   var mobileWalletId = ""
   var interfaceId = ""
   var interfaceContent = ""
   var paymentAmount = ""

   override fun describeContents(): Int {
      return 0
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(awb)
      parcel.writeString(ecomerceName)
      parcel.writeString(consigneeName)
      parcel.writeString(consigneeAddress)
      parcel.writeString(consigneePhoneNumber)
      parcel.writeString(mobileWalletId)
      parcel.writeString(interfaceId)
      parcel.writeString(interfaceContent)
      parcel.writeString(paymentAmount)
   }

   companion object CREATOR : Parcelable.Creator<PojoPaymentDataBrivivan> {
      override fun createFromParcel(parcel: Parcel): PojoPaymentDataBrivivan {
         return PojoPaymentDataBrivivan(parcel)
      }

      override fun newArray(size: Int): Array<PojoPaymentDataBrivivan?> {
         return arrayOfNulls(size)
      }
   }

   /**
    * A null string read from the parcel becomes an empty string, matching the field defaults.
    */
   constructor(parcel: Parcel) : this() {
      this.awb = parcel.readString() ?: ""
      this.ecomerceName = parcel.readString() ?: ""
      this.consigneeName = parcel.readString() ?: ""
      this.consigneeAddress = parcel.readString() ?: ""
      this.consigneePhoneNumber = parcel.readString() ?: ""
      this.mobileWalletId = parcel.readString() ?: ""
      this.interfaceId = parcel.readString() ?: ""
      this.interfaceContent = parcel.readString() ?: ""
      this.paymentAmount = parcel.readString() ?: ""
   }
}
