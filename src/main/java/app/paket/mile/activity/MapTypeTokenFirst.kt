/*
 * Subclass that keeps the Map<String, Any> type at runtime for Gson parsing.
 */
package app.paket.mile.activity

import com.google.gson.reflect.TypeToken

class MapTypeTokenFirst: TypeToken<Map<String, Any>>(){
}
