/*
 * Plays a phone's launch under Robolectric: it picks the launcher activity from the package
 * manager's launcher entries and builds it, then in a loop lets the main looper run until that
 * screen starts another activity. Each screen's texts, dialogs and new toast are printed, and the
 * next activity is built from the intent the screen started. The chain ends when a screen settles
 * without starting anything, when an intent leaves the app, or after ten screens. Only the final
 * screen is drawn to a PNG. The toast count is kept in a static field so that each print reports
 * only the toast that is new since the last one.
 */
package com.brimelix.payamak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the host's part that Android plays on a phone. It starts the stand-in server, launches the
 * manifest's launcher activity splash (-Dlauncher=MainTabs picks the other launcher entry), follows each activity it starts,
 * prints each screen and saves a PNG of the last one under target/. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * Toast count at the previous print, so print reports a toast only when the count has grown.
     */
    private static int toasts;

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.brimelix.payamak");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = null;
        // Entries match on "." plus the launcher property. If several match, the last one is used.
        for (ResolveInfo r : launchers)
            if (r.activityInfo.name.endsWith("." + System.getProperty("launcher", "splash")))
                name = r.activityInfo.name;
        Intent intent = main.setClassName("com.brimelix.payamak", name);
        Activity screen = null;
        // At most ten screens are built, which also stops activities that keep starting each
        // other.
        for (int step = 0; intent != null && step < 10; step++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = settle(screen);
            print(screen);
            // An intent without a component, such as an implicit view intent, can't be built as a
            // local activity, so the chain stops after reporting it.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> outside the app: " + intent);
                intent = null;
            }
        }
        save(screen);
    }

    /** Runs the main looper until the screen starts another activity or nothing happens for a while. */
    private static Intent settle(Activity screen) throws InterruptedException {
        // The quiet period is 4000 ms unless the start.wait system property gives another value.
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 4000);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // One more looper run lets work posted alongside the start finish before the
                // screen is printed.
                ShadowLooper.idleMainLooper();
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void print(Activity screen) {
        CharSequence title = screen.getTitle();
        // For a SherlockActivity that has an action bar, that bar's title is printed instead of
        // the window's.
        if (screen instanceof SherlockActivity && ((SherlockActivity) screen).getSupportActionBar() != null)
            title = ((SherlockActivity) screen).getSupportActionBar().getTitle();
        System.out.println("== " + screen.getClass().getSimpleName() + " | " + title);
        texts(screen.getWindow().getDecorView(), "   ");
        // ShadowDialog keeps every dialog shown during the run, so only those still showing and
        // owned by this screen are printed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && owner(d) == screen) {
                System.out.println("   [dialog]");
                texts(d.getWindow().getDecorView(), "      ");
            }
        // If several toasts appeared since the last screen, only the latest is printed.
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static Context owner(Dialog d) {
        Context c = d.getContext();
        // Wrapper layers are peeled off until an Activity or a non-wrapper context is reached, so
        // a dialog built on a wrapped activity context still matches its screen.
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private static void texts(View v, String indent) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint in brackets, and newlines become spaces so that each
            // view takes one output line.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (!s.isEmpty())
                System.out.println(indent + s.replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), indent);
    }

    private static void save(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The max with 1 keeps createBitmap from getting a zero size when the window was never
        // laid out.
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && owner(d) == screen) {
                View v = d.getWindow().getDecorView();
                canvas.save();
                // Dialogs draw in windows of their own, so each one is centred on the screen's
                // canvas. save and restore undo the translate before the next dialog is drawn.
                canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
        // The path is relative to the working directory, so target/ must already exist. There is
        // one file per screen class, and each run overwrites it.
        File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
