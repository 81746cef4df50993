/*
 * Stand-in for the uni-app runtime's UTSJSONObject and the Map that its toMap() returns: string
 * keys kept in insertion order, with only the members that this plug-in calls.
 */
package io.dcloud.uts

open class UTSJSONObject {
    private val entries = LinkedHashMap<String, Any?>()

    open operator fun get(key: String): Any? = entries[key]

    open operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    open fun toMap(): Map<String, Any?> = Map(LinkedHashMap(entries))

    override fun toString(): String = JSON.stringify(this)
}

/** A map whose forEach hands each entry over as (value, key), as JavaScript's Map does. */
class Map<K, V>(private val entries: LinkedHashMap<K, V>) {
    fun forEach(callback: (value: V, key: K) -> Unit) {
        for ((key, value) in entries) {
            callback(value, key)
        }
    }
}
