package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher's Job: a JobService to run, under a tag, when its trigger and constraints allow. */
public final class Job implements JobParameters {
    final Class<? extends JobService> serviceClass;
    final String tag;
    final int constraints;
    final boolean recurring;
    final boolean replaceCurrent;
    final int lifetime;
    final Trigger trigger;

    private Job(Builder b) {
        serviceClass = b.mService;
        tag = b.mTag;
        constraints = b.mConstraints;
        recurring = b.mRecurring;
        replaceCurrent = b.mReplaceCurrent;
        lifetime = b.mLifetime;
        trigger = b.mTrigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    /** Collects a job's settings; made by FirebaseJobDispatcher.newJobBuilder. */
    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private int mConstraints = 0;
        private boolean mRecurring = false;
        private boolean mReplaceCurrent = false;
        private int mLifetime = Lifetime.UNTIL_NEXT_BOOT;
        private Trigger mTrigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder addConstraint(int constraint) {
            mConstraints |= constraint;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            mLifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Job build() {
            // Only a service and a tag are checked here, and the failure is an
            // IllegalStateException; the library's builder runs its full validator and throws its
            // ValidationException.
            if (mService == null || mTag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
