/*
 * Builds Android notifications and notification channels from UTS JSON option objects, and
 * converts Firebase RemoteMessage objects into UTSJSONObject maps. notificationNotify is the entry
 * point: it hands its params to getNotificationAndCreateChannel, which first creates the channel
 * described under "channel" and then builds the Notification described under "notification".
 * getNotification fills a NotificationCompat.Builder one optional key at a time and delegates to
 * getBitmap for images, getIconId for action icons, getNotificationStyle for expanded styles, and
 * getPendingIntent with getIntent for the tap intent. Each helper fetches the application context
 * from UTSAndroid itself and returns null or does nothing when there is none.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts the built notification under the integer id read from params.identifier; the id passes
 * through its string form, so 7 and "7" both give 7, while a string such as "7.5" makes toInt
 * throw NumberFormatException.
 */
fun notificationNotify(params: UTSJSONObject) {
    val context = UTSAndroid.getAppContext()
    if (context != null) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification and channel are built before the identifier check, so a missing
        // identifier still creates the channel but posts nothing.
        val notification = getNotificationAndCreateChannel(params)
        val identifier = params.get("identifier")
        if(identifier != null){
            notificationManager.notify("$identifier".toInt(), notification)
        }
    }
}

/**
 * Channel creation runs before the notification is built, so on Android O and later the channel
 * that the notification names can already exist when it is posted; the result is null without a
 * context or without a "notification" object.
 */
fun getNotificationAndCreateChannel(params: UTSJSONObject): Notification?{
    var context = UTSAndroid.getAppContext()
    if(context != null){
        var channel = params.get("channel") as UTSJSONObject?
        if(channel != null){
            createChannel(channel)
        }
        var notification = params.get("notification") as UTSJSONObject?
        if(notification != null){
            return getNotification(notification)
        }
    }
    return null
}

/**
 * Every key is optional and applied only when present, and numeric keys are read through their
 * string form and parsed with toInt, so an integer or an integer string both work.
 */
fun getNotification(params: UTSJSONObject): Notification?{
    var context = UTSAndroid.getAppContext()
    if(context != null){
        // The channel id is taken through a string template, so a missing channelId becomes the
        // literal id "null".
        var notificationBuilder = NotificationCompat.Builder(context, "${params.get("channelId")}")
        val visibility = params.get("visibility")
        if(visibility != null) {
            notificationBuilder.setVisibility("$visibility".toInt())
        }
        var smallIcon = params.get("smallIcon") as UTSJSONObject?
        if(smallIcon != null){
            var type = smallIcon.get("type")
            if(type != null) {
                if("$type" == "resource") {
                    // Once type is "resource", defType and name are required: the String casts
                    // throw if either is missing, and getIdentifier yields 0 for a name that does
                    // not exist.
                    val defType = smallIcon.get("defType") as String
                    val name = smallIcon.get("name") as String
                    notificationBuilder.setSmallIcon(context.getResources()
                                .getIdentifier(name,
                                    defType,
                                    context.getPackageName()))
                }
            }
        }
        var progress = params.get("progress") as UTSJSONObject?
        if(progress != null){
            // max and progress go through toInt, while indeterminate is cast straight to Boolean
            // and throws if it is absent.
            val max = "${progress.get("max")}".toInt()
            val now = "${progress.get("progress")}".toInt()
            val indeterminate = progress.get("indeterminate") as Boolean
            notificationBuilder.setProgress(max, now, indeterminate)
        }

        var autoCancel = params.get("autoCancel") as Boolean?
        if(autoCancel != null) {
            notificationBuilder.setAutoCancel(autoCancel)    
        }

        var priority = params.get("priority")
        if(priority != null) {
            notificationBuilder.setPriority("$priority".toInt())    
        }

        var contentTitle = params.get("contentTitle")
        if(contentTitle != null) {
            notificationBuilder.setContentTitle("$contentTitle")
        }

        var contentText = params.get("contentText")
        if(contentText != null) {
            notificationBuilder.setContentText("$contentText")   
        }
        
        var largeIcon = params.get("largeIcon") 
        if(largeIcon != null) {
            // largeIcon is an http URL or a local path; getBitmap fetches it on the calling
            // thread, and a load that fails leaves the large icon unset.
            var bitmap = getBitmap("$largeIcon") 
            if(bitmap != null){
                notificationBuilder.setLargeIcon(bitmap)   
            }
        }
        
        var color = params.get("color") 
        if(color != null) {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name and
            // throws IllegalArgumentException for anything else.
            notificationBuilder.setColor(Color.parseColor("$color"))
        }
        


        var actions = params.get("actions") as UTSArray<UTSJSONObject>?
        if(actions != null) {
            // An action is added only when icon, action, title, requestCode and flags are all
            // present; any other entry is skipped without notice.
            for (i in 0 until actions.length.toInt()) {
                var member = actions[i]
                var action = member.get("action")
                var title = member.get("title")
                var requestCode = member.get("requestCode") 
                var flags = member.get("flags") 
                // getIconId returns 0 rather than null for a resource name that does not resolve,
                // so such an action passes the check below with icon id 0.
                var iconId = getIconId(member, "icon")
                if(iconId != null && action != null && title != null && requestCode != null && flags!= null){
                    var intent = Intent()
                    var extra = member.get("extra") as UTSJSONObject?
                    if(extra != null) {
                        // Extras keep their type for strings, Int, Double and Float as reported by
                        // UTSAndroid.typeof; every other value is stored as its string form.
                        extra.toMap().forEach{ value, key ->
                            if(UTSAndroid.`typeof`(value) == "string"){
                                intent.putExtra(key, value as String)    
                            } else if(UTSAndroid.`typeof`(value) == "Int"){
                                intent.putExtra(key, value as Int)    
                            } else if(UTSAndroid.`typeof`(value) == "Double"){
                                intent.putExtra(key, value as Double)    
                            } else if(UTSAndroid.`typeof`(value) == "Float"){
                                intent.putExtra(key, value as Float)    
                            } else {
                                intent.putExtra(key, "$value")    
                            }    
                        }
                    }
                    intent.setAction("$action")
                    // The request code tells apart broadcasts that share an action, and flags go
                    // to the platform as given; on apps targeting Android 12 or later the platform
                    // rejects flags carrying neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
                    var pendingIntent = PendingIntent.getBroadcast(context, "$requestCode".toInt(), intent, "$flags".toInt())
                    // The intent has only an action and no component, so the tap reaches whichever
                    // receivers registered for that action.
                    notificationBuilder.addAction(iconId, title as String, pendingIntent)
                }
            }
        }
        var style = params.get("style") as UTSJSONObject?
        if(style != null) {
            // An unknown style type, or a bigPicture whose image fails to load, leaves the builder
            // without a style.
            var notificationStyle = getNotificationStyle(style)
            if(notificationStyle != null){
                notificationBuilder.setStyle(notificationStyle)   
            }
        }
        var contentIntent = params.get("contentIntent") as UTSJSONObject?
        if(contentIntent != null) {
            var pendingIntent = getPendingIntent(contentIntent)
            if(pendingIntent != null){
                notificationBuilder.setContentIntent(pendingIntent)   
            }
        }

        var customContentView = params.get("customContentView") as UTSJSONObject?
        if(customContentView != null) {
            var id = customContentView.get("id")
            if(id != null) {
                // The layout is looked up by name from id, and one RemoteViews instance serves as
                // both the collapsed and the expanded custom view, so every setting below appears
                // in both.
                val mRemoteViews = RemoteViews(context.getPackageName(),
                                context.getResources()
                                        .getIdentifier(id as String,
                                                "layout",
                                                context.getPackageName()))
                notificationBuilder.setCustomBigContentView(mRemoteViews)  
                notificationBuilder.setCustomContentView(mRemoteViews)  
                var datas = customContentView.get("datas") as UTSArray<UTSJSONObject>?
                if(datas != null) {
                    for (i in 0 until datas.length.toInt()) {
                        var member = datas[i]
                        var settingType = member.get("settingType")
                        var idName = member.get("id")
                        if(settingType != null && idName != null){
                            // The view id is resolved by name and is 0 when the layout defines no
                            // such id.
                            val customId = context.getResources()
                                    .getIdentifier(idName as String,
                                            "id",
                                            context.getPackageName())
                            // Entries whose settingType matches none of the branches below are
                            // ignored.
                            when(settingType as String){
                                "setProgressBar" -> {
                                    var max = member.get("max") 
                                    var progress = member.get("progress") 
                                    var indeterminate = member.get("indeterminate") 
                                    if(max != null && progress != null && indeterminate != null) {
                                        // All three values are required; indeterminate must be a
                                        // real Boolean, while max and progress may be numbers or
                                        // numeric strings.
                                        mRemoteViews.setProgressBar(customId, "${max}".toInt(), "${progress}".toInt(), indeterminate as Boolean)
                                    }
                                }
                                "setTextViewText" -> {
                                   var text = member.get("text") 
                                   if(text != null) {
                                     mRemoteViews.setTextViewText(customId,text as String)
                                   }
                                }
                                "setTextColor" -> {
                                   var color = member.get("color") 
                                   if(color != null) {
                                     mRemoteViews.setTextColor(customId,Color.parseColor(color as String))
                                   }
                                }
                                "setImageViewBitmap" -> {
                                   var url = member.get("url") 
                                   if(url != null) {
                                       // The image is fetched synchronously, exactly as the large
                                       // icon is, and a null result leaves the view unchanged.
                                       var bitmap = getBitmap(url as String)
                                       if(bitmap != null){
                                            mRemoteViews.setImageViewBitmap(customId,bitmap)  
                                       }
                                   }
                                }
                                "setOnClickPendingIntent" -> {
                                    var action = member.get("action")
                                    var requestCode = member.get("requestCode") 
                                    var flags = member.get("flags") 
                                    if(action != null && requestCode != null && flags!= null){
                                        var intent = Intent()
                                        intent.setAction(action as String)
                                        // Clicks on this view are sent the same way as action
                                        // buttons, as a broadcast of the given action with the
                                        // caller's request code and flags.
                                        var pendingIntent = PendingIntent.getBroadcast(context, "$requestCode".toInt(), intent, "$flags".toInt())
                                        mRemoteViews.setOnClickPendingIntent(customId, pendingIntent)   
                                    }
                                }
                            }
                        }
                    }
                }
            }    
        }
        // Building comes first because flags are then assigned, not merged: they replace what the
        // builder set, so autoCancel's FLAG_AUTO_CANCEL (16) is lost if flags is 2
        // (FLAG_ONGOING_EVENT).
        val notification = notificationBuilder.build()
        var flags = params.get("flags")
        if(flags != null) {
            notification.flags = "$flags".toInt()    
        }
        return notification
    }
    return null
}


/**
 * Chooses an expanded style by params.type; the title and summary keys are shared by all three
 * kinds.
 */
fun getNotificationStyle(params: UTSJSONObject): NotificationCompat.Style?{
    var bigContentTitle = params.get("bigContentTitle")
    var summaryText = params.get("summaryText")
    // A missing type becomes the string "null" here, matches no branch, and so gives no style.
    when("${params.get("type")}"){
        "bigText" -> {
            // bigText may be absent, in which case the style carries no expanded text.
            var style = NotificationCompat.BigTextStyle().bigText(params.get("bigText") as String?)
            if(bigContentTitle != null) style.setBigContentTitle("$bigContentTitle")
            if(summaryText != null) style.setSummaryText("$summaryText")
            return style
        }
        "bigPicture" -> {
            // Loaded as largeIcon is; a picture that can't be loaded gives no style.
            var picture = params.get("picture")
            var bitmap = if(picture != null) getBitmap("$picture") else null
            if(bitmap != null) {
                var style = NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                if(bigContentTitle != null) style.setBigContentTitle("$bigContentTitle")
                if(summaryText != null) style.setSummaryText("$summaryText")
                return style
            }
        }
        "inbox" -> {
            var style = NotificationCompat.InboxStyle()
            var lines = params.get("lines") as UTSArray<String>?
            if(lines != null) {
                for (i in 0 until lines.length.toInt()) {
                    // Each line is turned into its string form before it is added, so non-string
                    // entries show as text.
                    style.addLine("${lines[i]}")
                }
            }
            if(bigContentTitle != null) style.setBigContentTitle("$bigContentTitle")
            if(summaryText != null) style.setSummaryText("$summaryText")
            return style
        }
    }
    // Any other type gives no style.
    return null
}



/**
 * Produces the activity PendingIntent that opens when the notification body is tapped, always with
 * FLAG_IMMUTABLE, so the receiving side cannot change the intent; the result is null without a
 * context or an "intent" object.
 */
fun getPendingIntent(params: UTSJSONObject): PendingIntent?{
    var context = UTSAndroid.getAppContext()
    if(context != null){
        var intent = params.get("intent") as UTSJSONObject?
        if(intent != null) {
            // Android does not compare extras when it matches PendingIntents, so the request code is
            // taken from the whole intent, extras included: content intents that differ only in
            // extras get PendingIntents of their own.
            val launchIntent = getIntent(intent)
            return PendingIntent.getActivity(context, launchIntent.toUri(0).hashCode(), launchIntent, PendingIntent.FLAG_IMMUTABLE)
        }
    }
    return null
}


/**
 * Builds the Intent in layers: it starts from the launch intent of pkg when one resolves,
 * otherwise from an empty Intent, and then applies flags, action, categories, data, component and
 * extras in that order.
 */
fun getIntent(params: UTSJSONObject): Intent{
    var pkg = params.get("pkg")
    var intent: Intent? = null
    if(pkg != null) {
        var context = UTSAndroid.getAppContext()
        if(context != null){
            // getLaunchIntentForPackage returns null when the package is not installed, not
            // visible, or has no launcher activity, which falls back to the empty Intent.
            intent = context.getPackageManager().getLaunchIntentForPackage("$pkg")     
        }
    }
    if(intent == null){
        intent = Intent()
    }
    var flagValue = params.get("flags")
    if(flagValue != null) {
        // addFlags ORs the given value onto any flags that the launch intent already carries
        // instead of replacing them.
        intent.addFlags("$flagValue".toInt())    
    }
    
    var action = params.get("action")
    if(action != null) {
        intent.setAction("$action")     
    }

    var categorys = params.get("categorys") as UTSArray<String>?
    if(categorys != null) {
        for (i in 0 until categorys.length.toInt()) {
            // Categories add up, so those of the launch intent stay alongside the ones listed
            // here.
            intent.addCategory(categorys[i])    
        }     
    }
    var data = params.get("data") 
    if(data != null) {
        intent.setData(Uri.parse("$data"))
    }
    // The component package defaults to this app's package, and className.packageName overrides
    // it; setClassName replaces any component that the launch intent had.
    var className = params.get("className") as UTSJSONObject?
    if(className != null){
        var context = UTSAndroid.getAppContext()
        var packageName = "" 
        if(context != null){
          packageName = context.getPackageName()
        }    
        var componentPackage = className.get("packageName")
        if(componentPackage != null){
            packageName = "$componentPackage"    
        }
        var componentClass = className.get("className")
        if(componentClass != null){
          intent.setClassName(packageName,  "$componentClass") 
        }
    }
    var extra = params.get("extra") as UTSJSONObject?
    if(extra != null) {
        // The same typed copy as for action extras: strings, Int, Double and Float keep their
        // type, and anything else is stored as a string.
        extra.toMap().forEach{ value, key ->
            if(UTSAndroid.`typeof`(value) == "string"){
                intent.putExtra(key, value as String)    
            } else if(UTSAndroid.`typeof`(value) == "Int"){
                intent.putExtra(key, value as Int)
            } else if(UTSAndroid.`typeof`(value) == "Double"){
                intent.putExtra(key, value as Double)    
            } else if(UTSAndroid.`typeof`(value) == "Float"){
                intent.putExtra(key, value as Float)      
            } else {
                intent.putExtra(key, "$value")    
            }    
        }
    }
    return intent
}


/**
 * A channel is created only on Android O and later, and only when no channel with that id exists,
 * so later calls with changed options leave an existing channel untouched.
 */
fun createChannel(params: UTSJSONObject){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        var context = UTSAndroid.getAppContext()
        if(context != null){
            var notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = params.get("channelId")
            if(channelId != null) {
                var channelIdText = "$channelId" 
                var channel =  notificationManager.getNotificationChannel(channelIdText)
                if(channel == null) {
                    // channelName is required once a new channel is made; the cast throws if it is
                    // missing or not a string.
                    var name = params.get("channelName") as String
                    var importance = params.get("importance") 
                    // Importance defaults to IMPORTANCE_HIGH unless the caller supplies a level.
                    var importanceLevel: Int = NotificationManager.IMPORTANCE_HIGH
                    if(importance != null) {
                        importanceLevel = "$importance".toInt()   
                    }
                    channel = NotificationChannel(channelIdText, name, importanceLevel)
                    var lockscreenVisibility = params.get("lockscreenVisibility")
                    if(lockscreenVisibility != null) {
                        channel.setLockscreenVisibility("$lockscreenVisibility".toInt())    
                    }
                    var description = params.get("description")
                    if(description != null) {
                        channel.setDescription("$description")    
                    }

                    var vibration = params.get("vibration") as UTSJSONObject?
                    if(vibration != null) {
                        var enable = vibration.get("enable")
                        var pattern = vibration.get("pattern") as UTSArray<Number>?
                        if(enable != null) {
                            channel.enableVibration(enable as Boolean) 
                        }
                        if(pattern != null) {
                            // Pattern numbers become milliseconds in Android's off/on order, so
                            // [0, 200, 100, 200] means start at once, vibrate 200, pause 100,
                            // vibrate 200.
                            var vibrationPattern = LongArray(pattern.length.toInt()){pattern[it].toLong()}
                            channel.setVibrationPattern(vibrationPattern)    
                        }
                    }

                    var sound = params.get("sound") as UTSJSONObject?
                    if(sound != null) {
                        var url = sound.get("url") 
                        if(url != null) {
                            var soundUrl = "$url" 
                            if (soundUrl.startsWith("http") || soundUrl.startsWith("/")) {
                            } else {
                                //处理非http开头，不以/开头的情况;raw文件夹
                                var rawId = getRawResourceId(soundUrl)
                                if (rawId != null) {
                                    soundUrl = "android.resource://${context.getPackageName()}/${rawId}"
                                } else {
                                    // When no raw resource matches, soundUrl keeps the bare name
                                    // and is still parsed and set as the sound below.
                                    console.log("raw 文件夹下不存在文件:" + soundUrl)
                                }
                            }
                            channel.setSound(Uri.parse(soundUrl), Notification.AUDIO_ATTRIBUTES_DEFAULT)    
                        }
                    }

                    var lightColor = params.get("lightColor") 
                    if(lightColor != null) {
                        channel.setLightColor(Color.parseColor("$lightColor")) 
                    }

                    // Settings are all applied before this call because the platform fixes most of
                    // a channel's behaviour once it has been created.
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }      
    }
}


/**
 * Returns the resource id for the icon object stored under key when its type is "resource"; other
 * types, or a missing object, give null.
 */
fun getIconId(model: UTSJSONObject,key: String): Int?{
    var context = UTSAndroid.getAppContext()
    if(context != null){
        var icon = model.get(key) as UTSJSONObject?
        if(icon != null){
            var type = icon.get("type")
            if(type != null) {
                if(type as String == "resource") {
                    val defType = icon.get("defType") as String
                    val name = icon.get("name") as String
                    // getIdentifier returns 0 for an unknown name, and that 0 is returned as is,
                    // not turned into null.
                    return context.getResources().getIdentifier(name, defType, context.getPackageName())    
                }
            }
        }
    }
    return null
}

/**
 * Maps a file name in res/raw, without extension, to its resource id, or to null when there is
 * none.
 */
fun getRawResourceId(name: String): Int? { 

    var context = UTSAndroid.getAppContext()
    if (context != null) {
      	val loc = context.getResources().getIdentifier(name, "raw", context.getPackageName())
        // getIdentifier returns 0 when no such resource exists
        return if (loc != 0) loc else null
    }
    return null
}


/**
 * Loads an image either over the network or from the local file system, returning null when
 * decoding or the download fails.
 */
fun getBitmap(url: String): Bitmap?{
    var bitmap:Bitmap? = null
    // The "http" prefix covers https URLs as well; the download runs on the calling thread.
    if (url.startsWith("http")) {
        var connection:HttpURLConnection? = null
        var inputStream:InputStream? = null
        var bufferedInputStream:BufferedInputStream? = null
        try {
            
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connect()
            inputStream = connection.getInputStream()
            // The default buffer size, since the server may send no content length.
            bufferedInputStream = BufferedInputStream(inputStream)
            bitmap = BitmapFactory.decodeStream(bufferedInputStream)
        } catch (error: Exception) {
            // a failed download leaves bitmap null
        } finally {
            inputStream?.close()
            connection?.disconnect()
        }
    } else {
        var filepath: String = if (url.startsWith("file://")) url.substring(7) else url
        bitmap = BitmapFactory.decodeFile(filepath)
    }
    return bitmap
}

//转为自定义的JSON结构
fun RemoteMessageToJSON(model: RemoteMessage?): UTSJSONObject?{
    // A null message gives null; otherwise the fields are copied one by one, under the names of
    // their getters, into a new object.
    if(model != null){
        var realValue:UTSJSONObject = UTSJSONObject()
        realValue.set("messageId", model.getMessageId())
        realValue.set("messageType", model.getMessageType())
        var data = model.getData()
        var dataObj = UTSJSONObject()
        // The data payload is a map of strings, copied entry by entry into its own UTSJSONObject.
        for ((item,value) in data) {
            dataObj.set(item, value)
        }
        realValue.set("data", dataObj)
        // The nested notification is null when the message carries only data.
        realValue.set("notification", NotificationToJSON(model.getNotification()))
        realValue.set("from", model.getFrom())
        realValue.set("collapseKey", model.getCollapseKey())
        realValue.set("originalPriority", model.getOriginalPriority())
        realValue.set("priority", model.getPriority())
        realValue.set("senderId", model.getSenderId())
        realValue.set("sentTime", model.getSentTime())
        realValue.set("to", model.getTo())
        realValue.set("ttl", model.getTtl())
        return realValue
    }
    return null
}


/**
 * Copies the title, body, click action, channel id and event time of a message's notification
 * block, or gives null when the message has none.
 */
fun NotificationToJSON(model: RemoteMessage.Notification?): UTSJSONObject?{
    if(model != null){
        var realValue:UTSJSONObject = UTSJSONObject()
        realValue.set("body",model.getBody())
        realValue.set("clickAction",model.getClickAction())
        realValue.set("title",model.getTitle())
        realValue.set("channelId",model.getChannelId())
        realValue.set("eventTime",model.getEventTime())
        return realValue
    }
    return null
}
