/*
 * Stand-in for the uni-app runtime's UTSArray: a list with JavaScript's length and push.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}
