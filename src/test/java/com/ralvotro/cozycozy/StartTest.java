/*
 * Starts the app from scratch and checks the home screen against the server's data. The news title
 * must equal InformationTitle from the settings API, and the six top menu labels must match
 * designSetting. The test then walks the visible view tree to print every non-empty text. Last, it
 * draws the window into a bitmap saved as target/home.png. The NATIVE graphics mode is what makes
 * that drawing give real pixels.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvotro.cozycozy.fragments.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the app opens from SplashActivity into the home screen with the stand-in server's
 * data, prints what the screen shows and saves a picture of it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsHomeWithServerData() throws Exception {
        MainActivity main = AppRun.start();
        // The first start loads the home images (screen 910) and then shows home again.
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        HomeView home = waitShown(main, HomeView.class);
        View view = home.getView();
        // At least two flipper children means the home images are in place.
        waitFor(() -> ((ViewFlipper) view.findViewById(R.id.flipper)).getChildCount() >= 2);

        assertEquals(AppRun.getJson("app/APISetting.php?s=12800&os=Android&ver=1.9&id=" + main.getMMApplication().uuid)
                .getString("InformationTitle"), ((TextView) view.findViewById(R.id.textView_newsTitle)).getText().toString());
        for (int i = 0; i < 6; i++) {
            assertEquals(main.getMMApplication().designSetting.getTopMenuText(i),
                    ((TextView) view.findViewById(home.getResources().getIdentifier("home_text_" + i, "id", main.getPackageName()))).getText().toString());
        }

        View screen = main.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("Home screen shows:" + text);
        assertTrue(text.length() > 0);
        // The bitmap takes the decor view's laid-out size, so the whole window is drawn.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that puts each non-empty text on its own indented line. A view that is not
     * VISIBLE is skipped together with all its children, so hidden text is never printed.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
