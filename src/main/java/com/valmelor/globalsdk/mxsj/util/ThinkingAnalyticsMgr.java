/*
 * Wraps one static ThinkingAnalyticsSDK instance. init creates it only when a server URL is set,
 * and turns on automatic tracking of install, start, end and crash events. Every other method does
 * nothing while instance is null, so calls made before init, or without a URL, are dropped.
 * Properties arrive as JSON text: an empty string means no properties, and invalid JSON is logged
 * and ignored. appTrack adds a guard that reports each event name at most once, remembered in
 * SharedPreferences.
 */
package com.valmelor.globalsdk.mxsj.util;

import android.content.Context;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.valmelor.globalsdk.mxsj.App;
import com.valmelor.globalsdk.mxsj.cons.GameCons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsMgr {
    /**
     * Null until init succeeds; every other method checks it first.
     */
    static ThinkingAnalyticsSDK instance;

    public static void init(Context context){
        // With an empty server URL the instance stays null and all tracking is off.
        if(!CommonUtil.isEmpty(GameCons.ta_server_url)){
            //实例化ThinkingAnalytics
            instance = ThinkingAnalyticsSDK.sharedInstance(context, "YOUR_TA_APP_ID", GameCons.ta_server_url);
            //开启无埋点事件收集

            List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackEventTypeList = new ArrayList();
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
            instance.enableAutoTrack(autoTrackEventTypeList);
        }

    }

    /**
     * The SharedPreferences flag is set only once instance exists, so an event raised before init
     * can still be sent later.
     */
    public static void appTrack(String eventName, String properties, long logtime) {
        //同一事件只上报一次
        String opendeventname = String.valueOf(SharedPreferencesUtils.getParam(App.getMyApplication(),eventName,""));
        // A stored "1" marks the name as sent. A missing key reads as "", so the first call tracks
        // and saves "1", and later calls are skipped.
        if(CommonUtil.isEmpty(opendeventname) && instance != null){
            track(eventName,properties, logtime);
            SharedPreferencesUtils.setParam(App.getMyApplication(),eventName,"1");

        }

    }

    public static void track(String eventName,String properties, long logtime) {
        if(instance != null) {
            JSONObject propertieJSON = null;
            try {
                // If the JSON is invalid, the JSONException is thrown here, so the event is not
                // sent at all.
                if(!properties.isEmpty()){
                    propertieJSON = new JSONObject(properties);
                }

                // A positive logtime is sent as the event time. Zero or a negative value lets the
                // SDK use its own time.
                if(logtime > 0){
                    SimpleDateFormat dfInfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    dfInfo.setTimeZone(TimeZone.getTimeZone("UTC"));//按UTC格式化

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = new Date();
                    date.setTime(logtime);
                    // Formats the epoch millis as UTC text and parses it back as UTC, so the Date
                    // passed on is the same moment whatever the device's zone.
                    Date logtimeInfo = df.parse(dfInfo.format(date));

                    if (propertieJSON == null) {
                        // An empty object is passed because the timed call takes a properties
                        // argument.
                        instance.track(eventName, new JSONObject("{}"), logtimeInfo);
                    } else {
                        instance.track(eventName, propertieJSON, logtimeInfo);
                    }
                }else{
                    if(propertieJSON == null){
                        instance.track(eventName);
                    }else{
                        instance.track(eventName,propertieJSON);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }



    //记录时长事件
    public static void timeEvent(String eventName){
        // Hands eventName to the SDK's timeEvent call; nothing happens before init.
        if(instance != null) {
            instance.timeEvent(eventName);
        }

    }

     public static void setSuperProperties(String properties){
         if(instance != null) {
             JSONObject propertieJSON = null;
             try {
                 if(!properties.isEmpty()){
                     propertieJSON = new JSONObject(properties);
                 }
             } catch (JSONException e) {
                 e.printStackTrace();
             }

             // Properties are set only when the text is non-empty and parses as JSON.
             if(propertieJSON != null){
                 instance.setSuperProperties(propertieJSON);
             }

         }

     }

    //动态公共属性
    public static void setDynamicSuperPropertiesTracker(String jsonStr){

        if(instance != null) {

            // The callback parses jsonStr again on every call, so each tracked event gets a fresh
            // copy.
            instance.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {

                @Override
                public JSONObject getDynamicSuperProperties() {
                    JSONObject propertieJSON = null;
                    try {
                        if(!jsonStr.isEmpty()){
                            propertieJSON = new JSONObject(jsonStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(propertieJSON != null){
                        // No time zone is set, so dynamicTime uses the device's default zone,
                        // unlike the UTC handling in track.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        String dynamicTime = sdf.format(new Date());

                        try {
                            propertieJSON.put("dynamicTime", dynamicTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns null when jsonStr is empty or is not valid JSON.
                    return propertieJSON;
                }
            });


        }

    }

    /**
     * Forwards the account id to the SDK's login only after init has created the instance.
     */
    public static void login(String accountId){
        if(instance != null) {
            instance.login(accountId);
        }
    }

    public static void logout(){
        if(instance != null) {
            instance.logout();
        }
    }

}
