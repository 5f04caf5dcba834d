// Stand-in for React Native's argument maps and arrays: plain Java collections behind the bridge's
// ReadableMap / WritableMap / WritableArray types.
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    /** As the Java original, seen from Kotlin as a map of platform (not-null) values. */
    fun toHashMap(): HashMap<String, Any>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
}

interface WritableArray {
    fun pushString(value: String?)
    fun pushInt(value: Int)
    fun pushMap(map: WritableMap?)
    fun toArrayList(): ArrayList<Any?>
}

/** A map of JSON-like values (nested maps as ReadableMap or Map). */
class WritableNativeMap(private val values: MutableMap<String, Any?> = HashMap()) : WritableMap {
    override fun getString(name: String) = values.getValue(name) as String?
    override fun getBoolean(name: String) = values.getValue(name) as Boolean
    @Suppress("UNCHECKED_CAST")
    override fun getMap(name: String): ReadableMap? = when (val value = values.getValue(name)) {
        is Map<*, *> -> WritableNativeMap((value as Map<String, Any?>).toMutableMap())
        else -> value as ReadableMap?
    }
    @Suppress("UNCHECKED_CAST")
    override fun toHashMap() = HashMap(values.mapValues { (_, v) -> if (v is ReadableMap) v.toHashMap() else v }) as HashMap<String, Any>
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
}

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()
    override fun pushString(value: String?) { values.add(value) }
    override fun pushInt(value: Int) { values.add(value) }
    override fun pushMap(map: WritableMap?) { values.add(map) }
    override fun toArrayList() = ArrayList(values.map { if (it is ReadableMap) it.toHashMap() else it })
}

object Arguments {
    fun createMap(): WritableMap = WritableNativeMap()
    fun createArray(): WritableArray = WritableNativeArray()
}
