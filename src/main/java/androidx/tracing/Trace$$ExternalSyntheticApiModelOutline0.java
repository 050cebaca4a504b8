/*
 * Static overloads, all named m, each forward one call to a framework method on the service or
 * activity passed in and return its result unchanged. The argument types alone select the
 * overload, and no state is kept between calls.
 */
package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import de.velviren.adfckarten.BackgroundService;
import de.velviren.adfckarten.HomeActivity;
import de.velviren.adfckarten.TrackRecordingForegroundService;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Context m(JobInfoSchedulerService jobInfoSchedulerService) {
        return jobInfoSchedulerService.getApplicationContext();
    }

    /**
     * Looks up a system service by class and returns it as an Object, so the caller must cast it.
     */
    public static /* synthetic */ Object m(BackgroundService backgroundService, Class cls) {
        return backgroundService.getSystemService(cls);
    }

    public static /* synthetic */ Object m(TrackRecordingForegroundService trackRecordingForegroundService, Class cls) {
        return trackRecordingForegroundService.getSystemService(cls);
    }

    /**
     * The boolean is jobFinished's reschedule flag, which asks the job scheduler to run the job
     * again.
     */
    public static /* synthetic */ void m(JobInfoSchedulerService jobInfoSchedulerService, JobParameters jobParameters, boolean z) {
        jobInfoSchedulerService.jobFinished(jobParameters, z);
    }

    /**
     * The int goes through as the flags of stopForeground.
     */
    public static /* synthetic */ void m(BackgroundService backgroundService, int i) {
        backgroundService.stopForeground(i);
    }

    public static /* synthetic */ void m(TrackRecordingForegroundService trackRecordingForegroundService, int i) {
        trackRecordingForegroundService.stopForeground(i);
    }

    /**
     * The string names the permission to check for a rationale.
     */
    public static /* synthetic */ boolean m(HomeActivity homeActivity, String str) {
        return homeActivity.shouldShowRequestPermissionRationale(str);
    }
}
