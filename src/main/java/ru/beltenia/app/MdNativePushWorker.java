/*
 * Makes one MdNativePush.background call per WorkManager run. A true result maps to success; false
 * maps to retry, so WorkManager schedules the same work again under its backoff policy.
 */
package ru.beltenia.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background check for new notifications, retried when it does not succeed. */
public final class MdNativePushWorker extends Worker {
    public MdNativePushWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        return MdNativePush.background(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
