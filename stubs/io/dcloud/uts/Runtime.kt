/*
 * Stand-in for the uni-app runtime's console, JSON and the number and text helpers that this
 * plug-in imports from it.
 */
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" ") { if (it is String) it else JSON.stringify(it) })
    }
}

object JSON {
    fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is String -> quote(value)
        is Number, is Boolean -> value.toString()
        is UTSJSONObject -> {
            val parts = ArrayList<String>()
            value.toMap().forEach { item, key -> parts.add(quote(key) + ":" + stringify(item)) }
            parts.joinToString(",", "{", "}")
        }
        is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
        else -> quote(value.toString())
    }

    private fun quote(text: String): String {
        val out = StringBuilder("\"")
        for (c in text) {
            when {
                c == '"' || c == '\\' -> out.append('\\').append(c)
                c == '\n' -> out.append("\\n")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        return out.append('"').toString()
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Any?.toString(): String = this?.toString() ?: "null"
