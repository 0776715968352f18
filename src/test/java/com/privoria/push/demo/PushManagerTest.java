/*
 * Drives the push scheduling flow under Robolectric and checks what reaches Android. Each test
 * calls PushManager as the game would, then plays Android's part itself: androidStartsService
 * starts the DateTimeService that a start request asked for, and tick broadcasts a clock tick and
 * drains the main looper. Results are read from three places: the shadow NotificationManager, the
 * saved setFile.dat in the cache directory, and the tracker's log lines. The order is fixed:
 * schedule first, then start the service, then tick. Before each test, the service's static state
 * is wiped so that every test begins as a new process.
 */
package com.privoria.push.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jewels.match.three.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * One hour in milliseconds; 24 * HOUR is one UTC day, used to work out the next 17:00.
     */
    private static final long HOUR = 3600000L;
    /**
     * JUnit builds a new instance for each test, so these fields always point at that test's
     * application and its notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A new process: the service's static set and path are gone, as after a kill. */
    @Before
    public void processDies() throws Exception {
        // pushInfoSet is a private static, so reflection is the only way to clear it; setting it
        // to null leaves the next service start to rebuild the set from the saved file.
        Field set = DateTimeService.class.getDeclaredField("pushInfoSet");
        set.setAccessible(true);
        set.set(null, null);
        DateTimeService.path = "";
    }

    /** Android's part of startService: it starts the service that the call asked for. */
    private ServiceController<DateTimeService> androidStartsService() {
        // This takes the start intent that startService queued; if no start was requested, there
        // is no intent and the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DateTimeService.class.getName(), intent.getComponent().getClassName());
        // create runs onCreate and startCommand runs onStartCommand with flags 0 and start id 1,
        // which is the order Android uses on a first start.
        return Robolectric.buildService(DateTimeService.class, intent).create().startCommand(0, 1);
    }

    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // sendBroadcast only queues delivery on the main looper; idling the looper runs the
        // service's receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /** The saved set, an entry a row: time, title, description, icon, id, delay, countLeft. */
    private List<String[]> saved() throws Exception {
        List<String> lines = Files.readAllLines(new File(app.getCacheDir(), "setFile.dat").toPath());
        List<String[]> entries = new ArrayList<String[]>();
        // The bound i + 7 <= size drops a short tail. For example, with 16 lines, blocks start at
        // 1 and 8, then i = 15 fails because 22 > 16, giving two entries.
        for(int i = 1; i + 7 <= lines.size(); i += 7) entries.add(lines.subList(i, i + 7).toArray(new String[0]));
        return entries;
    }

    private Activity game() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private boolean tracked(String event) {
        // The tracker logs "event params" under this tag, so matching the start of the message
        // finds the event name.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModernTracker")) if(item.msg.startsWith(event)) return true;
        return false;
    }

    @Test
    public void initPushServiceStartsTheServiceWhichListensToTheClock() {
        PushManager.initPushService(app);
        ServiceController<DateTimeService> service = androidStartsService();
        // Each later call starts the running service again; it keeps its one receiver.
        PushManager.initPushService(app);
        // A second start of the same service instance, with start id 2, must not register another
        // set of receivers.
        service.startCommand(0, 2);
        // Exactly one receiver per clock action, in this order, even after two starts.
        assertEquals(List.of(Intent.ACTION_TIME_TICK, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED), clockActions());
        // Destroying the service must unregister all three receivers.
        service.destroy();
        assertEquals(List.of(), clockActions());
    }

    private List<String> clockActions() {
        List<String> actions = new ArrayList<String>();
        for(org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Only the first action of each filter is read, which is enough when each receiver
            // listens for one action.
            if(wrapper.broadcastReceiver instanceof DateTimeService.DateTimePushReceiver) actions.add(wrapper.intentFilter.getAction(0));
        }
        return actions;
    }

    @Test
    public void showPushSchedulesDelaySecondsFromNowAndKeepsAnIdAlreadyScheduled() throws Exception {
        long before = System.currentTimeMillis();
        // Arguments are: id 7, first showing in 60 seconds, repeat every 30 seconds, shown 2
        // times. The saved delay is in milliseconds, so 30 becomes 30000.
        PushManager.showPush(app, 7, 60, 30, 2, "notify_icon", "Title", "Text");
        long after = System.currentTimeMillis();
        // Same id 7 again: the first entry stays and this one is dropped, so the saved texts
        // remain "Title"/"Text".
        PushManager.showPush(app, 7, 0, 0, 1, "notify_icon", "Other", "Other");
        androidStartsService();
        List<String[]> entries = saved();
        assertEquals(1, entries.size());
        long time = Long.parseLong(entries.get(0)[0]);
        // The due time is bracketed by the clock readings taken just before and just after the
        // call, each plus 60000 ms.
        assertTrue(time >= before + 60000 && time <= after + 60000);
        assertEquals(List.of("Title", "Text", "notify_icon", "7", "30000", "2"), List.of(entries.get(0)).subList(1, 7));
    }

    @Test
    public void dueNotificationIsPostedThenMovesOnByItsDelayFromItsScheduledTime() throws Exception {
        PushManager.showPush(app, 5, 0, 60, 3, "notify_icon", "Title", "Text");
        // The entry is already in the file before the service starts.
        long scheduled = Long.parseLong(saved().get(0)[0]);
        androidStartsService();
        tick();
        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("Title", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Text", text(notification, Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("notify_icon", "drawable", app.getPackageName()), notification.icon);
        assertTrue(tracked("PUSH_SHOW"));
        String[] entry = saved().get(0);
        // The next time is counted from the scheduled time, not from the moment it was shown;
        // countLeft drops from 3 to 2.
        assertEquals(scheduled + 60000, Long.parseLong(entry[0]));
        assertEquals("2", entry[6]);
        // Not due again for a minute: nothing shows before its time.
        notifications.cancelAll();
        tick();
        assertEquals(0, posted().size());
    }

    @Test
    public void timesOneIsTheLastShowingAndZeroRepeatsForever() throws Exception {
        PushManager.showPush(app, 1, 0, 0, 1, "notify_icon", "Once", "Once");
        PushManager.showPush(app, 2, 0, 0, 0, "notify_icon", "Ever", "Ever");
        androidStartsService();
        tick();
        tick();
        tick();
        List<String[]> entries = saved();
        // The entry with countLeft 1 is gone after its showing, while the one with countLeft 0
        // stays with countLeft still 0, so zero is never counted down.
        assertEquals(1, entries.size());
        assertEquals("2", entries.get(0)[4]);
        assertEquals("0", entries.get(0)[6]);
        assertEquals(3, ShadowLog.getLogsForTag("ModernTracker").size());
    }

    @Test
    public void stopPushIdRemovesTheEntryAndIgnoresAnIdNotScheduled() throws Exception {
        PushManager.showPush(app, 8, 0, 0, 1, "notify_icon", "Kept", "Kept");
        PushManager.showPush(app, 9, 0, 0, 1, "notify_icon", "Gone", "Gone");
        PushManager.stopPushId(app, 9);
        // Stopping an id that is not scheduled must neither throw nor change the kept entry.
        PushManager.stopPushId(app, 42);
        androidStartsService();
        tick();
        tick();
        // Two ticks still give one notification: "Gone" is never shown and "Kept", with one
        // showing, is not shown again.
        assertEquals(1, posted().size());
        assertEquals("Kept", text(posted().get(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingANotificationOpensTheGameAndClearsTheNotifications() throws Exception {
        PushManager.showPush(app, 5, 0, 0, 1, "notify_icon", "Title", "Text");
        androidStartsService();
        tick();
        // send() fires the notification's PendingIntent; idling the looper lets the resulting
        // start and tracking run.
        posted().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(tracked("PUSH_CLICK"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void startAllPushesSchedulesTheTwoRemindersAtTheNext17UtcEveryFourDays() throws Exception {
        // The default locale is JVM-wide, so it is set here rather than assumed, and it carries
        // over to later tests.
        Locale.setDefault(Locale.ENGLISH);
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // Epoch milliseconds count UTC days, so minute % day is the time since UTC midnight. At
        // 20:00 UTC, today's 17:00 has passed and a day is added; at 09:30 UTC, today's 17:00 is
        // used.
        long next17 = minute - minute % (24 * HOUR) + 17 * HOUR;
        if(next17 < minute) next17 += 24 * HOUR;
        PushManager.StartAllPushes(game());
        List<String[]> entries = saved();
        assertEquals(2, entries.size());
        String[] first = entries.get(0), second = entries.get(1);
        assertEquals("101", first[4]);
        assertEquals("102", second[4]);
        long jitter1 = Long.parseLong(first[0]) - next17, jitter2 = Long.parseLong(second[0]) - next17 - 48 * HOUR;
        // The first reminder falls within four hours and a minute after next17; the second falls
        // in the same window two days later.
        assertTrue(jitter1 >= 0 && jitter1 < 4 * HOUR + 60000);
        assertTrue(jitter2 >= 0 && jitter2 < 4 * HOUR + 60000);
        assertEquals("Play with Jewels Legends right now!", first[2]);
        assertEquals("Hey, Jewels Legends is waiting for you!", second[2]);
        // 345600000 ms is four days, and countLeft 0 makes both reminders repeat indefinitely.
        for(String[] entry : entries) assertEquals(List.of("345600000", "0"), List.of(entry[5], entry[6]));
    }

    @Test
    public void showPushLifesShowsId103OnceSecondsFromNow() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // A delay of 0 seconds makes id 103 due on the first tick; the empty file afterwards shows
        // it is a single showing.
        PushManager.ShowPushLifes(game(), 0);
        androidStartsService();
        tick();
        assertEquals("You have 5 lives! Let's play right now!", text(shadowOf(notifications).getNotification(103), Notification.EXTRA_TEXT));
        assertEquals(0, saved().size());
    }

    @Test
    public void ruTexts() throws Exception {
        Locale.setDefault(new Locale("ru"));
        Activity game = game();
        PushManager.StartAllPushes(game);
        PushManager.ShowPushLifes(game, 0);
        Map<String, String> texts = new HashMap<String, String>();
        // No service is started, so all three entries are still saved; each id is mapped to its
        // description.
        for(String[] entry : saved()) texts.put(entry[4], entry[2]);
        assertEquals(Map.of("101", "Алмазная страна очень скучает! Сыграй прямо сейчас!",
                "102", "Заходи в гости к Jewels Legends!",
                "103", "У тебя снова 5 жизней! Давай сыграем прямо сейчас!"), texts);
    }

    @Test
    public void stopAllPushesRemovesTheGamesReminders() throws Exception {
        Activity game = game();
        PushManager.StartAllPushes(game);
        // Delays of 600 seconds keep these entries unshown, so only StopAllPushes can remove them;
        // id 7 is not one of the game's and must stay.
        PushManager.ShowPushLifes(game, 600);
        PushManager.showPush(app, 7, 600, 0, 1, "notify_icon", "Other", "Other");
        PushManager.StopAllPushes(game);
        List<String[]> entries = saved();
        assertEquals(1, entries.size());
        assertEquals("7", entries.get(0)[4]);
    }

    @Test
    public void aPushScheduledBeforeARestartIsShownAfterItOnce() throws Exception {
        PushManager.showPush(app, 3, 0, 0, 1, "notify_icon", "Saved", "Saved");
        // Only the file survives the simulated kill; the entry is shown after the restart because
        // the service reloads it.
        processDies();
        androidStartsService();
        tick();
        assertEquals("Saved", text(shadowOf(notifications).getNotification(3), Notification.EXTRA_TITLE));
        // Shown once: after the next restart it is gone.
        notifications.cancelAll();
        // After its one showing, the entry is no longer in the file, so a further restart has
        // nothing to show.
        processDies();
        PushManager.initPushService(app);
        androidStartsService();
        tick();
        assertEquals(0, posted().size());
    }

    @Test
    public void loadingKeepsWhatWasReadBeforeDamageAndTheFirstOfAnIdTwice() throws Exception {
        PushManager.initPushService(app);
        androidStartsService();
        tick();
        assertEquals(0, posted().size());
        // Entries due at the same time with other ids both stay.
        String entry = "0\n%s\n%s\nnotify_icon\n%d\n0\n1\n";
        Files.write(new File(app.getCacheDir(), "setFile.dat").toPath(), ("4\n" + String.format(entry, "First", "", 4)
                + String.format(entry, "Twice", "", 4) + String.format(entry, "Other", "", 5) + "damaged\n").getBytes("UTF-8"));
        processDies();
        PushManager.initPushService(app);
        androidStartsService();
        tick();
        tick();
        tick();
        // Of the entries with ids 4, 4 and 5, the second id 4 is dropped and the trailing damaged
        // line does not discard the entries read before it.
        assertEquals(2, posted().size());
        assertEquals("First", text(shadowOf(notifications).getNotification(4), Notification.EXTRA_TITLE));
        assertEquals("Other", text(shadowOf(notifications).getNotification(5), Notification.EXTRA_TITLE));
    }
}
