/*
 * Builds the launcher intent from the package manager, starts MainActivity with it and idles the
 * main looper so posted work settles. It then walks the decor view tree for visible texts and
 * appends the toolbar title and each menu item. It draws the decor into an ARGB bitmap with native
 * graphics and checks the title and that the PNG is not empty.
 */
package com.privenex.fingerprintscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the start: Robolectric creates App, then MainActivity from its launcher
 * intent, as Android's launcher does. Prints the texts the screen shows and saves a screenshot
 * to target/start-screenshot.png. Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the messages posted during setup, so the texts and the drawing reflect the settled
        // screen.
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        collectTexts(decor, texts);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The prefixes keep the title and menu entries apart from the texts found in the view
        // tree.
        texts.add("[title] " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            texts.add("[menu] " + menu.getItem(i).getTitle());
        }
        for (String text : texts) {
            System.out.println(text);
        }

        // Sized from the decor's laid-out size; createBitmap throws if either dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; under Maven that is the project, whose target folder
        // must exist or FileOutputStream throws.
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());

        assertEquals(activity.getString(R.string.app_name_free), toolbar.getTitle().toString());
        assertTrue(file.length() > 0);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree; texts are
        // gathered depth first, each parent before its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
