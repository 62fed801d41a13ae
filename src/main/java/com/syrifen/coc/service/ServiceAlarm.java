/*
 * Routes each start command by its action: set arms the alarm, cancel removes it, and the alarm
 * action runs the return sequence. Arming and cancelling both use the PendingIntent from
 * getAlarmIntent, which is how cancel finds the armed alarm. Each command ends with
 * stopSelf(startId), so no state stays in the service between commands.
 */
package com.syrifen.coc.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.syrifen.coc.manager.LaunchManager;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.lib.util.LogLib;

/**
 * Keeps one alarm, SettingsManager.getTime() seconds ahead. When it goes off with no hold saved,
 * the overlay is warned, the game is brought back and the next alarm is set.
 */
public class ServiceAlarm extends Service {
	private static final String TAG = ServiceAlarm.class.getSimpleName();

	public static final String ACTION_ALARM_SET = "com.syrifen.coc.action.ALARM_SET";
	public static final String ACTION_ALARM_CANCEL = "com.syrifen.coc.action.ALARM_CANCEL";
	public static final String ACTION_ALARM = "com.syrifen.coc.action.ALARM";
	public static final String ACTION_WARNING = "com.syrifen.coc.action.WARNING";
	public static final String ACTION_LAUNCH = "com.syrifen.coc.action.LAUNCH";

	private static final String PACKAGE_GAME = "com.supercell.clashofclans";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no branch, so the command only stops
		// the service.
		String action = intent != null ? intent.getAction() : null;
		LogLib.d(TAG, "onStartCommand >>> action : " + action);

		if (ACTION_ALARM_SET.equals(action)) {
			setAlarm();
		} else if (ACTION_ALARM_CANCEL.equals(action)) {
			getAlarmManager().cancel(getAlarmIntent());
		} else if (ACTION_ALARM.equals(action) && !SaveManager.get(this).isHold()) {
			startService(new Intent(ACTION_WARNING, null, this, ServiceFloating.class));
			Intent launch = LaunchManager.isInstalled(this, PACKAGE_GAME);
			if (launch != null) {
				startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			startService(new Intent(ACTION_LAUNCH, null, this, ServiceFloating.class));
			setAlarm();
		}

		// stopSelf(startId) stops the service only when no newer command has arrived, so
		// overlapping starts are not cut short.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void setAlarm() {
		// The seconds become milliseconds through a long multiply, so a time of 300 sets the alarm
		// 300000 ms ahead.
		long triggerAt = SystemClock.elapsedRealtime() + SettingsManager.get(this).getTime() * 1000L;
		// The same PendingIntent replaces any earlier alarm.
		getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, getAlarmIntent());
	}

	private PendingIntent getAlarmIntent() {
		return PendingIntent.getService(this, 0, new Intent(ACTION_ALARM, null, this, ServiceAlarm.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}
}
