/*
 * Turns a finished string Task into a UTSJSONObject for the callback. It holds flag true with the
 * result as token, or flag false with the exception text as msg, and it is dropped when no
 * callback is set.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

open class UTSOnCompleteListener : OnCompleteListener<String> {
	open var callback : ((res:UTSJSONObject) -> Unit)? = null;
	override fun onComplete(task : Task<String>) {
		var data = UTSJSONObject();
		if (task.isSuccessful) {
			data.set("flag",true);
			data.set("token",task.getResult());
		} else {
			data.set("flag",false);
			data.set("msg",task.exception.toString());
		}
		if (callback != null) {
			callback?.invoke(data);
		}
	}
}
