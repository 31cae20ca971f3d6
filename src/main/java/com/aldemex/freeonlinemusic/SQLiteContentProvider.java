package com.aldemex.freeonlinemusic;

import android.content.ContentProvider;

/**
 * Base {@link android.content.ContentProvider ContentProvider} for SQLite backed providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{

    /**
     * ThreadLocal gives each thread its own flag; a thread that never set it reads null.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
