package com.telnerex.mobile.edge.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class EmptyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // True marks the job as still running. Nothing here calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
