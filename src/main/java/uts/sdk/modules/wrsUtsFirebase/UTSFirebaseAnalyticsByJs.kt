/*
 * Exposes each UTSFirebaseAnalytics operation under a ByJs name, and each one forwards unchanged
 * to the parent companion, so both sets of names share one cached instance.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import io.dcloud.uts.UTSJSONObject

open class UTSFirebaseAnalyticsByJs : UTSFirebaseAnalytics() {
	companion object {
		/**
		 * This value is copied once, when this companion is initialised. If the parent had no
		 * instance yet, it stays null and does not follow later changes, whereas
		 * getFirebaseAnalyticsByJs returns the current instance.
		 */
		var mFirebaseAnalytics: FirebaseAnalytics? = UTSFirebaseAnalytics.mFirebaseAnalytics;
		fun configureByJs(){
			UTSFirebaseAnalytics.configure();
		}
		fun getFirebaseAnalyticsByJs():FirebaseAnalytics? {
			return UTSFirebaseAnalytics.getFirebaseAnalytics();
		}
		fun logEventByJs(name : String, params : UTSJSONObject?) {
			UTSFirebaseAnalytics.logEvent(name, params);
		}
		fun setDefaultEventParametersByJs(params: UTSJSONObject?) {
			UTSFirebaseAnalytics.setDefaultEventParameters(params);
		}
		fun setUserPropertyByJs(name : String, value: String) {
			UTSFirebaseAnalytics.setUserProperty(name, value);
		}
		fun setUserIdByJs(userId : String){
			UTSFirebaseAnalytics.setUserId(userId);
		}
		fun setAnalyticsCollectionEnabledByJs(enable: Boolean) {
			UTSFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
		}
		fun resetAnalyticsDataByJs(){
			UTSFirebaseAnalytics.resetAnalyticsData();
		}
		fun converToBundleByJs(params : UTSJSONObject?): Bundle {
			return UTSFirebaseAnalytics.converToBundle(params);
		}
	}
}
