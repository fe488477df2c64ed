package com.velleto.songsofadele;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents never match an earlier one.
 */
public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int nextCode()
    {
        return lastCode.incrementAndGet();
    }
}
