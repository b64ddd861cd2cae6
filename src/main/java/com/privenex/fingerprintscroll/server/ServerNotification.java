/*
 * Builds and posts the server's status notification. buildNotification makes a pending intent that
 * opens the main activity, creates the channel on API 26+, and hands the builder to
 * setupListeners, which adds exit and settings actions plus an activate or deactivate action
 * chosen from the server's state. Action icons come in dark or light variants, picked from the
 * status bar brightness. updateNotification posts under a fixed ID, so each call replaces the
 * previous notification.
 */
package com.privenex.fingerprintscroll.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.utils.NotifyUtil;
import com.privenex.taflib.helpers.LogHelper;

public class ServerNotification {
	public static String TAG =  ServerNotification.class.getSimpleName();
	/**
	 * The single ID used by updateNotification, so only one server notification is shown at a
	 * time.
	 */
	public static final int NOTIFICATION_ID = 100;
	private static final String CHANNEL_ID = "my_channel_01";

	/**
	 * Base for request codes: the content intent uses base+1 and the four action intents use
	 * base+3 to base+6, so each pending intent stays distinct.
	 */
	static int REQUEST_CODE_BASE = 1000;

	/**
	 * Called on each build; minimum importance, with badge, lights and vibration off, keeps the
	 * entry quiet.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createChannel() {

		Context ctx = App.getContext();

		NotificationManager mNotificationManager =
		(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// The user-visible name of the channel.
		CharSequence name = ctx.getResources().getString(R.string.app_name);

		int importance = NotificationManager.IMPORTANCE_MIN;

		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
		mChannel.setShowBadge(false);
		mChannel.enableLights(false);
		mChannel.enableVibration(false);

		mNotificationManager.createNotificationChannel(mChannel);
	}

 	public static Notification buildNotification(Context ctx, Server server, int iconRes, String title, Class mainActivity, Class serviceClass, int priority, int iconColor) {

		Intent notificationIntent = new Intent(ctx, mainActivity);
		// CLEAR_TOP with SINGLE_TOP brings back a running instance of the activity instead of
		// stacking a new one on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int requestCode = REQUEST_CODE_BASE+1;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code rather than keeping the old ones.
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(ctx, requestCode, 	notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		Notification notification;
		try {

			// Channels exist only from API 26, so older versions skip creating one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				createChannel();

			// Not ongoing and auto-cancelled, so the user can swipe it away and a tap on the body
			// dismisses it.
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(App.getContext(), CHANNEL_ID)
							.setDefaults(0)
							.setSmallIcon(iconRes)
							.setPriority(priority)
							.setContentIntent(notificationPendingIntent)
							.setContentTitle(title)
							.setOngoing(false)
							.setAutoCancel(true)
							.setColor(iconColor);

			setupListeners(ctx, server, builder,serviceClass);

			notification = builder.build();
			// Clears the show-lights flag on the built notification, matching the channel with
			// lights disabled.
			notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
		} catch (Exception e) {
			LogHelper.logx(e);
			// On any failure the method returns null, so callers must handle a missing
			// notification.
			notification = null;
		}

		return notification;
	}

	public static void updateNotification(Context ctx, Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public static void cancelAll(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}


	private static void setupListeners(Context ctx, Server server, NotificationCompat.Builder builder, Class serviceClass){
		int requestCode = REQUEST_CODE_BASE+2;


		boolean useDarkTheme = useDarkThemeNotification(ctx);
		int exitIconResId;
		int activateIconRestId;
		int deactivateIconRestId;
		int settingsIconResId;
		if(useDarkTheme) {
			exitIconResId = R.drawable.ic_notif_exit_dark;
			activateIconRestId = R.drawable.ic_notif_activate_dark;
			deactivateIconRestId = R.drawable.ic_notif_deactivate_dark;

			settingsIconResId = R.drawable.ic_notif_settings_dark;
		}else{
			exitIconResId = R.drawable.ic_notif_exit_light;
			activateIconRestId = R.drawable.ic_notif_activate_light;
			deactivateIconRestId = R.drawable.ic_notif_deactivate_light;

			settingsIconResId = R.drawable.ic_notif_settings_white;

		}

		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT;

		// Exit and settings target the service class passed in, while activate and deactivate
		// below always target ServerService; each carries KEY_FROM_NOTIFICATION set to true.
		Intent exitIntent = new Intent(ctx,serviceClass);
		exitIntent.setAction(ServerService.ACTION_UNLOAD);
		exitIntent.putExtra(ServerService.KEY_FROM_NOTIFICATION, true);
		PendingIntent pendingExitIntent = PendingIntent.getService(ctx, ++requestCode, exitIntent, flags);




		Intent settingsIntent = new Intent(ctx, serviceClass);
		settingsIntent.setAction(ServerService.ACTION_SETTINGS);
		settingsIntent.putExtra(ServerService.KEY_FROM_NOTIFICATION, true);
		PendingIntent pendingSettingsIntent = PendingIntent.getService(ctx, ++requestCode, settingsIntent, flags);

		Intent activateIntent = new Intent(ctx, ServerService.class);
		activateIntent.setAction(ServerService.ACTION_REQUEST_ACTIVATION);
		activateIntent.putExtra(ServerService.KEY_FROM_NOTIFICATION, true);
		PendingIntent pendingActivateIntent = PendingIntent.getService(ctx, ++requestCode, activateIntent, flags);

		Intent deactivateIntent = new Intent(ctx, ServerService.class);
		deactivateIntent.setAction(ServerService.ACTION_STOP_STICKY_ACTIVATION);
		deactivateIntent.putExtra(ServerService.KEY_FROM_NOTIFICATION, true);
		PendingIntent pendingDeactivateIntent = PendingIntent.getService(ctx, ++requestCode, deactivateIntent, flags);


		builder.addAction(
                exitIconResId,
                ctx.getResources().getString(R.string.notif_exit),
                pendingExitIntent
        );

        builder.addAction(
                settingsIconResId,
                ctx.getResources().getString(R.string.notif_settings),
                pendingSettingsIntent
        );

		// The toggle action is added only when activation is global or the per-app manager allows
		// the app; otherwise the notification shows just exit and settings.
		if(server.isGlobalActivation() || server.getPerappManager().isAppAllowed()) {
			// A resumed server offers deactivate, which sends ACTION_STOP_STICKY_ACTIVATION;
			// otherwise it offers activate, which sends ACTION_REQUEST_ACTIVATION.
			if(server.flags().isResumed()) {
				builder.addAction(
						deactivateIconRestId,
						ctx.getResources().getString(R.string.notif_deactivate),
						pendingDeactivateIntent
				);

			}else {

				builder.addAction(
						activateIconRestId,
						ctx.getResources().getString(R.string.notif_activate),
						pendingActivateIntent
				);

			}
		}

	}

	/**
	 * The API-level default (true below API 21) is kept only if reading the status bar value
	 * throws; otherwise a value above 125, such as 200, picks the dark icons, and 125 or less
	 * picks the light ones.
	 */
	private static boolean useDarkThemeNotification(Context ctx){
		boolean ret = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		try {
			if (NotifyUtil.getStatusBarBackgroundLightValue(ctx) > 125) {
				ret = true;
			}else{
				ret = false;
			}
		} catch (Exception ex) {
			LogHelper.logx(ex);
		}

		return ret;
	}
}
