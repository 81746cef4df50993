/*
 * Stand-in for the uni-app runtime's UTSCallback: a function of the host's JavaScript page,
 * implemented by the host. fnJS keeps whatever the plug-in attaches to it.
 */
package io.dcloud.uts

abstract class UTSCallback {
    open var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
