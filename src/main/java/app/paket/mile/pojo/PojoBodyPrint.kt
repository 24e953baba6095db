/*
 * Mutable settings for one printed body element: size and layout, text and barcode values, an
 * image or PDF source, and optional filter, grouping and condition data.
 */
package app.paket.mile.pojo

class PojoBodyPrint {
    var height = 0
    var width = 0
    var lineHeight = 0
    var printAction = ""
    var isTrim = false
    var isValue = false
    var barcodeValue = ""
    var stringFormat = ""
    var listData = ""
    var alignment = ""
    /**
     * This and the text preview size, text positions, x and y start at -1 rather than 0.
     */
    var textSize = -1
    var textPreviewSize = -1f
    var textXPosition: Int = -1
    var textYPosition = -1
    var x = -1
    var y = -1
    var newLine = true

    // image
    var imageUrl = ""

    // pdf
    var pdfUrl = ""

    /**
     * These four references stay null until assigned.
     */
    var filterBy: List<PojoFilter>? = null
    var groupBy: PojoGroupBy? = null

    var stringValue: List<String>? = null
    var conditions: List<PojoCondition>? = null
}
