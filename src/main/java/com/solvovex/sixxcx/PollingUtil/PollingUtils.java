/*
 * Schedules a repeating alarm that starts the service cls with the given action every seconds
 * seconds, with the first start at once.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮询工具: 用 AlarmManager 每隔 seconds 秒启动一次服务
 */
public class PollingUtils {

    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Request code 0 and FLAG_UPDATE_CURRENT make a later call for the same service and action
        // reuse this PendingIntent, and setRepeating with it replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake a sleeping device. Multiplying by 1000L keeps the
        // interval in long; for example, 60 gives 60000 ms.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000L, pendingIntent);
    }
}
