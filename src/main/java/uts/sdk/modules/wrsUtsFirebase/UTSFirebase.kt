package uts.sdk.modules.wrsUtsFirebase

import com.google.firebase.FirebaseApp
import io.dcloud.uts.UTSAndroid

open class UTSFirebase {
	companion object {
		/**
		 * Initialises the default Firebase app with the app context at once, as initializeApp does
		 * on the "main" dispatcher. Without an app context nothing happens.
		 */
		fun configure(){
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				FirebaseApp.initializeApp(context);
			}
		}
	}
}
