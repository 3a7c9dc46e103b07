/*
 * Holds one process-wide configuration object that gives out a list of notification options built
 * from localized strings. getInstance creates it lazily and attaches the first non-null Context it
 * receives. The option list stays empty until such a Context arrives; it is then built once and
 * kept.
 */
package com.jalvifen.simpletime.interfaces;

import android.content.Context;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.Option;
import com.jalvifen.simpletime.model.Setting;

import java.util.ArrayList;

public class AppConfig
{
	private static AppConfig instance = null;

	private Context context;
	private ArrayList<Option> notificationSettings = null;

	private AppConfig()
	{
		instance = null;
		notificationSettings = new ArrayList<>();
		createDefaultOptions();
	}

	private ArrayList<Option> createNotificationSettings()
	{
		ArrayList<Option> list = new ArrayList<>();
		// Both options start enabled. Their labels are read through the stored context, so this
		// may run only after setContext has received a non-null value.
		list.add(new Option("highPriorityNotification", context.getString(R.string.notification_description), true));
		list.add(new Option("notificationSound", context.getString(R.string.notification_sound), true));
		return list;
	}

	public static AppConfig getInstance(Context _context)
	{
		if (instance == null)
		{
			instance = new AppConfig();
			instance.setContext(_context);
			instance.loadDefaultOptions();
			if (_context != null)
				instance.loadNotificationSettings();
		}

		// A first call with a null context leaves the list empty, and the next non-null call fills
		// it. Once a context is stored, later contexts are ignored.
		if (_context != null && instance.context == null)
		{
			instance.setContext(_context);
			instance.loadNotificationSettings();
		}

		return instance;
	}

	private void setContext(Context _context)
	{
		context = _context;
	}

	private ArrayList<Setting> createDefaultOptions()
	{
		ArrayList<Setting> result = new ArrayList<>();
		result.add(new Setting(Setting.SettingKey.MAX_JOBS, 3));
		result.add(new Setting(Setting.SettingKey.MAX_TRACKS_PER_DAY, 2));
		result.add(new Setting(Setting.SettingKey.VERSION, 23));
		result.add(new Setting(Setting.SettingKey.MAINTENANCE, false));

		return result;
	}

	private void loadNotificationSettings()
	{
		notificationSettings = createNotificationSettings();
	}

	private void loadDefaultOptions()
	{
		createDefaultOptions();
	}

	public ArrayList<Option> getNotificationSettings()
	{
		return notificationSettings;
	}
}
