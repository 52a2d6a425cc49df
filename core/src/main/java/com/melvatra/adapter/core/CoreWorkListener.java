package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkManager;

/**
 * CoreWorkListener class is not part of JCA spec.
 * It is used for re-scheduling (reconnection for example) of derived CoreScheduledWork objects.
 *
 */
public class CoreWorkListener extends WorkAdapter {
    private CoreLogger m_attuLogger;
    private WorkManager m_workManager = null;
    private int m_counter = 0;
    private long m_duration = Long.MAX_VALUE;
     // When m_executionCompleted.workExecutionCompleted is true, it means that workCompleted event happened
     //   or that object of this class (and thread) that runs the work stopped.
     // Before schedule work, m_executionCompleted.workExecutionCompleted should be set to false.
     // m_executionCompleted.workExecutionCompleted will be true in next cases:
     // 1. Scheduled work is terminated and the work listener informs the initial work about it.
     // 2. The initial work is terminated and launch thread of this object stopped.
    private WorkExecutionCompleted m_executionCompleted;

    /**
     * Shared flag and monitor for one work. It starts as true, so the first waitToComplete returns
     * at once.
     */
    static public class WorkExecutionCompleted {
        public volatile boolean workExecutionCompleted = true;
    }

    CoreWorkListener(CoreLogger logger, WorkExecutionCompleted executionCompleted) {
        m_attuLogger = logger;
        m_executionCompleted = executionCompleted;
    }

    CoreWorkListener(CoreLogger logger, WorkManager workManager, WorkExecutionCompleted executionCompleted) {
        m_attuLogger = logger;
        m_workManager = workManager;
        m_executionCompleted = executionCompleted;
    }

    CoreWorkListener(CoreLogger logger, WorkManager workManager, long duration, WorkExecutionCompleted executionCompleted) {
        m_attuLogger = logger;
        m_workManager = workManager;
        m_duration = duration;
        m_executionCompleted = executionCompleted;
    }

    /**
     * With no work manager the work is told about the rejection and waiters are released. With
     * one, the work is rescheduled with this same listener, so it is retried until it is accepted,
     * stopped, or rescheduling throws.
     */
    public void workRejected(WorkEvent event) {
        if (m_workManager == null) {
            CoreScheduledWork work = (CoreScheduledWork) event.getWork();
            work.doWhenRejected(event.getException());
            workCompleted(event);
            return;
        }

        CoreRescheduledWork work = (CoreRescheduledWork) event.getWork();
        if (m_workManager != null && !work.isStopped()) {
            // m_counter is shared by both branches. Only the first rejection seen by this listener
            // logs a status message.
            if (m_counter++ == 0) {
                m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0086I", work.getObjectName(), work.getLocationName()));
            }
            try {
                m_workManager.scheduleWork(work, m_duration, null, this);
            } catch (Exception e) {
                m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0173E", work.getObjectName(), work.getLocationName()), e);
                // Waiters are released here too, so a failed reschedule does not leave them
                // blocked.
                workCompleted(event);
            }
        } else {
            if (m_counter++ == 0) {
                m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0085I", work.getObjectName(), work.getLocationName()));
            }
            workCompleted(event);
        }
    }

    /**
     * The flag is set and notify is called under the monitor. A waiter between its check and
     * wait() therefore cannot miss the signal. notify wakes only one waiter.
     */
    public void workCompleted(WorkEvent event) {
        if (m_executionCompleted != null) {
            synchronized (m_executionCompleted) {
                m_executionCompleted.workExecutionCompleted = true;
                m_executionCompleted.notify();
            }
        }
    }

    // It waits for workExecutionCompleted or isStopped of the initial work
    // returns true if workExecutionCompleted
    // returns false if work stopped without workExecutionCompleted
    static public boolean waitToComplete(WorkExecutionCompleted workExecutionCompleted, CoreRescheduledWork work) {
        // The flag is reset to false when it is seen, so the next call blocks until the next
        // completion. Interrupts are swallowed. After each wake-up the stopped check runs before
        // the flag is read again, so stopped work returns false even if completion was also
        // signalled.
        synchronized (workExecutionCompleted) {
            for(;;) {
                if (workExecutionCompleted.workExecutionCompleted) {
                    workExecutionCompleted.workExecutionCompleted = false;
                    return true;
                }
                try {
                    workExecutionCompleted.wait();
                } catch (Exception e) {
                }
                if (work.isStopped()) {
                    return false;
                }
            }
        }
    }
}
