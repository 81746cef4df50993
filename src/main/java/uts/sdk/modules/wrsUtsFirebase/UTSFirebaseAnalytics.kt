/*
 * Keeps one shared FirebaseAnalytics instance, created on first use, and turns UTSJSONObject
 * parameters into Bundles for it. Every method reaches the instance through getFirebaseAnalytics.
 * When no app context exists, that instance stays null and the safe calls do nothing. logEvent and
 * setDefaultEventParameters convert their parameters with converToBundle before passing them on.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.math.BigDecimal

open class UTSFirebaseAnalytics {
	companion object {
		// 准备好 FirebaseAnalytics 实例
		fun configure(){
			getFirebaseAnalytics();
		}
		// 将 JSONObject 对象转为 Bundle 对象
		fun converToBundle(params : UTSJSONObject?): Bundle {
			var bundle : Bundle = Bundle();
			val entries = params?.toMap();
			if(entries == null){
				return bundle
			}
			// An entry with a null value is left out.
			entries.forEach(fun(value: Any?, key: String){
				if(value == null) return
				// The type is picked by a substring of the lowercased class name, and the first
				// match in this order wins. For example, java.lang.Integer gives "class
				// java.lang.integer", which matches "int".
				var kt = value.javaClass.toString().lowercase();
				if(kt.contains("string")){
					bundle.putString(key,value as String);
				} else if(kt.contains("int")){
					bundle.putInt(key, value as Int);
				}else if(kt.contains("double")){
					bundle.putDouble(key, value as Double);
				}else if(kt.contains("float")){
					bundle.putFloat(key, value as Float);
				}else if(kt.contains("long")){
					bundle.putLong(key, value as Long);
				}else if(kt.contains("bigdecimal")){
					// BigDecimal is narrowed to Float, so digits beyond float precision are lost.
					bundle.putFloat(key, (value as BigDecimal).toFloat());
				}else if(kt.contains("utsjsonobject")){
					bundle.putString(key,JSON.stringify(value));
				}else {
					// 这里统一转为string
					bundle.putString(key,JSON.stringify(value));
				};
			})
			return bundle;
		}
		var mFirebaseAnalytics: FirebaseAnalytics? = null;
		fun getFirebaseAnalytics():FirebaseAnalytics? {
			// The instance is cached only once it is non-null, so a call made before an app
			// context exists returns null and the lookup is tried again on the next call.
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = UTSAndroid.getAppContext()?.let{
					FirebaseAnalytics.getInstance(it);
				}
			}
			return mFirebaseAnalytics;
		}
		// 发送自定义事件
		fun logEvent(name : String, params : UTSJSONObject?) {
			var bundle = converToBundle(params);
			getFirebaseAnalytics()?.logEvent(name, bundle);
		}
		// 在所有事件中自动收集这些事件参数
		fun setDefaultEventParameters(params: UTSJSONObject?) {
			var bundle = converToBundle(params);
			getFirebaseAnalytics()?.setDefaultEventParameters(bundle);
		}
		// 将属性与用户关联
		fun setUserProperty(name : String, value: String) {
			getFirebaseAnalytics()?.setUserProperty(name, value);
		}
		// 设置关联用户id
		fun setUserId(userId : String){
			getFirebaseAnalytics()?.setUserId(userId);
		}
		// 设置禁用/启用数据的网络收集
		fun setAnalyticsCollectionEnabled(enable: Boolean) {
			getFirebaseAnalytics()?.setAnalyticsCollectionEnabled(enable);
		}
		// 重置用户数据
		fun resetAnalyticsData(){
			getFirebaseAnalytics()?.resetAnalyticsData();
		}
	}
}
