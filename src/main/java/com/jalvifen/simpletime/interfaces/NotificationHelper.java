/*
 * Builds and posts the app's status-bar notifications and removes them again. showNotification
 * first makes sure the notification channel exists on Android O and later. It then picks a layout
 * per type: a title and text mostly taken from the caller's Bundle, a tinted circular large icon,
 * and PendingIntents that either open MainActivity on a target screen or broadcast a confirm or
 * deny choice to STNotificationBroadcastReceiver. Each notification is posted under a tag and id
 * pair, and cancelNotification rebuilds such a tag to remove a matching active entry.
 */
package com.jalvifen.simpletime.interfaces;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.main.MainActivity;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.STNotificationBroadcastReceiver;
import com.jalvifen.simpletime.model.Stamp;

import java.util.List;

public class NotificationHelper
{
	//MARK: enum
	public enum NotificationType
	{
		EDIT_TRACK,
		DELETE_TRACK,
		CONFIRM_JOB,
		CONFIRM_EDIT_REQUEST,
		DENY_EDIT_REQUEST,
		FIRED_JOB,
		REMAINDER_EXIT,
		REMAINDER_START_SHIFT,
		REMAINDER_END_SHIFT,
		EMPLOYEE_CLOCK_IN,
		EMPLOYEE_CLOCK_OUT,
		EMPLOYEE_CONFIRM_JOB,
		CONFIRM_ADJUSTMENT_REQUEST,
		CONFIRM_DELETE_ADJUSTMENT_REQUEST
	}

	//MARK: properties
	private static String channelId = "2";
	private static String channelName = "Batch Time";
	/**
	 * Incremented on every showNotification call, but its value is the posted id only for the
	 * types that keep it: CONFIRM_EDIT_REQUEST, DENY_EDIT_REQUEST, EMPLOYEE_CONFIRM_JOB,
	 * REMAINDER_EXIT and FIRED_JOB. It restarts at 1 with each process.
	 */
	private static int notificationCounter = 1;

	//MARK: notifications
	private static int getNotificationGroup(NotificationType _type)
	{
		// Maps a type to the id used when cancelling. For the types listed, it equals the fixed id
		// that showNotification posts them under; for example, EDIT_TRACK gives 2 and both
		// reminder types give 4. Every other type yields 0.
		switch (_type)
		{
			case CONFIRM_JOB:
				return 1;
			case EDIT_TRACK:
				return 2;
			case DELETE_TRACK:
				return 3;
			case REMAINDER_START_SHIFT:
			case REMAINDER_END_SHIFT:
				return 4;
			case CONFIRM_ADJUSTMENT_REQUEST:
				return 6;
			default:
				return 0;

		}
	}

	/**
	 * Can return null when the service is unavailable, so callers check the result before using
	 * it.
	 */
	private static NotificationManager getNotificationManager(Context _context)
	{
		return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Opens MainActivity on its time tracker screen for the given job; the reminder cases add the
	 * data Bundle afterwards.
	 */
	private static Intent createMainActivityIntent(Context _context, String _jobID)
	{
		Intent mainIntent = new Intent(_context, MainActivity.class);
		mainIntent.setAction("simple_time.action.notification");
		mainIntent.putExtra("target", "timeTracker");
		mainIntent.putExtra("jobID", _jobID);
		return mainIntent;
	}

	/**
	 * Produces a 192 by 192 icon. The work drawable is scaled to that size without filtering, a
	 * same-size ARGB_8888 square is filled with _color, the two are passed to
	 * CommonUtils.overlayBitmap, and the result is cropped to a circle.
	 */
	private static Bitmap createLargeIcon(Context _context, int _color)
	{
		int targetSize = 192;

		Bitmap background = BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_work);
		Bitmap resizedBackground = Bitmap.createScaledBitmap(background, targetSize, targetSize, false);

		// The scaled icon is already 192 pixels wide, so this yields 192; max only keeps the
		// square at least the target size.
		int backgroundSize = Math.max(resizedBackground.getWidth(), targetSize);

		Bitmap backgroundBitmap = Bitmap.createBitmap(backgroundSize, backgroundSize, Bitmap.Config.ARGB_8888);
		backgroundBitmap.eraseColor(_color);

		Bitmap newBitmap = CommonUtils.overlayBitmap(backgroundBitmap, resizedBackground);
		newBitmap = CommonUtils.circleCrop(newBitmap);

		return newBitmap;
	}

	/**
	 * _data must be non-null for every type except FIRED_JOB, because every other branch reads
	 * values from it. On O and later, the method returns without posting if the
	 * NotificationManager is unavailable.
	 */
	public static void showNotification(Context _context, NotificationType _type, Bundle _data)
	{
		//create channel
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Called before any other use of your app's NotificationChannel.
			NotificationManager notificationManager = getNotificationManager(_context);
			if (notificationManager == null)
				return;
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			// The channel is created only when the lookup finds none, so changing channelName or
			// importance here has no effect where the channel already exists.
			if (notificationChannel == null)
			{
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationChannel.setDescription("description");
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		//setup
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, channelId);
		// Every call uses up a counter value, even when the case below replaces it with a fixed
		// id.
		int notificationId = notificationCounter++;
		String title = "";
		String content = "";
		// Stays null for CONFIRM_EDIT_REQUEST, DENY_EDIT_REQUEST, REMAINDER_EXIT and FIRED_JOB, so
		// those are posted by id alone.
		String notificationTag = null;
		switch (_type)
		{
			case EDIT_TRACK:
			case DELETE_TRACK:
			{
				// The fixed id plus a tag built from the job and notificationID means a repeat for
				// the same pair replaces the shown entry, while different pairs coexist. For
				// example, DELETE_TRACK with job j1 and notificationID 7 gives tag
				// DELETE_TRACK-j1-7 under id 3; missing values become "" and -1.
				notificationId = (_type == NotificationType.EDIT_TRACK) ? 2 : 3;
				String jobID = _data.getString("jobID", "");
				long notificationID = _data.getLong("notificationID", -1);
				notificationTag = String.format("%s-%s-%s", _type.name(), jobID, notificationID);

				String action = "simple_time.action.notification.confirm_track";
				if (_type == NotificationType.DELETE_TRACK)
					action = "simple_time.action.notification.confirm_delete_shift";

				// Confirm and deny share the action chosen above and are routed explicitly to
				// STNotificationBroadcastReceiver by setClass. The whole _data Bundle travels as
				// an extra, so the receiver gets jobID and notificationID back.
				Intent confirmIntent = new Intent(action);
				confirmIntent.putExtra("confirm", true);
				confirmIntent.putExtra("data", _data);
				confirmIntent.setClass(_context, STNotificationBroadcastReceiver.class);
				// Confirm and deny use an even and an odd request code derived from the tag. Their
				// intents differ only in extras, which Intent.filterEquals ignores, so sharing a code
				// would merge them into one PendingIntent.
				int trackRequestCode = notificationTag.hashCode() * 2;
				PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(_context, trackRequestCode, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent denyIntent = new Intent(action);
				denyIntent.putExtra("confirm", false);
				denyIntent.putExtra("data", _data);
				denyIntent.setClass(_context, STNotificationBroadcastReceiver.class);
				PendingIntent denyPendingIntent = PendingIntent.getBroadcast(_context, trackRequestCode + 1, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent mainIntent = new Intent(_context, MainActivity.class);
				mainIntent.setAction("simple_time.action.notification");
				mainIntent.putExtra("data", _data);
				mainIntent.putExtra("target", "notifications");
				// Request code 3 is shared by the MainActivity intents of several types. With
				// FLAG_UPDATE_CURRENT, an equal intent under the same code updates the single
				// PendingIntent, so its extras become those of the latest such notification.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 3, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				title = _data.getString("title");
				content = _data.getString("content", "");

				// setColor always receives the theme primary color; only the large icon's
				// background takes the caller's color.
				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setSmallIcon(R.drawable.ic_work);
				builder.addAction(R.drawable.ic_confirm, _context.getString(R.string.confirm), confirmPendingIntent);
				builder.addAction(R.drawable.ic_cancel, _context.getString(R.string.deny), denyPendingIntent);
				builder.setContentIntent(mainPendingIntent);
				builder.setColor(defaultColor);
				builder.setLargeIcon(largeIcon);
				break;
			}
			case CONFIRM_EDIT_REQUEST:
			case DENY_EDIT_REQUEST:
			{

				// Information only: there are no action buttons, and tapping opens the
				// notifications screen with the data attached.
				title = _data.getString("title");
				content = _data.getString("content", "");

				Intent mainIntent = new Intent(_context, MainActivity.class);
				mainIntent.setAction("simple_time.action.notification");
				mainIntent.putExtra("data", _data);
				mainIntent.putExtra("target", "notifications");
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 3, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setSmallIcon(R.drawable.ic_work);
				builder.setContentIntent(mainPendingIntent);
				builder.setColor(defaultColor);
				builder.setLargeIcon(largeIcon);
				break;
			}
			case CONFIRM_JOB:
			{
				String jobID = _data.getString("jobID", "");
				notificationTag = String.format("%s-%s", _type.name(), jobID);
				// Id 1 combined with a per-job tag keeps at most one invitation per job on screen.
				notificationId = 1;

				// As for tracks, the request codes come from the tag, so each invitation keeps its own
				// extras.
				int jobRequestCode = notificationTag.hashCode() * 2;
				Intent confirmIntent = new Intent("simple_time.action.notification.confirm_job");
				confirmIntent.putExtra("confirm", true);
				confirmIntent.putExtra("data", _data);
				confirmIntent.setClass(_context, STNotificationBroadcastReceiver.class);
				PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(_context, jobRequestCode, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// Here confirm and deny use different actions, and each is still given its own
				// even or odd request code.
				Intent denyIntent = new Intent("simple_time.action.notification.deny_job");
				denyIntent.putExtra("confirm", false);
				denyIntent.putExtra("data", _data);
				denyIntent.setClass(_context, STNotificationBroadcastReceiver.class);
				PendingIntent denyPendingIntent = PendingIntent.getBroadcast(_context, jobRequestCode + 1, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent mainIntent = new Intent(_context, MainActivity.class);
				mainIntent.setAction("simple_time.action.notification");
				// Unlike the other cases, this intent carries no extras, so tapping only opens
				// MainActivity.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 3, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				title = _data.getString("title");
				content = _data.getString("content", "");

				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setSmallIcon(R.drawable.ic_work);
				builder.addAction(R.drawable.ic_confirm, _context.getString(R.string.confirm), confirmPendingIntent);
				builder.addAction(R.drawable.ic_cancel, _context.getString(R.string.deny), denyPendingIntent);
				builder.setContentIntent(mainPendingIntent);
				builder.setColor(defaultColor);
				builder.setLargeIcon(largeIcon);
				break;
			}

			case EMPLOYEE_CONFIRM_JOB:
			{
				String jobID = _data.getString("jobID", "");
				// This type has a tag but keeps the counter id, so each call posts a new entry
				// instead of replacing the previous one for the same job.
				notificationTag = String.format("%s-%s", _type.name(), jobID);
				title = _data.getString("title");
				content = _data.getString("content", "");

				Intent intent = new Intent(_context, MainActivity.class);
				intent.setAction("simple_time.action.notification");
				intent.putExtra("data", _data);
				// Tapping opens the employee list screen with the data attached.
				intent.putExtra("target", "employeeList");
				PendingIntent pendingIntent = PendingIntent.getActivity(_context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setSmallIcon(R.drawable.ic_work);
				builder.setContentIntent(pendingIntent);
				builder.setColor(defaultColor);
				builder.setLargeIcon(largeIcon);
				break;
			}

			case EMPLOYEE_CLOCK_IN:
			case EMPLOYEE_CLOCK_OUT:
			{
				// Failures while building are caught and shown as a toast. The notification is
				// still posted with id 5 and whatever title and text were set before the
				// exception.
				try
				{
					long employeeID = _data.getLong("employeeID", -1);
					// A missing employeeID gives a suffix of -1; for example, EMPLOYEE_CLOCK_IN
					// with employee 42 gives tag EMPLOYEE_CLOCK_IN-42.
					notificationTag = String.format("%s-%s", _type.name(), employeeID);
					title = _data.getString("title", "");
					// The text comes from a string resource chosen by direction, not from _data.
					content = _context.getString(_type == NotificationType.EMPLOYEE_CLOCK_IN ? R.string.notif_employee_clock_in_message : R.string.notif_employee_clock_out_message);

					Intent intent = new Intent(_context, MainActivity.class);
					intent.setAction("simple_time.action.notification");
					intent.putExtra("data", _data);
					// Tapping opens the dashboard; this case and the reminder cases use the small
					// work icon variant.
					intent.putExtra("target", "dashboard");
					PendingIntent pendingIntent = PendingIntent.getActivity(_context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
					int backgroundColor = _data.getInt("color", defaultColor);
					Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

					builder.setContentIntent(pendingIntent);
					builder.setSmallIcon(R.drawable.ic_work_small);
					builder.setColor(defaultColor);
					builder.setLargeIcon(largeIcon);
					notificationId = 5;
				}
				catch (Exception ex)
				{
					CommonUtils.showToast(_context, "EMPLOYEE CLOCK failed " + ex.getMessage());
					notificationId = 5;
				}
				break;
			}

			case CONFIRM_ADJUSTMENT_REQUEST:
			case CONFIRM_DELETE_ADJUSTMENT_REQUEST:
			{
				// Any exception is swallowed. Id 6 is still used, and the notification is posted
				// with the fields set so far.
				try
				{
					String jobID = _data.getString("jobID", "");
					long notificationID = _data.getLong("notificationID", -1);
					notificationTag = String.format("%s-%s-%s", _type.name(), jobID, notificationID);

					// Confirm and deny share one action, so they get an even and an odd request code
					// derived from the tag; each request keeps its own extras.
					int adjustmentRequestCode = notificationTag.hashCode() * 2;
					Intent confirmIntent = new Intent("simple_time.action.notification.confirm_adjustment");
					confirmIntent.putExtra("confirm", true);
					confirmIntent.putExtra("data", _data);
					confirmIntent.setClass(_context, STNotificationBroadcastReceiver.class);
					PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(_context, adjustmentRequestCode, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					// Deny uses the same action as confirm and differs only by the confirm extra,
					// which is how the receiver tells the two apart.
					Intent denyIntent = new Intent("simple_time.action.notification.confirm_adjustment");
					denyIntent.putExtra("confirm", false);
					denyIntent.putExtra("data", _data);
					denyIntent.setClass(_context, STNotificationBroadcastReceiver.class);
					PendingIntent denyPendingIntent = PendingIntent.getBroadcast(_context, adjustmentRequestCode + 1, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					Intent mainIntent = new Intent(_context, MainActivity.class);
					mainIntent.setAction("simple_time.action.notification");
					mainIntent.putExtra("data", _data);
					mainIntent.putExtra("target", "notifications");
					PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 3, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					title = _data.getString("title");
					content = _data.getString("content", "");

					int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
					int backgroundColor = _data.getInt("color", defaultColor);
					Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

					builder.setSmallIcon(R.drawable.ic_work);
					builder.addAction(R.drawable.ic_confirm, _context.getString(R.string.confirm), confirmPendingIntent);
					builder.addAction(R.drawable.ic_cancel, _context.getString(R.string.deny), denyPendingIntent);
					builder.setContentIntent(mainPendingIntent);
					builder.setColor(defaultColor);
					builder.setLargeIcon(largeIcon);
					notificationId = 6;
				}
				catch (Exception ex)
				{
					notificationId = 6;
				}
				break;
			}

			case REMAINDER_END_SHIFT:
			case REMAINDER_START_SHIFT:
			{
				// Both reminder kinds share id 4 and are tagged by job. A start and an end
				// reminder for one job therefore have different tags and can coexist, while a
				// repeat of the same kind replaces the earlier one.
				notificationId = 4;
				String jobID = _data.getString("jobID", "");
				notificationTag = String.format("%s-%s", _type.name(), jobID);
				// The title here comes from the name key rather than title.
				title = _data.getString("name", "");

				// Chooses resource ids for the message text and the button label according to the
				// reminder kind.
				int text = 0;
				int action = 0;
				if (_type == NotificationType.REMAINDER_START_SHIFT)
				{
					text = R.string.notif_remainder_start_shift_message;
					action = R.string.start_shift;
				}
				else
				{
					text = R.string.notif_remainder_end_shift_message;
					action = R.string.end_shift;
				}

				content = _context.getString(text);

				// The single action button carries no confirm extra and broadcasts the data Bundle
				// to the receiver.
				Intent confirmIntent = new Intent("simple_time.action.notification.set_time");
				confirmIntent.putExtra("data", _data);
				confirmIntent.setClass(_context, STNotificationBroadcastReceiver.class);
				// The request code is derived from the tag, so each reminder keeps its own extras.
				PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(_context, notificationTag.hashCode(), confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Intent mainIntent = createMainActivityIntent(_context, _data.getString("jobID", ""));
				mainIntent.putExtra("data", _data);
				// Request code 4 is also used by FIRED_JOB for the same action and component, so
				// the latest of those notifications sets the extras.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 4, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setContentIntent(mainPendingIntent);
				builder.setSmallIcon(R.drawable.ic_work_small);
				builder.setColor(defaultColor);
				builder.addAction(R.drawable.ic_confirm, _context.getString(action), confirmPendingIntent);
				builder.setLargeIcon(largeIcon);
				break;
			}
			case REMAINDER_EXIT:
			{
				title = _data.getString("name", "");
				content = _context.getString(R.string.notif_remainder_exit_message);

				Intent mainIntent = createMainActivityIntent(_context, _data.getString("jobID", ""));
				mainIntent.putExtra("data", _data);
				// Request code 5 appears only in this case.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 5, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				int defaultColor = _context.getResources().getColor(R.color.colorPrimary, null);
				int backgroundColor = _data.getInt("color", defaultColor);
				Bitmap largeIcon = createLargeIcon(_context, backgroundColor);

				builder.setContentIntent(mainPendingIntent);
				builder.setSmallIcon(R.drawable.ic_work_small);
				builder.setColor(defaultColor);
				builder.setLargeIcon(largeIcon);
				break;
			}
			// Uses a fixed title, text from resources, and no large icon or color. _data may be
			// null here because it is only attached as an extra.
			case FIRED_JOB:
			{
				Intent mainIntent = new Intent(_context, MainActivity.class);
				mainIntent.setAction("simple_time.action.notification");
				mainIntent.putExtra("data", _data);
				PendingIntent mainPendingIntent = PendingIntent.getActivity(_context, 4, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				title = "SimpleTime";
				content = _context.getString(R.string.notif_fired_message);

				builder.setSmallIcon(R.drawable.ic_confirm);
				builder.setContentIntent(mainPendingIntent);
				break;
			}
			// Every current constant is handled above, so this only stops posting for a constant
			// added later without its own case.
			default:
				return;
		}

		// These settings apply to every type: tapping dismisses, while priority and sound matter
		// before O, where no channel exists; on O and later the channel's settings govern.
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Create the notification (send it off!)
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(_context);
		// Posting with a tag and id that are already shown replaces that entry; a null tag matches
		// by id only.
		notificationManager.notify(notificationTag, notificationId, builder.build());
	}

	/**
	 * Removes at most one active notification whose tag equals the rebuilt one. Nothing happens if
	 * the manager is unavailable, nothing is active, or no tag matches.
	 */
	public static void cancelNotification(Context _context, NotificationType _type, Stamp _stamp, Bundle _data)
	{
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(_context);
		NotificationManager notificationM = getNotificationManager(_context);
		if (notificationM == null)
			return;

		StatusBarNotification[] notifications = notificationM.getActiveNotifications();
		if (notifications == null || notifications.length == 0)
			return;

		int group = getNotificationGroup(_type);
		// The tag is the type name plus the serialized stamp. For EDIT_TRACK, DELETE_TRACK and
		// CONFIRM_ADJUSTMENT_REQUEST with non-null _data, the notificationID is appended, or -1
		// when it is missing; for example, EDIT_TRACK-<stamp>-7.
		String stamp = String.format("%s-%s", _type.name(), Stamp.serialize(_stamp));
		if ((_type == NotificationType.EDIT_TRACK || _type == NotificationType.DELETE_TRACK || _type == NotificationType.CONFIRM_ADJUSTMENT_REQUEST) && _data != null)
		{
			String md5 = String.format("-%s", _data.getLong("notificationID", -1));
			stamp += md5;
		}

		for (StatusBarNotification notification : notifications)
		{
			String tag = notification.getTag();
			// Entries posted without a tag can never match, so they are skipped.
			if (tag == null)
				continue;

			if (tag.equals(stamp))
			{
				// Cancels using the group number as the id, so the entry is removed only if it was
				// posted under that id as well as that tag.
				notificationManager.cancel(stamp, group);
				break;
			}
		}
	}

	/**
	 * Returns false if notifications are blocked for the app, if any of its channels has
	 * importance NONE on O and later, or if the manager is unavailable. An app with no channels
	 * yet counts as enabled.
	 */
	public static boolean areNotificationsEnabled(Context _context)
	{
		// For versions Oreo or higher
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null)
				return false;

			// Check if the notification manager has been denied permission
			if (!notificationManager.areNotificationsEnabled())
			{
				return false;
			}
			else
			{
				List<NotificationChannel> channels = notificationManager.getNotificationChannels();

				// For each notification channel check if its disabled or not. If disabled break out and return false
				for (NotificationChannel channel : channels)
				{
					int importance = channel.getImportance();
					if (importance == NotificationManager.IMPORTANCE_NONE)
						return false;
				}
			}
		}
		else
		{
			// Before O there are no channels, so only the app-wide switch is checked.
			if (!NotificationManagerCompat.from(_context).areNotificationsEnabled())
			{
				return false;
			}
		}

		return true;
	}
}
