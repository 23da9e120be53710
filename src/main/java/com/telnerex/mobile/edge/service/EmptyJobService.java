package com.telnerex.mobile.edge.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class EmptyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // False marks the job as already complete, since there is no work to run.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
