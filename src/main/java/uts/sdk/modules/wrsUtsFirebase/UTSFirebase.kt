package uts.sdk.modules.wrsUtsFirebase

open class UTSFirebase {
	companion object {
		/**
		 * This has no body, so calling it has no effect.
		 */
		fun configure(){
		}
	}
}
