// Small replacement for Firebase JobDispatcher (com.firebase.jobdispatcher), written from this
// app's callers: it hands the jobs on to Android's JobScheduler.
package com.firebase.jobdispatcher;

import java.util.Arrays;

/**
 * A job to schedule: the {@link JobService} that runs it, its tag, trigger, lifetime, constraints
 * and retry strategy. Also what the service is handed when it runs.
 */
public final class Job implements JobParameters {

    private final String service;
    private final String tag;
    private final JobTrigger trigger;
    private final boolean recurring;
    private final int lifetime;
    private final int[] constraints;
    private final boolean replaceCurrent;
    private final RetryStrategy retryStrategy;

    Job(String service, String tag, JobTrigger trigger, boolean recurring, int lifetime,
        int[] constraints, boolean replaceCurrent, RetryStrategy retryStrategy) {
        this.service = service;
        this.tag = tag;
        this.trigger = trigger;
        this.recurring = recurring;
        this.lifetime = lifetime;
        this.constraints = constraints;
        this.replaceCurrent = replaceCurrent;
        this.retryStrategy = retryStrategy;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public int getLifetime() {
        return lifetime;
    }

    public int[] getConstraints() {
        return Arrays.copyOf(constraints, constraints.length);
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    /**
     * Builds a {@link Job}: service and tag are required; by default it runs once, now, until the
     * next boot, without constraints, retried with {@link RetryStrategy#DEFAULT_EXPONENTIAL}.
     */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger = Trigger.executionWindow(0, 0);
        private boolean recurring = false;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];
        private boolean replaceCurrent = false;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints == null ? new int[0] : Arrays.copyOf(constraints, constraints.length);
            return this;
        }

        /**
         * true: scheduling replaces a pending job with the same tag; false: that one is kept.
         */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * @throws IllegalStateException when the service, the tag or the trigger is missing
         */
        public Job build() {
            if (service == null) {
                throw new IllegalStateException("A job needs a service");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalStateException("A job needs a tag");
            }
            if (trigger == null || retryStrategy == null) {
                throw new IllegalStateException("A job needs a trigger and a retry strategy");
            }
            return new Job(service.getName(), tag, trigger, recurring, lifetime, constraints,
                    replaceCurrent, retryStrategy);
        }
    }
}
