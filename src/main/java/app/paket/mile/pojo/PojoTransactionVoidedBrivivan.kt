/*
 * Mutable holder for a status code, awb, payment tracking ID and message.
 */
package app.paket.mile.pojo

class PojoTransactionVoidedBrivivan {

    var statusCode: Int = 0
    var awb: String = ""
    var paymentTrackingID: String = ""
    var message: String = ""

}
