package uts.sdk.modules.wrsUtsFirebase

/**
 * configureByJs forwards to UTSFirebase.configure, which does nothing.
 */
open class UTSFirebaseByJs : UTSFirebase() {
	companion object {
		fun configureByJs(){
			UTSFirebase.configure();
		}
	}
}
