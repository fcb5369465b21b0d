/*
 * Runs the settings screen as one JUnit test that main can also start through JUnitCore. It sets
 * up the phone and brings the activity up, then prints the view tree below MainRootLayout and any
 * dialog that is showing. Last, it renders the decor view to a PNG.
 */
package net.calmerex.bettersleep;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import net.calmerex.bettersleep.free.activity.BetterSleepActivity;

/**
 * The start: launches the settings screen as Android does, under Robolectric, on a phone with an
 * accelerometer and a proximity sensor; prints what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // Exits with 0 only when every test in this class passed, so a script can check the
        // status.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.phone(true);
        // setup runs create, start and resume and makes the window visible, so the views are laid
        // out and have a size for the bitmap.
        BetterSleepActivity activity = Robolectric.buildActivity(BetterSleepActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root.findViewById(R.id.MainRootLayout), "");
        // Null when no alert dialog was built; the calibration prompt shows here while the stored
        // settings are unusable.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("== dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window " + root.getWidth() + "x" + root.getHeight() + " written to target/screen.png");
    }

    /**
     * Prints one line per view, two spaces deeper per level: class name, then text, selected
     * spinner item, checked state and a disabled mark where they apply.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof Spinner)
            line.append(" [").append(((Spinner) view).getSelectedItem()).append(']');
        if (view instanceof Checkable)
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        if (!view.isEnabled())
            line.append(" disabled");
        System.out.println(line);
        // A spinner's children are skipped, since its selected item is already printed.
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
