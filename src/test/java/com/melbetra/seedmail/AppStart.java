/*
 * Boots the app in Robolectric from its launch intent while a GreenMail server and an HTTP profile
 * server run, then prints the visible texts and renders the decor view to a PNG. The profile
 * server's address reaches the app through a system property set before the activity is built. The
 * finally block stops both servers even when launching or drawing fails.
 */
package com.melbetra.seedmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, from the manifest's launcher activity, with the stub mail and
 * profile servers running; prints the texts on screen and saves target/screenshot.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        GreenMail greenMail = TestEnv.startGreenMail();
        HttpServer profiles = ProfileServer.start(0);
        // The port actually bound is read back from the server's address, so the property names
        // wherever it listens.
        System.setProperty("seedmail.server", "http://localhost:" + profiles.getAddress().getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class named in the launch intent is loaded by name, and asSubclass fails at once
            // if it is not an Activity. setup() takes it through create, start, resume and
            // becoming visible, so the decor view has a laid-out size for the bitmap.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            View decor = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            printTexts(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            greenMail.stop();
            profiles.stop(0);
        }
    }

    /**
     * Walks the view tree depth first in child order, skipping whole invisible or gone subtrees
     * and printing only non-empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
