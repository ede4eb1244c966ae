/*
 * Runs the app once without a device. It starts the local chat and push servers through AppHost
 * and creates MainActivity, then follows one activity that MainActivity starts. It prints that
 * screen's visible texts and saves its rendered window as a PNG.
 */
package com.rensavo.wurrd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rensavo.wurrd.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import stubs.servers.ChatServer;

/**
 * The start: runs the app in its host, Robolectric (README: mvn test -Dtest=Launcher). Starts the
 * chat-server replacement and the push stand-in, creates MainActivity, prints the activity that
 * shows and its texts, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(ChatServer.Dialect.MIBEW2, false);
        System.out.println("Chat server at " + host.chat.getURL() + ", push stand-in at " + host.push.getURL());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle();
        // MainActivity may open another screen when it starts, for example Add server. Building
        // that screen from the recorded intent shows what a user would land on.
        android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            host.settle();
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ": " + AppHost.texts(activity));
        View root = activity.getWindow().getDecorView();
        // Native graphics mode makes draw() produce real pixels; the size comes from the layout
        // that setup() performs.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so this throws if the build has
        // not made it.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.close();
    }
}
