package com.privoria.push.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jewels.match.three.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the game's part, calling PushManager as its scripts do, and prints what Android
 * shows. Run it with mvn -q test -Dtest=PushExample; the plain test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PushManager.initPushService(game);
        PushManager.StartAllPushes(game);
        PushManager.ShowPushLifes(game, 0);

        // Android's part: it starts the service and delivers a clock tick.
        Robolectric.buildService(DateTimeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("Posted: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The player taps it.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The tap opened: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PushManager.StopAllPushes(game);
    }
}
