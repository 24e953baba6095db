/*
 * Turns template strings with $-marked placeholders into display text, formats numbers as Rupiah
 * amounts, and provides small string helpers for substrings, URL encoding and image sources. The
 * map and bridge template functions share one scheme. They split on '$' and take each following
 * piece's key, which is the text up to the first '}' or a bare word, with '$', '{' and '}'
 * stripped by CURLY_REGEX. They then resolve that key from a map or from the components and
 * variables of a ComponentBridge. In those functions, a piece whose preceding piece ends in a
 * backslash is left unresolved. In dotted keys, the first segment finds the value and the second
 * is an extra formatting or lookup argument.
 */
package app.sync

import app.ui.component.ComponentBridge
import f.a.a.h.list.ListComponent
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Random

object TextFormatter {

    init {
        Random()
    }

    /**
     * Keeps only ASCII letters and digits, so accented letters, spaces and punctuation are
     * removed: "José 7" gives "Jos7".
     */
    fun stripNonAlphanumeric(username : String) : String {
        val regex = "[^A-Za-z0-9]".toRegex()
        return regex.replace(username, "")
    }

    /**
     * Returns "" for a null input or the literal text "null", and "Rp 0" for any zero value.
     * Otherwise it returns whole units with grouping separators from the id-ID locale; "#,##0"
     * rounds half-even, so "1234567.6" is printed as 1234568 with grouping. If parsing fails, the
     * trace is printed and the result is "Rp " followed by nothing.
     */
    fun formatRupiah(number: String?): String {
        var result = ""
        if(number == null) {
            return ""
        }
        if(number != "null") {
            try {
                val value = number.toDouble()
                if (value == 0.0) {
                    return "Rp 0"
                }
                val format = DecimalFormat("#,##0", DecimalFormatSymbols(Locale("id", "ID")))
                result = format.format(value)

            } catch (exception: NumberFormatException) {
                exception.printStackTrace()
            }

            return String.format(Locale.US, "Rp %s", result)
        } else {
            return result
        }
    }

    /**
     * Each placeholder replaces every occurrence of "$token" in the running result. If any
     * placeholder resolves to empty or "null", the whole template gives "". Example: "Hi ${name}
     * ok" with name="Ana" splits into "Hi " and "{name} ok", giving token "{name}" and key "name",
     * and returns "Hi Ana ok" after trimming.
     */
    fun formatWithMap(format: String, mapData: Map<String, Any>): String {
        var result = format

        DebugLog.logDebug("string formatnya $format mapnya $mapData")
        if(format.isNotEmpty()) {

            val splitString = format.split("\$")
            var index = 0

            splitString.forEach {string ->
                // A '$' preceded by a backslash is escaped and left as is
                if(index > 0 && splitString[index-1].endsWith("\\")) {
                    // The backslash stays in the output; only the index advances so the next piece
                    // is compared against its true predecessor.
                    index++
                } else {
                    if(index > 0 && string.isNotEmpty()) {
                        // The token keeps its braces so it matches the text to replace, while key
                        // has them stripped for lookup.
                        val token = extractLeadingToken(string)
                        val key = CURLY_REGEX.replace(token, "")
                        DebugLog.logDebug("key without curly branch = $key")
                        val string: String = if (key == "CURRENT_DATE") {
                            DateUtils.formatWithTimeZone()
                        } else {
                            var value = "null"
                            // For "total.x" the map is read with "total" and "x" is passed to
                            // AppTools.formatResult; with no second segment, a key absent from the
                            // map gives the text "null" and so empties the result.
                            val checkForValue:List<String> = if(key.contains(".")) key.split(".") else
                                listOf(key)

                            value = mapData[checkForValue[0]].toString()
                            if (checkForValue.size > 1) {
                                value = AppTools.formatResult(value, checkForValue[1])
                            }
                            value
                        }

                        if (string.isNotEmpty() && string != "null") {
                            result = result.replace("\$$token", string, false)
                            DebugLog.logDebug("result format per line $result")
                        } else {
                            // Because forEach is inline, this return leaves formatWithMap itself,
                            // not just the lambda.
                            return ""
                        }
                    }
                    index++
                }

            }
        }

        return result.trim()
    }
    /**
     * A lone variable such as "${user}" or "$user" (starts with '$', no spaces, no other '$')
     * returns only its resolved value. Braces are removed by dropping the first and last
     * characters, and only the braced form passes basePath to AppTools.resolveValue. Text without
     * '$' is returned unchanged.
     */
    fun resolveTemplate(string: String, basePath: String? = null): String {
        var resolvedString = string

        // Check if the template contains any variables (indicated by '$')
        if (string.trim().contains("$")) {
            if (string.startsWith("$") && !string.contains(" ") && string.lastIndexOf("$") == 0) {
                // If the template starts with '$' and contains no spaces, treat it as a single variable
                val variableName = string.substring(1, string.length)
                resolvedString = if (variableName.startsWith("{")) {
                    val actualVariableName = variableName.substring(1, variableName.length - 1)
                    AppTools.resolveValue(actualVariableName, basePath).toString()
                } else {
                    AppTools.resolveValue(variableName).toString()
                }
            } else {
                // If the template contains spaces or other parts, process each part separately
                val templates = string.split("$")
                resolvedString = ""

                templates.forEach { templateString ->
                    if (templateString.startsWith("{")) {
                        // Extract the variable name inside the curly braces
                        val endIndex = templateString.indexOf("}")
                        val variableName = templateString.substring(1, endIndex)

                        // Resolve the variable value
                        val resolvedValue = AppTools.resolveValue(variableName, basePath)

                        // Get the final part of the string after the '}'
                        val finalString = templateString.substring(endIndex + 1, templateString.length)

                        // Append the resolved value and the final part to the resolved string
                        resolvedString += "$resolvedValue$finalString"
                    } else {
                        // If the part doesn't contain a variable, just append it to the resolved string
                        resolvedString += templateString
                    }
                }
            }
        }

        return resolvedString
    }

    /**
     * The token runs up to and including the first '}' anywhere in the input, otherwise up to the
     * first space: "{name} ok" gives "{name}", "name ok" gives "name", and input without a space
     * is returned whole.
     */
    fun extractLeadingToken(input: String): String {
        // Find the index of the first "}"
        val index = input.indexOf("}")

        // If the index is not -1, it means there is a "}" in the string
        return if (index > -1) {
            // Extract the substring up to and including the "}"
            val result = input.substring(0, index + 1)

            // Remove leading and trailing white spaces
            result.trim()
        } else {
            // Split the string by spaces and return the first token
            val tokens = input.split(" ")
            tokens[0]
        }
    }

    /**
     * Character class matching any single '$', '{' or '}'.
     */
    private val CURLY_REGEX = "[\${}]".toRegex()

    /**
     * The first dotted segment names a component in parentBridge; when found, its getValue2() text
     * is returned. The exception is a second segment "checkedCount" on a ListComponent, which
     * returns getCheckedCount(); any other second segment is ignored. With no matching component,
     * the whole key, dots included, is looked up with getVariable.
     */
    fun resolveKey(key:String, parentBridge: ComponentBridge) : String {
        var result = "null"
        val keys = key.split(".")
        val component = parentBridge.findComponent(keys[0])

        if(component != null) {
            if(keys.size > 1){
                if(keys[1] == "checkedCount") {
                    result = if(component is ListComponent) { component.getCheckedCount().toString() } else { component.getValue2().toString() }
                } else {
                    result = component.getValue2().toString()
                }
            } else {
                result = component.getValue2().toString()
            }
        } else {
            result = parentBridge.getVariable(key).toString()
        }

        DebugLog.logDebug("data by key $result")
        return result
    }

    /**
     * Reads the entry for the first segment as text, "null" if absent or null. Only with exactly
     * two segments is the second applied through AppTools.formatResult and the result trimmed;
     * "a.b.c" returns map["a"] unformatted.
     */
    fun resolveMapValue(key:String, map: Map<String, Any?>) : String {
        DebugLog.logDebug("find on map simple $key item $map")
        var result = "null"
        val validateKey = key.split(".")
        result = map[validateKey[0]].toString()

        if(validateKey.size == 2) {
            result = AppTools.formatResult(result, validateKey[1]).trim()
        }


        return result
    }

    /**
     * A piece's key is its text up to the first '}' with '$', '{' and '}' removed, and the
     * replaced text (keyPure) includes that '}'. A piece without '}' uses its whole remainder,
     * spaces included, for both. Unlike formatWithMap, an unresolved key is written in as "null"
     * rather than blanking the result. Replacements work on the untrimmed input, and literal "\n"
     * sequences become line breaks even when there is no '$'.
     */
    fun processSimpleKeys(keyRaw: String, item: Map<String, Any?>) : String {
        var result = keyRaw
        var key = ""
        var keyPure = ""


        DebugLog.logDebug("string proccess $keyRaw item $item")
        if(keyRaw.contains("$")) {
            val splitString = keyRaw.trim().split("\$")
            var index = 0
            DebugLog.logDebug("split size ${splitString.size}")
            splitString.forEach {string ->
                DebugLog.logDebug("split size $string index $index")
                if(string.isNotEmpty()) {
                    val indexLastChar = string.indexOf("}")
                    DebugLog.logDebug("stringnya $string")
                    if(indexLastChar > -1) {
                        key = string.substring(0, indexLastChar).replace(CURLY_REGEX, "")
                        keyPure = string.substring(0, (indexLastChar + 1))
                    } else {
                        key = string.replace(CURLY_REGEX, "")
                        keyPure = string
                    }

                    DebugLog.logDebug("keynya $key key not clearnya $keyPure")
                    // Only applies when a previous piece exists and ends in a backslash; that
                    // backslash remains in the text.
                    if(index>0 && splitString[index-1].isNotEmpty() && splitString[index-1].last() == '\\') {
                        // Escaped with a backslash, left as is
                    } else {
                        result = result.replace("\$$keyPure", resolveMapValue(key, item), false)
                    }
                }

                index++
            }
        }
        DebugLog.logDebug("string result simple $result")
        return convertLineBreaks(result).toString()
    }

    /**
     * With isHtml, real newlines and the two-character sequence backslash-n both become "<br>";
     * otherwise only the two-character sequence becomes a real newline. Empty input gives "".
     */
    fun convertLineBreaks(stringValue: String, isHtml: Boolean = false): CharSequence {
        var result = ""
        if(stringValue.isNotEmpty()) {
            result = if(isHtml) {
                stringValue.replace("\n", "<br>", false).replace("\\n", "<br>", false)
            } else {
                stringValue.replace("\\n", "\n", false)
            }
        }
        return result
    }

    fun isDrawableOrUrl(value: String) : Boolean {
        // The || short-circuits, so ImageHelper.loadImageFromUrl runs only for values starting
        // with "http"; those count only when it returns non-null.
        return (value.startsWith("\$drawable/") || (value.startsWith("http") && ImageHelper.loadImageFromUrl(value) != null))
    }

    /**
     * Uses the same splitting, escaping and replacement as processSimpleKeys, but resolves each
     * key with resolveKey against parentBridge, so unmatched component names fall back to bridge
     * variables. accessor only appears in the debug log.
     */
    fun processStringWithBridge(stringValue: String, parentBridge: ComponentBridge, accessor: String) : String {
        var result = stringValue
        var key = ""
        var keyPure = ""

        DebugLog.logDebug("$stringValue string processor access from $accessor")
        if(stringValue.trim().contains("$")) {
            val splitString = stringValue.trim().split("\$")
            var index = 0
            splitString.forEach {string ->
                if(string.isNotEmpty()) {
                    val indexLastChar = string.indexOf("}")
                    if(indexLastChar > -1) {
                        key = string.substring(0, indexLastChar).replace(CURLY_REGEX, "")
                        keyPure = string.substring(0, (indexLastChar + 1))
                    } else {
                        key = string.replace(CURLY_REGEX, "")
                        keyPure = string
                    }

                    if(index>0 && splitString[index-1].isNotEmpty() && splitString[index-1].last() == '\\') {
                        // Escaped with a backslash, left as is
                    } else {
                        result = result.replace("\$$keyPure", resolveKey(key, parentBridge), false)
                    }
                }

                index++
            }
        }
        DebugLog.logDebug("string result $result")
        return convertLineBreaks(result).toString()

    }

    /**
     * For "start,end", it takes value.substring(start, end) when start is all digits, end has no
     * leading zero, and 0 <= start < end <= length; "0,5" on "hello world" gives "hello". A single
     * number n with no leading zero and n < length gives the first n characters. Anything else,
     * including spaces around the comma, returns value unchanged.
     */
    fun substringByParam(value: String, param: String):String {
        var result = value
        val pattern = "^[1-9]+[0-9]*$".toRegex()
        if(param.contains(",")) {
            val pArray = param.trim().split(",")
            if(pArray.size == 2 && "^[0-9]+$".toRegex().containsMatchIn(pArray[0])
                && pattern.containsMatchIn(pArray[1])) {

                val paramStart = pArray[0].toInt()
                val paramEnd = pArray[1].toInt()

                if((paramStart >= 0 && paramStart < value.length) && paramEnd > 0 && paramEnd <= value.length
                        && paramStart < paramEnd) {
                    result = value.substring(paramStart, paramEnd)
                }
            }
        } else {
            if(pattern.containsMatchIn(param) && param.toInt() < value.length) {
                result = value.substring(0, param.toInt())
            }
        }
        return result
    }

    /**
     * Any exception during decoding yields "" instead of propagating.
     */
    fun urlDecode(value: String) : String{
        var result = ""
        try {
            result = URLDecoder.decode(value)
        } catch (e: Exception) {

        }

        return result
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; any exception yields "".
     */
    fun urlEncode(value: String) : String{
        var result = ""
        try {
            result = URLEncoder.encode(value, "utf-8")
        } catch (e: Exception) {

        }

        return result

    }
}
