/*
 * Carries Map<String, Any> to Gson so JSON objects parse into that type.
 */
package app.paket.mile.activity

import com.google.gson.reflect.TypeToken

class MapTypeTokenSecond: TypeToken<Map<String, Any>>(){
}
