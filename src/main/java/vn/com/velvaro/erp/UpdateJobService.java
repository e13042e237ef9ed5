/*
 * Runs the update check as a scheduled job and finishes the job without rescheduling once the
 * check calls back.
 */
package vn.com.velvaro.erp;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters){
        AppUpdater.check(getApplicationContext(),
                () -> jobFinished(parameters,false));
        // Returning true keeps the job running until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters){
        return true;
    }
}
