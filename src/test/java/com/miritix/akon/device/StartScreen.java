/*
 * Runs the playlist screen once outside the test suite and reports what it shows. main runs this
 * class's single test through JUnitCore, so Robolectric's runner sets up Android, and native
 * graphics mode makes drawing produce real pixels. The test lays the window out at 480 by 800,
 * prints the toolbar title, each row and the controls, and saves a PNG, while main turns the JUnit
 * result into exit code 0 or 1.
 */
package com.miritix.akon.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.miritix.akon.Audio546137;
import com.miritix.akon.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: launches the playlist screen in Robolectric with the device's part, lets it
 * settle, prints what the screen shows and writes a PNG screenshot (argument, else
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /**
     * Static so main can set it before the test runs in the same JVM.
     */
    private static String screenshotPath = "target/screen.png";

    public static void main(String[] args) {

        if (args.length > 0) {
            screenshotPath = args[0];
        }
        // Failures are printed with their stack traces rather than thrown.
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showScreen() throws Exception {

        Device.start();
        ActivityController<Audio546137> controller = Robolectric.buildActivity(Audio546137.class).setup();
        Audio546137 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The first start expands the podcast entry before the list fills; its lookup can take a while
        Device.settleUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0, 10000);

        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out before reading the rows and before drawing; without
        // that the list has no children and the bitmap stays empty.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // For example, "Row 1: title | description", with each row's visible texts joined by "
            // | ".
            System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts(recycler.getChildAt(i), new ArrayList<>())));
        }
        System.out.println("Controls: " + String.join(" | ", texts(activity.findViewById(R.id.music_controls), new ArrayList<>())));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws into the bitmap, which gives real pixels because of the NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        // A missing parent directory makes this throw, and the test fails.
        try (FileOutputStream out = new FileOutputStream(screenshotPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshotPath);
        controller.pause().stop().destroy();
    }

    private static List<String> texts(View view, List<String> found) {

        // Only visible TextViews are collected, and buttons count as TextViews too; groups are
        // searched whatever their visibility, in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
