/*
 * Supplies the free edition's bindings to the shared code as one lazily created object: this
 * package's service, widget provider, main activity, boot receiver and guard activity classes,
 * plus the preferences name. The activity, service, receiver and widget subclasses here all return
 * getInstance() from their config hooks, so they share that object.
 */
package net.calmerex.bettersleep.free;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.free.activity.BetterSleepActivity;
import net.calmerex.bettersleep.free.activity.GuardActivity;
import net.calmerex.bettersleep.free.service.BetterSleepBootReceiver;
import net.calmerex.bettersleep.free.service.BetterSleepService;
import net.calmerex.bettersleep.free.widget.BetterSleepWidgetProvider;

public class FreeAppConfig extends AppConfig
{
	
	private static FreeAppConfig instance;
	private FreeAppConfig() {}
	
	public static FreeAppConfig getInstance()
	{
		// Locking on the class object makes the null check and the creation one step, so
		// concurrent first callers still get a single instance; every later call takes the lock
		// too.
		synchronized(FreeAppConfig.class)
		{
			if (instance == null) {
				instance = new FreeAppConfig();
			}
			return instance;
		}
	}
	
	@Override
	public final Class getServiceClass()
	{
		return BetterSleepService.class;
	}

	@Override
	public final Class getWidgetProviderClass() 
	{
		return BetterSleepWidgetProvider.class;
	}

	@Override
	public final String getPreferencesName() 
	{
		// Also the prefix of every service action string, for example this name plus
		// ".action.RECOVERY_SERVICE".
		return "net.calmerex.bettersleep";
	}

	@Override
	public final Class getActivityClass() 
	{
		return BetterSleepActivity.class;
	}

	@Override
	public final Class getBootReceiverClass() 
	{
		return BetterSleepBootReceiver.class;
	}
	
	@Override
	public final Class getGuardActivityClass()
	{
		return GuardActivity.class;
	}
}
