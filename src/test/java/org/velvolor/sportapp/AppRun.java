package org.velvolor.sportapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as Android starts it: the manifest's application and launcher activity, on Robolectric.
 * Not a test (surefire skips the name); RunApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.velvolor.sportapp", "org.velvolor.sportapp.RootActivity");
        RootActivity activity = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        View home = activity.getWindow().getDecorView();
        Screens.idleUntil(() -> !texts(home, R.id.tvTitle).isEmpty() && !texts(home, R.id.tvRanking).isEmpty(), 30000);
        Screens.settle();
        System.out.println("app: title = " + activity.getActionBar().getTitle());
        System.out.println("app: news = " + texts(home, R.id.tvTitle));
        System.out.println("app: rankings = " + texts(home, R.id.tvRanking));
        System.out.println("app: screenshot " + Screens.save(activity, "home"));
    }

    /** Texts of the shown views with that id, in the order of the view tree. */
    static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        return out;
    }
}
