/*
 * Keeps a saved schedule of local notifications and shows each one when it is due. Entries live in
 * a static sorted set plus an id-to-entry map. Both are loaded lazily from a file in the cache
 * directory and the whole file is rewritten after every change. The service registers one receiver
 * for minute-tick and clock-change broadcasts. On each broadcast the receiver takes the first
 * entry in the set, posts it if its time has passed, reports a show event, and then drops it or
 * puts it back with its time moved on by its delay. path must point at the cache directory before
 * the first load or write.
 */
package com.privoria.push.demo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.inappertising.ads.tracking.ModernTracker;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DateTimeService extends Service {

    /**
     * Ordered by PushInfo's own comparison, and the receiver only ever looks at the first element,
     * so that ordering decides which entry is checked.
     */
    private static Set<PushInfo> pushInfoSet = null;
    /**
     * Lets entries be found and removed by id, since the set is ordered by PushInfo rather than
     * keyed by id; both collections must always change together.
     */
    private static Map<Integer, PushInfo> IDintoObj = null;

    public static String path = "";
    public static String PNAME = "jewels.match.three";




    /**
     * An entry whose id is already scheduled is ignored, so calling again with the same id does
     * not replace the earlier entry's text or time; otherwise the whole set is written out at
     * once.
     */
    public static void addInfoSet(PushInfo newInfo){
       if(pushInfoSet == null){
            loadSetFromFile();
        }
        if(IDintoObj.containsKey(newInfo.id)) return;
        IDintoObj.put(newInfo.id,newInfo);
        pushInfoSet.add(newInfo);
        writeSetInFile(0);
    }
    /**
     * An unknown id does nothing and causes no file write.
     */
    public static void delInfoSet(int id){
        if(pushInfoSet == null){
            loadSetFromFile();
        }
        if(IDintoObj.containsKey(id)){
            pushInfoSet.remove(IDintoObj.get(id));
            IDintoObj.remove(id);
            writeSetInFile(0);
        }
    }
    /**
     * Writes a count line, then seven lines per entry in the order loadSetFromFile reads them. A
     * field containing a line break would shift every later field. retries is the number of extra
     * attempts after a failure.
     */
    private static void writeSetInFile(int retries){
        String FILE_NAME = path+"/setFile.dat";
        BufferedWriter writer = null;
        try {
            File myfile = new File(FILE_NAME);
            myfile.deleteOnExit();
            writer = new BufferedWriter(new FileWriter(FILE_NAME));
            StringBuilder strToWrite = new StringBuilder();
            strToWrite.append(pushInfoSet.size()+"\n");
            for(PushInfo temp : pushInfoSet){
                    strToWrite.append(temp.time+"\n");
                    strToWrite.append(temp.title+"\n");
                    strToWrite.append(temp.description+"\n");
                    strToWrite.append(temp.icon+"\n");
                    strToWrite.append(temp.id+"\n");
                    strToWrite.append(temp.delay+"\n");
                    strToWrite.append(temp.countLeft+"\n");
            }
            writer.write(strToWrite.toString());
        } catch (Exception ex) {
            if(retries > 0){
                writeSetInFile(retries-1);
            }
        } finally {
            if(writer != null) {
                try { writer.close(); } catch (Exception ex1) {}
            }
        }
    }
    /**
     * Always replaces both collections with fresh empty ones before reading, so entries held in
     * memory but not yet written are lost. A missing file leaves the schedule empty. If a line
     * fails to parse, entries read before it are kept and the rest are skipped; duplicate ids keep
     * the first occurrence.
     */
    private static void loadSetFromFile(){
        IDintoObj = new TreeMap<Integer, PushInfo>();
        String FILE_NAME = path+"/setFile.dat";
        File myfile = new File(FILE_NAME);
        pushInfoSet = new TreeSet<PushInfo>();
        if(myfile.exists()){
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(FILE_NAME));
                int nEntryCount = Integer.parseInt(reader.readLine());
                for(int i = 0; i < nEntryCount;i++){
                    PushInfo temp = new PushInfo();
                    temp.time  = Long.parseLong(reader.readLine());
                    temp.title = reader.readLine();
                    temp.description = reader.readLine();
                    temp.icon = reader.readLine();
                    temp.id = Integer.parseInt(reader.readLine());
                    temp.delay = Long.parseLong(reader.readLine());
                    temp.countLeft = Integer.parseInt(reader.readLine());
                    if(!IDintoObj.containsKey(temp.id)){
                        IDintoObj.put(temp.id,temp);
                        pushInfoSet.add(temp);
                    }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if(reader != null) {
                    try {reader.close();} catch (Exception ex1) {}
                }
            }
        }

    }
    /**
     * Held per instance, so a second start of the same service instance returns early instead of
     * registering the receiver again.
     */
    private DateTimePushReceiver dateTimeReceiver = null;

    public DateTimeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start because static fields go back to their defaults when the process is
        // restarted.
        path = getCacheDir().getPath();
        if(pushInfoSet == null) {
            loadSetFromFile();
        }
        if(dateTimeReceiver != null) return START_STICKY;
        dateTimeReceiver = new DateTimePushReceiver();
        // The time tick arrives once a minute and reaches only receivers registered in code, which
        // is why registration happens here; the other two filters catch manual clock or date
        // changes. START_STICKY asks the system to recreate the service after it is killed.
        registerReceiver(dateTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(dateTimeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        registerReceiver(dateTimeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver exists only after onStartCommand has run, hence the null check.
        if(dateTimeReceiver != null) unregisterReceiver(dateTimeReceiver);
        super.onDestroy();
    }

    public static class DateTimePushReceiver extends BroadcastReceiver
    {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("Exec Reciever!");
            if(pushInfoSet == null){
                loadSetFromFile();
            }
            if(pushInfoSet == null || pushInfoSet.size() <= 0 ) return;
            System.out.println("push Reciever!");
            // Only one entry is handled per broadcast, so with a one-minute tick at most one
            // notification is posted per minute, even when several are due.
            PushInfo pushInfo = pushInfoSet.iterator().next();
            Date currentDate = new Date();
            if(currentDate.getTime() >= pushInfo.time) {
                // Looks up the icon by drawable name; an unknown name yields 0.
                int idIcon = context.getResources().getIdentifier(pushInfo.icon, "drawable", context.getPackageName());
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(resultIntent);
                Intent intentPush = new Intent("android.intent.OPEN_PUSH_JL");
                // Tapping the notification sends this broadcast rather than opening an activity
                // directly. Request code 0 with FLAG_UPDATE_CURRENT means every notification
                // shares one PendingIntent.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder mBuilder = new Notification.Builder(context)
                        .setSmallIcon(idIcon)
                        .setContentTitle(pushInfo.title)
                        .setContentText(pushInfo.description);
                mBuilder.setContentIntent(pIntent);
                // The entry id doubles as the notification id, so a later show with the same id
                // replaces the one still on screen.
                mNotificationManager.notify(pushInfo.id, mBuilder.build());


                Map<String, String> params = new HashMap<String, String>();
                params.put("aff","whitehouse");
                params.put("pub","WGaming");
                params.put("app","match_three");
                ModernTracker.getInstance(context).sendEvent("PUSH_SHOW", params);

                // Removal must come first because addInfoSet skips any id still in the map.
                pushInfoSet.remove(pushInfo);
                IDintoObj.remove(pushInfo.id);
                writeSetInFile(0);
                // countLeft 1 marks the last show, 0 repeats without end, and larger values count
                // down. For example, times 3 is shown and becomes 2, is shown and becomes 1, is
                // shown, and is then dropped: three shows. The new time is the old time plus
                // delay, not now plus delay, so after a long gap the entry comes due again on the
                // following ticks until its time passes the present.
                if(pushInfo.countLeft != 1) {
                    pushInfo.time = pushInfo.time + pushInfo.delay;
                    if (pushInfo.countLeft != 0) {
                        pushInfo.countLeft--;
                    }
                    addInfoSet(pushInfo);
                }
            }
        }
    }
}
