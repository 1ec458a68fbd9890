/*
 * Runs MainActivity through Robolectric's full start-up into a laid-out window, with native
 * graphics so drawing produces real pixels. It then reads the result three ways: the activity
 * title, every visible TextView in the window, and, if start-up opened one, the latest dialog's
 * texts. Finally it renders the window into an ARGB bitmap and writes it out as a PNG. Nothing is
 * asserted, so the run fails only if start-up, drawing or writing throws.
 */
package com.obvezo.filetransfer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does (FileTransferApplication, then the launcher MainActivity), prints
 * the texts the home screen shows and draws it to target/home.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setupActivity takes the activity through create, start, resume and visible, so the decor
        // view has been measured and laid out when the code below reads its width and height.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        // getLatestDialog only knows dialogs shown inside this test, so null means start-up opened
        // none.
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("Dialog:");
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        // Width and height come from layout; createBitmap throws IllegalArgumentException if
        // either is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/home.png");
    }

    private static void printTexts(View view) {
        // The walk is depth-first in child order, so texts print in tree order. isShown is false
        // if the view or any ancestor is not visible, so hidden text is skipped. Buttons and other
        // TextView subclasses print too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
