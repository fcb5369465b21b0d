/*
 * Checks the home-screen widget under Robolectric's shadow widget manager. Its icon follows the
 * service start and destroy broadcasts, and a tap on the icon sends the toggle action to the
 * service. Deleting widgets clears their stored options, and the configure screen saves its label
 * choice and redraws the widget. State is read back from the views the shadow manager holds and
 * from the app's shared preferences.
 */
package net.calmerex.bettersleep.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import net.calmerex.bettersleep.Device;
import net.calmerex.bettersleep.R;
import net.calmerex.bettersleep.SettingsStore;
import net.calmerex.bettersleep.free.FreeAppConfig;
import net.calmerex.bettersleep.free.service.BetterSleepService;
import net.calmerex.bettersleep.free.widget.BetterSleepWidgetConfigure;
import net.calmerex.bettersleep.free.widget.BetterSleepWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String ACTION = "net.calmerex.bettersleep.action.";

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Device.app()));
    }

    private static SharedPreferences prefs() {
        return SettingsStore.getPreferences(Device.app(), FreeAppConfig.getInstance());
    }

    /**
     * Reads back the drawable resource id that the widget's icon view was given.
     */
    private static int icon(int widgetId) {
        ImageView icon = widgets().getViewFor(widgetId).findViewById(R.id.iconView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void broadcast(Intent intent) {
        Device.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the activity manager list the service as running, so a state check based on running
     * services sees it active.
     */
    private static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(Device.app(), BetterSleepService.class);
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    }

    @Test
    public void widgetShowsTheServiceStateAndTogglesIt() {
        // A new widget shows the disabled icon until a start broadcast arrives.
        int id = widgets().createWidget(BetterSleepWidgetProvider.class, R.layout.layout_without_label);
        assertEquals(R.drawable.icon_disabled, icon(id));

        broadcast(new Intent(ACTION + "SERVICE_START"));
        assertEquals(R.drawable.icon_alert, icon(id));
        // The host rebuilds the widget from its last views, so those must hold the tap too.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        // Clears started services so the next one can only come from the click.
        shadowOf(Device.app()).clearStartedServices();
        widgets().getViewFor(id).findViewById(R.id.iconView).performClick();
        assertEquals(ACTION + "TOGGLE_SERVICE", shadowOf(Device.app()).getNextStartedService().getAction());

        broadcast(new Intent(ACTION + "SERVICE_DESTROY"));
        assertEquals(R.drawable.icon_disabled, icon(id));

        // Enabling registers the provider for configuration changes; with the service listed as
        // running, a configuration change alone turns the icon to alert.
        widgets().getAppWidgetProviderFor(id).onReceive(Device.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        serviceRunning();
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(R.drawable.icon_alert, icon(id));

        // Android makes a new provider for each broadcast, so another one hears the last removal.
        new BetterSleepWidgetProvider().onReceive(Device.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // After the last widget is disabled, no receiver for configuration changes remains.
        assertFalse(shadowOf(Device.app()).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
    }

    @Test
    public void deletingWidgetsRemovesTheirOptions() {
        // Two widgets, each with its own SHOW_LABEL option stored under WIDGET.<id>.SHOW_LABEL.
        int[] ids = widgets().createWidgets(BetterSleepWidgetProvider.class, R.layout.layout_without_label, 2);
        for (int id : ids)
            BetterSleepWidgetConfigure.saveBoolean(Device.app(), FreeAppConfig.getInstance(), id, "SHOW_LABEL", true);
        prefs().edit().putBoolean("notify", true).commit();
        BetterSleepWidgetProvider provider = (BetterSleepWidgetProvider) widgets().getAppWidgetProviderFor(ids[0]);

        // Deleting the first widget removes only that widget's option.
        provider.onReceive(Device.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        assertFalse(prefs().contains("WIDGET." + ids[0] + ".SHOW_LABEL"));
        assertTrue(prefs().contains("WIDGET." + ids[1] + ".SHOW_LABEL"));

        // Disabling removes the remaining widget options but keeps unrelated settings such as
        // notify.
        provider.onReceive(Device.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs().contains("WIDGET." + ids[1] + ".SHOW_LABEL"));
        assertTrue(prefs().getBoolean("notify", false));
    }

    @Test
    public void configureSavesTheLabelOptionAndUpdatesTheWidget() {
        int id = widgets().createWidget(BetterSleepWidgetProvider.class, R.layout.layout_without_label);
        ActivityController<BetterSleepWidgetConfigure> controller = Robolectric.buildActivity(BetterSleepWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        BetterSleepWidgetConfigure configure = controller.get();
        // The widget starts with one child, the icon, and after configuring it shows the layout
        // whose second child is the label.
        assertEquals(1, ((ViewGroup) widgets().getViewFor(id)).getChildCount());
        ((CheckBox) configure.findViewById(R.id.showLabelCheckBox)).setChecked(true);
        configure.findViewById(R.id.configureButton).performClick();

        assertTrue(prefs().getBoolean("WIDGET." + id + ".SHOW_LABEL", false));
        // The layout with the label.
        assertTrue(((ViewGroup) widgets().getViewFor(id)).getChildAt(1) instanceof TextView);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());

        // Started with no widget id, the configure screen finishes at once with RESULT_CANCELED.
        BetterSleepWidgetConfigure noWidget = Robolectric.buildActivity(BetterSleepWidgetConfigure.class).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }
}
