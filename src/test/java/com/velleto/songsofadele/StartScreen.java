package com.velleto.songsofadele;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not a test): launches Audio436533 from the shipped manifest and
 * resources, hands it the AudioService and AudioCacheService bindings as Android would, and prints
 * what the screen shows.
 * Run: mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
    /** Creates the service and registers its binder for the intent the screen binds it with, so that bindService connects to it. */
    static <T extends Service> T bindService(Class<T> type, String action)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    static AudioService bindAudioService()
    {
        return bindService(AudioService.class, "com.velleto.songsofadele.audio.action.START");
    }

    static AudioCacheService bindCacheService()
    {
        return bindService(AudioCacheService.class, "com.velleto.songsofadele.AudioCache.action.START");
    }

    /** Builds the screen through create, start and resume, lets the binding arrive and lays out the rows. */
    static ActivityController<Audio436533> launch()
    {
        ActivityController<Audio436533> controller = Robolectric.buildActivity(Audio436533.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(controller.get());
        return controller;
    }

    static void layOut(Audio436533 activity)
    {
        layOut(activity, 1920);
    }

    static void layOut(Audio436533 activity, int height)
    {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
    }

    static String text(View parent, int id)
    {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    /** The title line, the times and one line a row: the current row marked with "*". */
    static String describe(Audio436533 activity)
    {
        StringBuilder screen = new StringBuilder();
        screen.append(activity.getTitle()).append('\n');
        screen.append("Now: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
        screen.append("Time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
              .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n');
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            View row = recycler.getChildAt(i);
            boolean current = row.findViewById(R.id.track_row_indicator).getVisibility() == View.VISIBLE;
            screen.append(current ? "* " : "  ").append(text(row, R.id.track_row_title))
                  .append(" - ").append(text(row, R.id.track_row_description)).append('\n');
        }
        return screen.toString();
    }

    @Test
    public void start()
    {
        bindAudioService();
        bindCacheService();
        System.out.print(describe(launch().get()));
    }
}
