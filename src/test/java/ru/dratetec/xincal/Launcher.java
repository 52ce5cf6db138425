/*
 * Runs as a JUnit test, so the app can be started and inspected from the build without a device.
 * After launch and idle it prints the activity title and then walks the view tree to print every
 * visible TextView with text. A dialog still showing is printed the same way.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Backend;

/**
 * The README's start: starts the back end's and the mail server's stand-ins, starts the app from
 * the launcher on a phone (Robolectric), prints what the screen shows, and stops what it started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Backend backend = Phone.backend();
        GreenMail mail = Phone.mailServer();
        try {
            Phone.install();
            Activity screen = Phone.launch();
            Phone.idle();
            System.out.println("=== " + screen.getTitle());
            print(screen.getWindow().getDecorView());
            // Only the latest dialog is printed, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("=== dialog");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            mail.stop();
            backend.stop();
        }
    }

    /**
     * Depth-first walk that prints a view before its children. An invisible view returns before
     * its children are visited, so its whole subtree is skipped.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
