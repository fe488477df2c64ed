package com.velleto.songsofadele;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval ms on the main thread while running is set. The owner sets
 * running and posts or removes blinkRunnable itself.
 */
public class Blinker
{
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable blinkRunnable;
    boolean running;
    long interval = 500L;

    public Blinker(final Runnable runnable)
    {
        blinkRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
