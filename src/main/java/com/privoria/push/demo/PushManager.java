/*
 * Public entry points for scheduling and cancelling the game's local notifications by id. Each
 * call first starts DateTimeService and sets its file path from the cache directory, then edits
 * the shared schedule, so the path is correct before the schedule is loaded. Delays and repeat
 * periods are given in seconds and converted to milliseconds. Ids 101 and 102 are the recurring
 * reminders and 103 is the one-shot lives notice.
 */
package com.privoria.push.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

public class PushManager {

    public static void initPushService(Context context) {
        context.getApplicationContext().startService(new Intent(context, DateTimeService.class));
    }

    /**
     * delay and repeat are seconds; times is the show count, with 0 meaning unlimited as handled
     * by the receiver. Multiplying by 1000L makes the arithmetic long, so large second counts do
     * not overflow int. Calling again with an id that is already scheduled leaves the old entry
     * untouched.
     */
    public static void showPush(Context context, int id, int delay, int repeat, int times, String iconName, String title, String description ) {
        context.getApplicationContext().startService(new Intent(context, DateTimeService.class));
        DateTimeService.path = context.getCacheDir().getPath();
        DateTimeService.addInfoSet(new PushInfo(new Date().getTime() + delay * 1000L, id, title, description, iconName, times, repeat * 1000L));
    }

    public static void stopPushId(Context context, int id) {
        context.getApplicationContext().startService(new Intent(context, DateTimeService.class));
        DateTimeService.path = context.getCacheDir().getPath();
        DateTimeService.delInfoSet(id);
    }

    public static void StartAllPushes(final Activity activity) {
        String lang = Locale.getDefault().getLanguage();
        int secPerDay = 60*60*24;
        int repeatPeriod = secPerDay*4;
        int secondPushOffset = secPerDay*2;
        int pushJitter = secPerDay/6;
        // Hour and minute come straight from epoch milliseconds with no time zone applied, so they
        // are the UTC clock time.
        int Hours = (int) ((new Date().getTime() / 1000) / 60 / 60 % 24 );
        int Mins  = (int) ((new Date().getTime() / 1000) / 60 % 60);
        // Minutes until 17:00 on that clock, wrapped to the next day once that time has passed. At
        // 15:40 this is 2*60-40 = 80; at 18:10 it is -70, and adding 1440 gives 1370.
        long minutesTo17 =  ((17 - Hours) * 60 - Mins);
        if(minutesTo17 < 0){
            minutesTo17 += 60*24;
        }
        switch(lang) {
            case "ru":
                // The first reminder fires at 17:00 plus up to 14400 s (four hours) of random
                // jitter, then every 345600 s (four days) without end. The second is offset by two
                // more days, so the two roughly alternate every two days.
                showPush(activity,101,(int)((int)(Math.random()*pushJitter) + 60*minutesTo17),repeatPeriod,0,"notify_icon","Jewels Legends","Алмазная страна очень скучает! Сыграй прямо сейчас!");
                showPush(activity,102,(int)((int)(Math.random()*pushJitter) + 60*minutesTo17 + secondPushOffset),repeatPeriod,0,"notify_icon","Jewels Legends","Заходи в гости к Jewels Legends!");
                break;
            default:
                showPush(activity,101,(int)((int)(Math.random()*pushJitter) + 60*minutesTo17),repeatPeriod,0,"notify_icon","Jewels Legends","Play with Jewels Legends right now!");
                showPush(activity,102,(int)((int)(Math.random()*pushJitter) + 60*minutesTo17 + secondPushOffset),repeatPeriod,0,"notify_icon","Jewels Legends","Hey, Jewels Legends is waiting for you!");
                break;
        }
    }

    public static void ShowPushLifes(final Activity activity, final int time) {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                String lang = Locale.getDefault().getLanguage();

                Log.d("Push","Push start time:" + time + "\nLanguage " + lang);

                switch (lang) {
                    case "ru":
                        // Times 1 makes this a single show, so the 60-second repeat never applies;
                        // time is the delay in seconds.
                        showPush(activity, 103, time, 60, 1, "notify_icon", "Jewels Legends", "У тебя снова 5 жизней! Давай сыграем прямо сейчас!");
                        break;
                    default:
                        showPush(activity, 103, time, 60, 1, "notify_icon", "Jewels Legends", "You have 5 lives! Let's play right now!");
                        break;
                }

                Log.d("Push","Push sucsesful create");
            }
        });
    }

    public static void StopAllPushes(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Only removes the entries from the schedule; notifications already on screen
                // stay.
                PushManager.stopPushId(activity, 101);
                PushManager.stopPushId(activity, 102);
                PushManager.stopPushId(activity, 103);
            }
        });

    }
}
