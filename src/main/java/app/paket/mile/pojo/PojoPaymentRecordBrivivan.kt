/*
 * Plain record of one payment; voidedTime is its only nullable field.
 */
package app.paket.mile.pojo

class PojoPaymentRecordBrivivan {
   var paymentTrackingID = ""
   var awb = ""
   var consignee = ""
   var transactionTime = ""
   var amount = 0
   var isVoided = 0
   var voidedTime: String? = ""
}
