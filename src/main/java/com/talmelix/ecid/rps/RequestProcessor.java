package com.talmelix.ecid.rps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.App;
import com.talmelix.ecid.ConnectivityChangeBroadcastReceiver;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.ECIDBroadcastReceiver;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PropertySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Singleton that queues request jobs, runs them (at most 3 at a time),
 * persists the queue to the property set, schedules retry alarms and handles
 * failover between the configured hosts.
 */
public class RequestProcessor implements Constants {
    protected Context context = null;

    /**
     * Regular scheduled intervals to trigger retries at.
     */
    protected static final long[] RETRY_INTERVALS = {
            15 * 60 * 1000,
            15 * 60 * 1000,
            15 * 60 * 1000,
            15 * 60 * 1000,
            15 * 60 * 1000,
            30 * 60 * 1000,
            30 * 60 * 1000,
            60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000
    };

    /**
     * Created lazily by getInstance() without locking, so two threads arriving together on first
     * use could each build a processor; only the last assignment is kept.
     */
    protected static RequestProcessor instance = null;

    /**
     * Next request ID to hand out. Wraps back to 0 when it overflows.
     */
    protected int nextRequestId = 0;

    /**
     * Lock guarding nextRequestId.
     */
    protected Object requestIdLock = null;

    /**
     * All jobs pending in the processor, mixed together.
     */
    protected ArrayList jobs = null;

    /**
     * Requests in progress.
     */
    protected ArrayList running = null;

    /**
     * Requests that are in the job list but haven't yet started.
     */
    protected ArrayList waiting = null;

    /**
     * Default constructor. Access this via getInstance().
     */
    private RequestProcessor(Context c) {
        context = c;
        jobs = new ArrayList();
        running = new ArrayList();
        waiting = new ArrayList();
        requestIdLock = new Object();
    }

    /**
     * Returns the single instance of the request processor, creating it on
     * first use.
     * 
     * @return Never null.
     */
    public static RequestProcessor getInstance() {
        if (instance != null)
            return instance;

        instance = new RequestProcessor(App.instance);
        return instance;
    }

    /**
     * Queries the list of host names to communicate with for a particular
     * family of devices.
     * 
     * @param props
     *            The property set to read host details from.
     * @param deviceFamily
     *            The device family group to read the host names for.
     * @return A non-null array of host names - even if no host info was
     *         provided, this will come back as a zero-element array.
     */
    public static String[] getHostNames(PropertySet props, String deviceFamily) {
        String hosts = props.getString("Ops.Host." + deviceFamily + "Name");
        if (hosts == null)
            hosts = props.getString("Ops.Host.DefName");
        if (hosts == null)
            return new String[0];
        String[] res = hosts.split(";");
        return res;
    }

    /**
     * Counts the host names configured for a device family.
     * 
     * @param props
     *            The property set to read host details from.
     * @param deviceFamily
     *            The device family group to read the host names for.
     * @return The number of host names that will be tried during failover.
     */
    public static int getHostCount(PropertySet props, String deviceFamily) {
        return getHostNames(props, deviceFamily).length;
    }

    /**
     * Queries the amount of time to wait before the retry at a given interval
     * index - or -1 if no more retries should be allowed.
     * 
     * @param currentIndex
     *            The retry interval index.
     * @param fastRetryDuration
     *            When true, a short delay growing by 10 seconds per index is
     *            returned instead.
     */
    protected long getRetryDelay(int currentIndex, boolean fastRetryDuration) {
        // Index past the end of RETRY_INTERVALS yields -1 in normal mode, meaning no further
        // retries. Index 0 gives 15 minutes, index 7 gives 60 minutes, index 8 and beyond up to 21
        // give 12 hours.
        long res = (currentIndex < RETRY_INTERVALS.length ? RETRY_INTERVALS[currentIndex] : -1);
        // Fast mode ignores the table and never returns -1: index 0 gives 10000 ms, index 3 gives
        // 40000 ms.
        if (fastRetryDuration)
            res = 10 * 1000 * (currentIndex + 1); // 10s for first fail, 20s
                                                  // for next one, etc..

        return res;
    }

    /**
     * Locates a job container for group actions of a given job type and returns
     * it. The container is newly created if one did not already exist.
     * 
     * @param userId
     *            The key of the container to look for. Cannot be null.
     * @param containerType
     *            The job container class.
     */
    public JobContainer getOrCreateContainer(String userId, Class containerType) {
        synchronized (jobs) {
            final int size = jobs.size();
            for (int i = 0; i < size; ++i) {
                RequestJob j = (RequestJob) jobs.get(i);
                // Containers are matched by exact class and key, so a SequentialJob and a
                // ConversationModeJob with the same key stay separate containers.
                if (j.getClass() == containerType && ((JobContainer) j).getName().equals(userId))
                    return (JobContainer) j;
            }

            // Allocate a new job container
            JobContainer jc = (JobContainer) RequestJob.newJobInstance(containerType, context);
            jc.setName(userId);
            jc.setJobNumber(this.nextRequestId());
            jobs.add(jc);
            return jc;
        }
    }

    /**
     * Adds a request to the queue. Jobs that belong to a sequence or a
     * conversation are placed into the container for their key.
     * 
     * @param job
     *            The job to add the queue. Cannot be null.
     * @return The job itself, or the container it was added to.
     */
    public RequestJob enqueue(RequestJob job) {
        RequestJob res = job;
        // A negative job number marks a job that has never been numbered; restored jobs keep the
        // number they were saved with.
        if (job.getJobNumber() < 0)
            job.setJobNumber(this.nextRequestId());

        String sequenceTag = job.sequenceId;
        Class cls = SequentialJob.class;
        // Conversation mode takes precedence over any sequence ID, keying the container by the
        // canonical URL instead.
        if (job.isConversationMode()) {
            sequenceTag = job.getCanonicalUrl();
            cls = ConversationModeJob.class;
        }

        // Enqueue the new job
        if (TextUtils.isEmpty(sequenceTag)) {
            synchronized (jobs) {
                // A queued job superseded by the new one is replaced in place
                int jobSearchIndex = -1;
                RequestJob jobSearch = null;
                final int size = jobs.size();
                for (int i = 0; i < size; ++i) {
                    jobSearch = (RequestJob) jobs.get(i);
                    if (job.supersedes(jobSearch)) {
                        jobSearchIndex = i;
                        break;
                    }
                }

                if (jobSearchIndex >= 0) {
                    // The new job is inserted at the superseded job's index before the old one is
                    // removed, so it keeps the old job's place in the queue. Only the first
                    // superseded job found is replaced.
                    jobs.add(jobSearchIndex, job);
                    jobs.remove(jobSearch);
                } else {
                    jobs.add(job);
                }

                waiting.add(job);
            }
        } else {
            // Sequential and conversation jobs go into the container for their key
            synchronized (jobs) {
                // getOrCreateContainer() also locks jobs; the nested lock is reentrant on the same
                // thread.
                JobContainer convoJob = getOrCreateContainer(sequenceTag, cls);

                // Callers get the container back, not the job they passed in.
                res = convoJob;
                job.attachToContainer(convoJob);
                if (!convoJob.isQueued())
                    waiting.add(convoJob);
            }
        }

        // Non-persistent jobs never mark the state dirty, so enqueueing them alone does not
        // trigger a save in processQueue().
        if (job.getPersistent())
            dirty = true;
        return res;
    }

    /**
     * Sets up or updates the alarm to trigger outgoing retries.
     */
    protected void scheduleFastRetries(AlarmManager mgr, PendingIntent intent) {
        synchronized (jobs) {
            // In fast retry mode the delay grows by 10 seconds per retry.
            long nextRefreshTime = getRetryDelay(retryCount, true);
            // The first alarm fires at once when retryCount is 0, or when fast retries were
            // already scheduled and the normal interval has not changed from the previous index
            // (or the index is past the table). Otherwise the first alarm waits one full fast
            // delay. Example: retryCount 2 with fast retries already scheduled gives 0 ms, since
            // indices 1 and 2 are both 15 minutes.
            long timeAdjust = (retryCount == 0 ? 0 : (fastRetryScheduled && (retryCount >= RETRY_INTERVALS.length || RETRY_INTERVALS[retryCount] == RETRY_INTERVALS[retryCount - 1]) ? 0
                    : nextRefreshTime));
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeAdjust
                    + SystemClock.elapsedRealtime(), nextRefreshTime, intent);
        }
    }

    /**
     * Clears out all requests of a particular class type. Cancels plain
     * requests and removes them, and removes containers holding that type
     * that have no active jobs.
     * 
     * @param type
     *            The class type to cancel. Cannot be null.
     */
    public void removeJobsOfClass(Class type) {
        ArrayList grp = new ArrayList();
        synchronized (jobs) {
            final int size = jobs.size();
            for (int i = 0; i < size; ++i) {
                RequestJob j = (RequestJob) jobs.get(i);
                if (j instanceof JobContainer) {
                    JobContainer jc = (JobContainer) j;
                    if (jc.findJobOfClass(type) != null) {
                        // Containers still running a job are left in place; only idle ones are
                        // removed. Containers are not cancelled, only removed.
                        if (jc.getActiveCount() <= 0)
                            grp.add(jc);
                    }
                } else {
                    if (j.getClass() == type) {
                        j.cancelJob();
                        grp.add(j);
                    }
                }
            }

            // Removal happens after the scan so the jobs list is not changed while it is being
            // indexed.
            final int gsize = grp.size();
            for (int i = 0; i < gsize; ++i)
                removeJob((RequestJob) grp.get(i));
        }
    }

    /**
     * Queries the queue to see if a given action is pending, either directly
     * or inside a job container.
     * 
     * @param serviceClassName
     *            The class name of the job within this package.
     * @return True if the job was found, false otherwise.
     */
    public boolean isActionPending(String serviceClassName) {
        synchronized (jobs) {
            final int size = jobs.size();
            for (int i = 0; i < size; ++i) {
                RequestJob j = (RequestJob) jobs.get(i);
                try {
                    // The class lookup is repeated for each job, and an unknown name is logged
                    // once per job before false is returned.
                    Class cls = Class.forName("com.talmelix.ecid.rps." + serviceClassName);
                    if (j.getClass() == cls)
                        return true;
                    if (j instanceof JobContainer) {
                        JobContainer jc = (JobContainer) j;
                        RequestJob inner = jc.findJobOfClass(cls);
                        if (inner != null)
                            return true;
                    }
                } catch (Exception ex) {
                    Log.d("RequestProcessingService", "isActionPending action " + serviceClassName
                            + "not found");
                }
            }
        }

        return false;
    }

    /**
     * Gets the next unique request ID for new jobs.
     */
    public int nextRequestId() {
        synchronized (requestIdLock) {
            int res = nextRequestId;
            nextRequestId++;
            // On overflow past Integer.MAX_VALUE the counter restarts at 0, so IDs stay
            // non-negative; 0 can be handed out again after a wrap.
            if (nextRequestId < 0)
                nextRequestId = 0;
            return res;
        }
    }

    /**
     * Removes a job from the set of pending jobs.
     * 
     * @param job
     *            The job to remove. Cannot be null.
     * @return True if the job was removed (found).
     */
    public boolean removeJob(RequestJob job) {
        synchronized (jobs) {
            // Only the jobs list is changed; the job is not taken out of the waiting or running
            // queues here.
            boolean res = jobs.remove(job);
            if (job.getPersistent())
                dirty = true;
            return res;
        }
    }

    /**
     * Cancels all queued jobs and resets the processor.
     */
    public void cancelAll() {
        synchronized (jobs) {
            for (Iterator iter = jobs.iterator(); iter.hasNext();) {
                final RequestJob job = (RequestJob) iter.next();
                if (job.isQueued())
                    job.cancelJob();
            }
        }

        reset();
    }

    /**
     * Hook called whenever a job is done executing.
     * 
     * @param job
     *            The job that is done processing. Cannot be null.
     */
    public void onJobFinished(RequestJob job) {
        if (job.getPersistent())
            dirty = true;
        int errorCode = job.getResult();

        // Successful jobs and jobs without retry are removed
        if (errorCode == 0 || !job.getRetryEnabled())
            removeJob(job);

        if (errorCode == 0) {
            anySuccess = true;

            // Success clears the throttle
            retryCount = 0;
        }
    }

    /**
     * Completely resets the processor to an empty state for new requests to be
     * queued up. This is useful for complete data clears.
     */
    public void reset() {
        PropertySet props = PropertySet.getInstance();
        // The property set is locked before jobs, the same order saveState() uses, so the two do
        // not deadlock.
        synchronized (props) {
            synchronized (jobs) {
                jobs.clear();

                // Remove any prefs items
                props.hasKey("RPS");
            }

            synchronized (requestIdLock) {
                // The ID counter is written back right after the RPS node is removed, so a later
                // loadState() finds RPS.NextRequestID and does not fail with -4.
                nextRequestId = 0;
                props.setInt("RPS.NextRequestID", nextRequestId);
            }
        }

        // Delete the stored request files
        File[] files = context.getFilesDir().listFiles(new LogFileFilter(this));
        if (null != files) {
            final int size = files.length;
            for (int i = 0; i < size; ++i) {
                EcidUtils.deleteInternalFile(files[i].getName());
            }
        }

        retryCount = 0;
        anySuccess = false;
    }

    /**
     * Runs waiting jobs one after another, starting with the given one (or the
     * first waiting job if null). Stops and returns false when a job could not
     * be started.
     */
    public boolean processQueue(RequestJob jobQueued) {
        // Running the queue consumes any pending request to retry on connectivity.
        retryOnConnectivity = false;

        RequestJob current = jobQueued;
        if (current == null)
            current = nextWaitingJob();

        while (current != null) {
            // A false result means three jobs are already running; the remaining waiting jobs stay
            // queued for a later call.
            if (!runJob(current))
                return false;

            // Persist changes made while the job ran
            synchronized (this) {
                if (dirty)
                    saveState();
            }

            // Look for another job
            current = nextWaitingJob();
        }

        // All done processing
        return true;
    }

    /**
     * Reads the state of the processor from preferences storage.
     * 
     * @return 0 on success, -4 if the processor state is missing, -8 on a
     *         format error, or the error returned while restoring a job.
     */
    public synchronized int loadState() {
        int result = 0;

        PropertySet props = PropertySet.getInstance();

        Integer intVal;

        Integer nextIdVal = props.getInteger("RPS.NextRequestID");
        if (nextIdVal == null)
            return -4;

        // Load the retry count
        intVal = props.getInteger("RPS.RetryCount");
        if (intVal == null)
            return -4;

        retryCount = intVal;

        // Load the retry on connectivity flag
        intVal = props.getInteger("RPS.RetryOnConnectivityAvailable");
        if (intVal == null)
            return -4;

        retryOnConnectivity = (intVal == 0 ? false : true);

        // First pass: load non-container jobs into temporary storage
        HashMap allGroupedJobLastId = new HashMap();
        // Standalone jobs are restored before containers because restoreWithJobs() takes the
        // contained ones out of allGroupedJobLastId by ID; only the jobs left over are added on
        // their own afterwards.
        synchronized (jobs) {
            jobs.clear();

            // Locate job entries
            String[] requests = props.getKeys("RPS.RequestList");
            final int numJobs = requests.length;
            for (int i = 0; i < numJobs; ++i) {
                int id = EcidUtils.parseIntOrDefault(requests[i], 10, -1);
                if (id < 0) {
                    Log.e("RequestProcessingService", "RPS - failed to read with invalid ID \""
                            + requests[i] + "\"");
                    // Any bad ID stops loading with -8, leaving jobs holding whatever was loaded
                    // before the failure.
                    result = -8;
                    break;
                }

                String type = props.getString("RPS.RequestList." + id + ".Type");
                if (type != null) {
                    // Handle if this is a contained job or not
                    if (RequestJob.isConversationOrSequential(type))
                        continue;

                    RequestJob job = RequestJob.newJobInstanceByName(type, context);
                    if (job != null) {
                        result = job.restoreState(props, "RPS.RequestList." + id);
                        if (result != 0)
                            break;
                        job.setJobNumber(id);
                        allGroupedJobLastId.put(new Integer(id), job);
                    } else {
                        Log.w("RequestProcessingService", "RPS read - discard job with unknown type \""
                                + type + "\"");
                    }
                } else {
                    Log.e("RequestProcessingService", "RPS - failed to read job ID " + id
                            + " (no type value found)");
                    result = -8;
                    break;
                }
            }

            // Second pass to load containerized jobs
            if (result == 0) {
                for (int i = 0; i < numJobs; ++i) {
                    int id = EcidUtils.parseIntOrDefault(requests[i], 10, -1);
                    if (id < 0) {
                        result = -8;
                        break;
                    }

                    String type = props.getString("RPS.RequestList." + id + ".Type");
                    if (type == null) {
                        result = -8;
                        break;
                    }

                    // Handle if this is a contained job or not
                    if (!RequestJob.isConversationOrSequential(type))
                        continue;

                    // Tie the newly formed job container into the request list
                    JobContainer jc = (JobContainer) RequestJob.newJobInstanceByName(type,
                            context);
                    if (jc != null) {
                        result = jc.restore(props, "RPS.RequestList." + id, allGroupedJobLastId);
                        if (result != 0)
                            break;
                        jc.setJobNumber(id);

                        jobs.add(jc);
                    }
                }
            }

            // Third pass to put the remaining jobs in the request list
            if (result == 0) {
                // Note: the order of these is arbitrary
                for (Iterator iter = allGroupedJobLastId.keySet().iterator(); iter.hasNext();) {
                    Object key = iter.next();
                    RequestJob statJob = (RequestJob) allGroupedJobLastId.get(key);
                    jobs.add(statJob);
                }
            }
        }

        // The ID counter and the retry alarm are restored even when loading jobs failed.
        nextRequestId = nextIdVal;

        // Reschedule the retry alarm
        scheduleRetryAlarm();

        // Wait for connectivity again if a retry on connectivity was pending
        if (result == 0 && retryOnConnectivity)
            ConnectivityChangeBroadcastReceiver.enableOnce(context);

        return result;
    }

    /**
     * Runs an individual job synchronously.
     * 
     * @param nextJob
     *            The next job to run. Cannot be null; it is only run if it is
     *            in the 'waiting' queue.
     * @return False if the job could not be started because 3 jobs are
     *         already running, true otherwise.
     */
    boolean runJob(RequestJob nextJob) {
        // Move the job from waiting to running
        synchronized (jobs) {
            // At most three jobs may run at once. Returning false here stops processQueue(), while
            // a job that is not waiting counts as handled and the caller carries on.
            if (running.size() >= 3)
                return false;

            if (!waiting.contains(nextJob))
                return true;

            // Moving the job under the jobs lock keeps it from being counted in both queues or
            // started twice from another thread.
            waiting.remove(nextJob);
            running.add(nextJob);
        }

        // On failover the job is retried on the next host until the host list
        // is exhausted.
        boolean completed = false;
        // Each FailoverException moves to the next host and runs the job again. advanceFailover()
        // throws ArrayIndexOutOfBoundsException once the host count is reached, which ends the
        // loop.
        while (!completed) {
            try {
                try {
                    nextJob.execute();

                    completed = true;
                } catch (FailoverException failEx) {
                    // Move to the next host and retry the job
                    advanceFailover();
                    // Clearing the override URL makes the next attempt resolve its host from the
                    // failover state again.
                    nextJob.setOverrideUrl((String) null);
                    nextJob.onAttached();
                }
            } catch (ArrayIndexOutOfBoundsException aiobEx) {
                // Host list exhausted: reset failover and save the state
                nextJob.onDetached();
                resetFailover();
                saveState();
                completed = true;
            }
        }

        onJobFinished(nextJob);

        synchronized (jobs) {
            running.remove(nextJob);
        }

        return true;
    }

    /**
     * Saves the processor state and all persistent jobs to the property set.
     */
    public synchronized void saveState() {
        // The flag is cleared first, so changes made while saving mark the state dirty again and
        // are saved next time.
        dirty = false;

        PropertySet props = PropertySet.getInstance();
        synchronized (props) {
            int requestId = nextRequestId;

            synchronized (jobs) {
                // The whole RPS node is rebuilt on every save; non-persistent jobs and jobs
                // removed since the last save disappear from storage.
                props.hasKey("RPS");
                props.setInt("RPS.NextRequestID", requestId);
                props.setInt("RPS.RetryCount", retryCount);
                props.setInt("RPS.RetryOnConnectivityAvailable", (retryOnConnectivity ? 1 : 0));

                final int size = jobs.size();
                for (int i = 0; i < size; ++i) {
                    RequestJob j = (RequestJob) jobs.get(i);
                    if (j.getPersistent())
                        j.saveState(props);
                }

                props.validate();
            }
        }
    }

    /**
     * Queries if a certain request is currently running. Jobs inside a
     * container count as running when the container runs and the job is its
     * active one.
     * 
     * @param req
     *            The request object to query on. Cannot be null.
     * @return True if the request is currently being executed.
     */
    public boolean isRunning(RequestJob req) {
        boolean res = false;
        synchronized (jobs) {
            if (req.container != null) {
                // A contained job counts as running only while its container is running and the
                // job is that container's active one.
                if (this.isRunning(req.container))
                    res = req.container.isActiveJob(req);
            } else {
                res = running.contains(req);
            }
        }
        return res;
    }

    /**
     * Forcibly triggers a retry for the queue as soon as network resources become
     * accessible.
     */
    public void forceRetry() {
        this.retryOnConnectivity = true;
        ConnectivityChangeBroadcastReceiver.enableOnce(context);
        saveState();
    }

    /**
     * Queries the next job waiting in queue return <tt>null</tt> if no job is
     * found in waiting queue.
     */
    public RequestJob nextWaitingJob() {
        synchronized (jobs) {
            return waiting.size() > 0 ? (RequestJob) waiting.get(0) : null;
        }
    }

    /**
     * Increments and gets the current retry count.
     * 
     * @return The new retry count.
     */
    public synchronized int incrementRetryCount() {
        dirty = true;
        return ++retryCount;
    }

    /**
     * Clears the job list and the retry count. Jobs with retry enabled get
     * onPrepare() called before the list is cleared.
     */
    void cancelAndClear() {
        synchronized (jobs) {
            final int size = jobs.size();
            for (int i = 0; i < size; ++i) {
                RequestJob job = (RequestJob) jobs.get(i);
                if (job.getRetryEnabled())
                    job.onPrepare();
            }
            jobs.clear();
        }
        // Resetting the retry count means the next alarm uses the first interval again.
        retryCount = 0;
    }

    /**
     * Schedules or cancels the retry alarm depending on the queue and the
     * retry count.
     */
    public void scheduleRetryAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ECIDBroadcastReceiver.class);
        intent.setAction("com.talmelix.RUN_RETRY_QUEUE");
        // The request code and intent are fixed, so each call replaces or cancels the same alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        synchronized (jobs) {
            if (jobs.size() == 0) {
                am.cancel(sender);
                fastRetryScheduled = false;
            } else if (retryCount >= RETRY_INTERVALS.length) {
                // Too many retries - clean out the queue and be done
                am.cancel(sender);
                fastRetryScheduled = false;
                cancelAndClear();
            } else {
                // Queue is not empty - reset the retry alarm
                PropertySet props = PropertySet.getInstance();
                boolean enableFastRetries = props.getBoolean("Ops.RPS.EnableFastRetries");
                if (enableFastRetries) {
                    scheduleFastRetries(am, sender);
                    fastRetryScheduled = true;
                } else {
                    long nextRefreshTime = getRetryDelay(retryCount, false);

                    // First alarm five minutes before the interval ends, one
                    // minute for the first retry, and at once when the interval
                    // repeats after fast retries
                    long timeAdjust = nextRefreshTime - 5 * 60 * 1000;
                    if (retryCount == 0) {
                        timeAdjust = 60 * 1000;
                    } else if (fastRetryScheduled
                            && (retryCount >= RETRY_INTERVALS.length || RETRY_INTERVALS[retryCount] == RETRY_INTERVALS[retryCount - 1])) {
                        timeAdjust = 0;
                    }

                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            timeAdjust + SystemClock.elapsedRealtime(), nextRefreshTime, sender);
                }
            }
        }
    }

    /**
     * Returns the failover count.
     */
    public int getFailoverCount() {
        return failoverCount;
    }

    /**
     * Queries the failover count after checking for expired recovery.
     * 
     * @return The failover count.
     * @see #checkFailoverRecovery()
     */
    synchronized int getFailoverCountAfterRecovery() {
        checkFailoverRecovery();
        return failoverCount;
    }

    /**
     * Advances the failover to the next host and sets a new recovery time.
     * 
     * @throws ArrayIndexOutOfBoundsException
     *             When every host has been tried.
     */
    synchronized void advanceFailover() {
        PropertySet props = PropertySet.getInstance();

        failoverCount++;
        dirty = true;

        int hostCount = getHostCount(props, "Def");
        // With N hosts, failoverCount runs from 0 to N-1; reaching N throws. With no hosts
        // configured, the very first failover throws.
        if (failoverCount >= hostCount) {
            throw new ArrayIndexOutOfBoundsException("Failover reached end of data center list");
        } else {
            // Determine the next recovery date: the minimum recovery time plus
            // a random part of the recovery window
            int minRecovery = props.getIntOr("Ops.Host.FailoverMinRecovery", 24 * 3600);
            int recoveryWindow = props.getIntOr("Ops.Host.FailoverRecoveryWindow", 24 * 3600);
            double rnd = new Random().nextDouble();

            // Settings are in seconds. With both defaulting to 86400, recovery falls between 24
            // and 48 hours from now; the 1000l factor keeps the product in long.
            long recoverMs = System.currentTimeMillis() + minRecovery * 1000l
                    + 1000l * (long) (rnd * recoveryWindow);
            failoverRecoverTime = new Date(recoverMs);
            Log.d("RequestProcessingService", "Failover Recover time set to "
                    + failoverRecoverTime.toGMTString());
        }
    }

    /**
     * Resets the failover system to no failovers occurring and immediately leaves
     * failover mode.
     */
    public synchronized void resetFailover() {
        failoverCount = 0;
        failoverRecoverTime = null;
        dirty = true;
    }

    /**
     * Checks if a failover has reached 'recovery' time and if so, resets the
     * failover.
     */
    synchronized void checkFailoverRecovery() {
        // Recovery happens only once the recovery time has passed, and the reset is saved at once.
        if (failoverRecoverTime != null && failoverRecoverTime.getTime() < System.currentTimeMillis()) {
            Log.d("RequestProcessingService", "Recovering from failover");
            resetFailover();
            saveState();
        }
    }

    /**
     * Puts every job that is neither running nor waiting back into the waiting
     * queue.
     * 
     * @return True if any job is waiting.
     */
    public boolean requeueStalled() {
        synchronized (jobs) {
            for (Iterator iter = jobs.iterator(); iter.hasNext();) {
                final RequestJob job = (RequestJob) iter.next();
                // Jobs inside containers are not in the jobs list, so only top-level jobs and
                // containers are requeued.
                if (running.contains(job) || waiting.contains(job))
                    continue;

                // This job is stalled - requeue it
                waiting.add(job);
            }
            return waiting.size() > 0;
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Retry count " + retryCount);
        if (retryOnConnectivity)
            builder.append(", retry on connectivity available");
        if (anySuccess)
            builder.append(", anySuccess");

        synchronized (jobs) {
            builder.append(", next request ID " + nextRequestId);
            final int size = jobs.size();
            builder.append(", job count " + size);
            if (size > 0) {
                builder.append(" (running: " + running.size() + " / 3, waiting: " + waiting.size()
                        + ") {");
                for (int i = 0; i < size; ++i) {
                    RequestJob job = (RequestJob) jobs.get(i);
                    if (waiting.contains(job))
                        builder.append(" W[");
                    else if (running.contains(job))
                        builder.append(" R[");
                    else
                        builder.append(" -[");
                    job.describe(builder);
                    builder.append("]");
                }
                builder.append(" }");
            }
        }

        return builder.toString();
    }

    protected boolean processing = false;
    protected int retryCount = 0;
    public boolean anySuccess = false;
    protected boolean dirty = false;
    protected boolean retryOnConnectivity = false;
    protected boolean stopped = false;
    protected boolean fastRetryScheduled = false;

    /**
     * Number of hosts failed over so far.
     * 
     * @see #advanceFailover()
     * @see #checkFailoverRecovery()
     */
    protected int failoverCount = 0;

    /**
     * The Date/time to attempt to recover from failover.
     * 
     * @see #checkFailoverRecovery()
     * @see #advanceFailover()
     */
    protected Date failoverRecoverTime;
}
