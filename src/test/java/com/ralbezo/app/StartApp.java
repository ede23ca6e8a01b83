package com.ralbezo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: runs MainActivity against the stand-in news server, prints what its first
 * screen shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        System.out.println("News server: " + StorylineRestClient.BASE_URL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.pager).findViewById(R.id.timeline_recycler);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Gives the cover images time to arrive
        final long imagesBy = System.currentTimeMillis() + 3000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > imagesBy);

        StringBuilder screen = new StringBuilder("Tabs:");
        ViewGroup tabs = TestSupport.tabs(activity);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            screen.append(i == 0 ? " " : " | ").append(((TextView) tabs.getChildAt(i)).getText());
        }
        screen.append("\nFirst tab:\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            appendTexts(list.getChildAt(i), screen);
            screen.append('\n');
        }
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
