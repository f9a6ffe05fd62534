/*
 * Launches the app headlessly and captures its first screen. AppActivity's handoff intent is
 * replayed to build MainActivity, and the looper runs until the loading message is gone or
 * changed. The visible texts are then printed and the rendered window is written to a PNG. text
 * walks the view tree depth first, so each row prints as a user would read it.
 */
package com.mitaren.inex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on Robolectric as a device would (README: the start command). AppActivity
 * starts, its intent opens MainActivity, the stream loads from the stubs/ backend; the screen's
 * title, drawer rows and stream items are printed and the screen is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppActivity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Whatever AppActivity started is replayed as MainActivity's intent, so any extras it set
        // reach main.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        final TextView message = (TextView) main.findViewById(R.id.message);
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops waiting once the loading message is hidden or shows any other text, such
                // as an error.
                return message.getVisibility() != View.VISIBLE
                        || !message.getText().toString().equals(main.getString(R.string.msg_loading_2));
            }
        });

        System.out.println("title: " + main.getTitle());
        System.out.println("drawer: " + texts((ViewGroup) main.findViewById(R.id.drawer_list)));
        System.out.println("stream: " + texts((ViewGroup) main.findViewById(R.id.recycler_view)));
        // The message is printed only while still shown, for example an error in place of the
        // stream.
        if (message.getVisibility() == View.VISIBLE) System.out.println("message: " + message.getText());

        View screen = main.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // Quality 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }

    /** The texts of a list's rows, a row a group. */
    static String texts(ViewGroup list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows come out as "[a b] | [c]"; the trailing space each text adds is trimmed per
            // row.
            rows.append(i == 0 ? "[" : " | [").append(text(list.getChildAt(i)).trim()).append("]");
        }
        return rows.toString();
    }

    private static String text(View view) {
        // Invisible or gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each TextView adds its text plus a space, so pieces of a row stay apart.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
