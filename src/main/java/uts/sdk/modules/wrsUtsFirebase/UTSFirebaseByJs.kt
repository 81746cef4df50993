package uts.sdk.modules.wrsUtsFirebase

/**
 * configureByJs forwards to UTSFirebase.configure, which initialises the default Firebase app.
 */
open class UTSFirebaseByJs : UTSFirebase() {
	companion object {
		fun configureByJs(){
			UTSFirebase.configure();
		}
	}
}
