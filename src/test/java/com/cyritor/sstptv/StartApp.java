package com.cyritor.sstptv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the manifest's launcher activity against the stand-ins, lets its
 * start-up run, prints what the home screen shows and what it asked Android to start, and saves a
 * screenshot as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        // The operator's account for this device.
        stub.portal.addAccount(deviceMac(), 0, "", "");
        // The message is queued for this device so the watchdog has something to show.
        stub.portal.addMessage(deviceMac(), "1", "Your subscription renews next week.");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.cyritor.sstptv");
        // The first launcher activity from the manifest. get(0) throws if there is none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("Launching " + info.activityInfo.name + " against " + stub.base());
        // asSubclass throws if the launcher activity is not a HomeActivity.
        home = (HomeActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(HomeActivity.class)).setup().get();
        // The result is not checked, so the printout and screenshot are taken even if the wait
        // runs out.
        waitFor(() -> !text(home, R.id.city).isEmpty() && home.watchDogLay.getVisibility() == View.VISIBLE, 60);

        print(home.getWindow().getDecorView(), "");
        for (Intent i : started) {
            System.out.println("Started: " + i.getComponent().getClassName() + " " + i.getExtras());
        }
        View decor = home.getWindow().getDecorView();
        // The decor view must already have a size. createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints the text of every visible TextView under view. A view that is not VISIBLE is skipped
     * with all its children. indent is passed on unchanged.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id are printed with no name prefix.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("Shows " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
