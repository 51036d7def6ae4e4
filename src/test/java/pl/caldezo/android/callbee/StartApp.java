/*
 * Builds the launcher activity with native graphics rendering after making sure the backend is up.
 * It writes the shown view tree as text, then measures, lays out and draws the decor view into a
 * PNG. Nothing is asserted: the run fails only if the screen cannot be built or the files cannot
 * be written.
 */
package pl.caldezo.android.callbee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part of launching the app. It starts the backend stand-in, then
 * the launcher activity as Android would, and saves what it shows under target/start/: a
 * screenshot and the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestApp.startBackend();
        // visible() attaches the window; without it isShown() is false for every view and dump
        // would write nothing.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File(dir, "login.txt"), "UTF-8")) {
            dump(root, "", out);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measured and laid out at exactly 480×800, so the drawing fills the bitmap whatever size
        // the emulated display has.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "login.png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("The login screen: target/start/login.png and target/start/login.txt");
    }

    /**
     * Writes one line per shown view, indented two spaces per depth, and skips a hidden view
     * together with its whole subtree. For example, a TextView with id title and text Hi one level
     * down prints two spaces, then TextView #title "Hi".
     */
    private static void dump(View view, String indent, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        // A view without an id (View.NO_ID is -1) gets no # part.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
        out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
