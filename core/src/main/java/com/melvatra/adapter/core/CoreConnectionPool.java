package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection pool for managed connections.
 * Used where the server the adapter is deployed in does not provide pooling itself.
 * This strategy allows the adapter more flexibility (and control) of the pooling policy.
 *
 * Specific adapters may override the behavior.
 */
public class CoreConnectionPool {

    private ManagedConnectionFactory m_mcf;
    private ConnectionRequestInfo defaultCri;
    private PoolProperties m_poolProperties;

    /**
     * Idle connections in FIFO order: returns go to the back and borrowers take from the front, so
     * the front holds the longest-pooled handle. This list's monitor also guards the counter and
     * the shutdown flag.
     */
    private final LinkedList mcs = new LinkedList();

    private CoreLogger m_attuLogger = null;

    /**
     * Counts every pooled connection, idle or handed out, plus slots reserved before creation.
     * Changed only under the mcs lock, and never more than maxConnections through
     * checkCreateConnection.
     */
    private int m_pooledConnectionsCounter = 0;
    private boolean m_bUnderShutdown = false;
    private long m_idleTimeout;
    private long m_connectionWaitTimeout;

    private final LinkedList ms_waitingThreads = new LinkedList();

    /**
     * Constructor for the connection pool.
     *
     * @param mcf Pointer to Managed Connection Factory
     * @param defaultCri Connection parameters
     * @param poolProperties Pool properties
     * @param logger Pointer to logger
     */
    public CoreConnectionPool(ManagedConnectionFactory mcf, ConnectionRequestInfo defaultCri, PoolProperties poolProperties, CoreLogger logger) {

        this.m_mcf = mcf;
        this.defaultCri = defaultCri;
        this.m_poolProperties = poolProperties;

        // Resulting ranges: maxConnections at least 1, minConnections from 0 to maxConnections.
        if (this.m_poolProperties.maxConnections <= 0) {
            // for reasonable default
            this.m_poolProperties.maxConnections = 10;
        }

        if (this.m_poolProperties.minConnections > this.m_poolProperties.maxConnections) {
            this.m_poolProperties.minConnections = this.m_poolProperties.maxConnections;
        } else if (this.m_poolProperties.minConnections < 0) {
            this.m_poolProperties.minConnections = 0;
        }

        m_attuLogger = logger;

        //IdleTimeout given in seconds, need to handle it in msec
        if (this.m_poolProperties.idleTimeout <= 0) {
            // Never expires. currentTimeMillis minus age cannot exceed Long.MAX_VALUE, so
            // isTimedOut stays false.
            m_idleTimeout = Long.MAX_VALUE;
        } else {
            // Seconds to milliseconds, for example the default 600 gives 600000.
            m_idleTimeout = this.m_poolProperties.idleTimeout * 1000;
        }

        if (this.m_poolProperties.connectionWaitTimeout < 0) {
            // Zero means callers never wait: with the pool full they fail at once with JCA0071E.
            m_connectionWaitTimeout = 0;
        } else {
            // For example 30 gives a wait of 30000 ms.
            m_connectionWaitTimeout = this.m_poolProperties.connectionWaitTimeout * 1000;
        }

        // register this pool in idle connections thread
        CoreIdleConnectionsThread.registerPool(this, m_idleTimeout);

        // Prefill runs on its own thread, so the constructor does not block on creating
        // minConnections connections.
        if (this.m_poolProperties.minConnections > 0) {
            // we have to prefill pool
            startFillPool();
        }
    }

    private void startFillPool() {

        Thread fillPoolThread = new Thread(new Runnable() {

            public void run() {
                while (true) {

                    // atomic increment of counter + check of current capacity
                    int currentCount;
                    ManagedConnection mc;

                    synchronized (mcs) {
                        if (m_pooledConnectionsCounter >= m_poolProperties.minConnections) {
                            return;
                        }

                        // The slot is reserved before creating, so concurrent getConnection calls
                        // count it. The pool never overshoots maxConnections while creation is
                        // slow.
                        currentCount = ++m_pooledConnectionsCounter;
                    }

                    try {
                        mc = createConnection(defaultCri);
                    } catch (Exception e) {
                        // creation failed: decrement the counter and stop filling
                        synchronized (mcs) {
                            // The reservation is released on failure, and filling stops instead of
                            // retrying.
                            --m_pooledConnectionsCounter;
                        }
                        return;
                    }

                    synchronized (mcs) {
                        mcs.addLast(new MCHandle(mc));
                    }
                    if (m_attuLogger.canLogDebug()) {
                        m_attuLogger.logDebug(this,"constructor(): Create new pool connection " + currentCount);
                    }
                }
            }
        });

        // Daemon, so a prefill still running never keeps the JVM alive.
        fillPoolThread.setDaemon(true);
        fillPoolThread.start();

    }

    /**
     * Allocates a connection, utilizing the pool.
     *
     * @param cri A given connection request info. Assumed the the request info is suitable for this pool. If no request info is supplied, the
     *          default connection requester info provided in the pool's constructor is used.
     * @return Pointer to the allocated managed connection
     * @throws ResourceException
     */
    public ManagedConnection getConnection(ConnectionRequestInfo cri) throws ResourceException {

        ManagedConnection mc = null;
        m_attuLogger.logDebug(this,"getConnection(): Enter");

        // A null request falls back to the constructor's default info.
        final ConnectionRequestInfo info = (cri == null) ? defaultCri : cri;

        do {

            synchronized (mcs) {

                if (m_bUnderShutdown) {
                    throw new ResourceException(ErrorMessage.getErrorMessage("JCA0064E"));
                }

                if (mcs.size() > 0) {
                    mc = ((MCHandle) mcs.removeFirst()).getMC();
                }
            }

            if (mc != null) // found a managed connection in the queue
            {
                ManagedConnection pooled = mc;
                // The factory may reject the pooled connection for this request info; null means
                // rejected.
                mc = m_mcf.matchManagedConnections(new SetOfOne(mc), null, info);
                if (mc == null) {
                    // the rejected connection gives its place back
                    returnConnection(pooled, true);
                    throw new ResourceException(ErrorMessage.getErrorMessage("JCA0070E"));
                }

                m_attuLogger.logDebug(this,"getConnection(): Returning connection from the pool");
                break;
            }

            // no managed connections are in pool. Create a new one

            mc = checkCreateConnection(info);

            // null means this thread was woken up after waiting for a
            // returned connection. Retry the pool
        } while (mc == null);

        m_attuLogger.logDebug(this,"getConnection(): Exit");

        return mc;
    }

    private ManagedConnection checkCreateConnection(ConnectionRequestInfo cri) throws ResourceException {

        // management of m_pooledConnectionsCounter
        boolean bResult = false;

        Thread curThread = null;

        ManagedConnection mc;
        synchronized (mcs) {
            // Up to maxConnections pooled connections may exist in total; only a free slot allows
            // creating a new one.
            if (m_pooledConnectionsCounter < m_poolProperties.maxConnections) {
                // we have allowed capacity. Incrementing counter is allowed
                ++m_pooledConnectionsCounter;
                bResult = true;
            } else {
                curThread = Thread.currentThread();
                if (m_connectionWaitTimeout != 0) {
                    // add current thread to waiting list
                    // current thread will wait for pooled connection
                    synchronized (ms_waitingThreads) {
                        ms_waitingThreads.addLast(curThread);
                    }
                }
            }
        }

        if (bResult == false) {
            // limit reached !
            // wait until woken up (interrupted) by a returned connection, or time out
            synchronized (curThread) {
                boolean bInterrupted = false;

                m_attuLogger.logDebug(this,"getConnection(): no free connections, thread goes sleeping " + curThread);

                try {
                    if (m_connectionWaitTimeout != 0) {
                        // Wake-up is by interrupt rather than notify. The interrupt ends the wait
                        // with an InterruptedException, and that is taken as the signal that a
                        // handle or a free slot appeared.
                        curThread.wait(m_connectionWaitTimeout);
                    }
                } catch (Exception e) {
                    bInterrupted = true;
                    m_attuLogger.logDebug(this,"getConnection(): thread interrupted " + curThread);
                }

                // not woken up: leave the waiting list and fail
                if (!bInterrupted) {
                    if (m_connectionWaitTimeout != 0) {
                        synchronized (ms_waitingThreads) {
                            // not in the list: a returning thread has taken this waiter and interrupted it
                            bInterrupted = !ms_waitingThreads.remove(curThread) && Thread.interrupted();
                        }
                    }

                    if (!bInterrupted) {
                        throw new ResourceException(ErrorMessage.getErrorMessage("JCA0071E")); // connection wait timed out
                    }
                }
            }

            // shutdown occured during wait.
            if (m_bUnderShutdown) {
                throw new ResourceException(ErrorMessage.getErrorMessage("JCA0064E"));
            }

            // if we're here then we have woken up by a mc. Trying to get
            // new mc from the mcs
            return null;
        }

        // Now we're here only if counter has been incremented and we have
        // a permission to create a new connection.

        // If an exception occurs during creation, restoring the counter value must be done first

        try {
            mc = createConnection(cri);
        } catch (ResourceException ex) {
            synchronized (mcs) {
                // The counter is restored before rethrowing, otherwise a failed creation would
                // permanently use up one slot.
                --m_pooledConnectionsCounter;
            }

            // rethrow the exception that createConnection() has thrown.
            throw ex;
        }

        // created an mc and not located it in internal storage here.
        // will add it to mcs after connection using.
        if (m_attuLogger.canLogDebug()) {
            m_attuLogger.logDebug(this,"getConnection(): Create new pool connection " + m_pooledConnectionsCounter);
        }

        return mc;

    }

    /**
     * Return a ManagedConnection to the pool.
     *
     * @param mc ManagedConnection to return
     * @param bKill Boolean flag indicating whether the connection should be returned to the pool, or destroyed completely
     */
    public void returnConnection(ManagedConnection mc, boolean bKill) {

        if (m_attuLogger.canLogDebug()) {
            m_attuLogger.logDebug(this,"returnConnection(): Enter. kill = " + bKill);
        }

        boolean bIsPooled = ((CoreManagedCon) mc).getIsPooled();
        // Connections not created as pooled are always destroyed and never change the counter,
        // which only tracks pooled ones.
        if (bIsPooled == false) // external connection. should be killed
        {
            bKill = true;
        }

        try {
            // A connection whose cleanup throws goes to the catch below and is destroyed instead
            // of being pooled.
            mc.cleanup();

            if (bKill) {
                destroyMC(mc);
                synchronized (mcs) {
                    if (bIsPooled) {
                        --m_pooledConnectionsCounter;
                    }
                }
                m_attuLogger.logDebug(this,"returnConnection(): Connection destroyed.");
            } else {
                synchronized (mcs) {
                    mcs.addLast(new MCHandle(mc));
                }

                m_attuLogger.logDebug(this,"returnConnection(): Connection returned to pool.");
            }
        } catch (ResourceException ignore) {
            // a connection that cannot be cleaned is not reused
            destroyMC(mc);
            synchronized (mcs) {
                if (bIsPooled) {
                    --m_pooledConnectionsCounter;
                }
            }
        }

        // connection 'returned' to the pool, or killed dependent of bKill.
        // wake up first thread in order to fill this vacancy

        synchronized (ms_waitingThreads) {
            // One waiter is woken whether the connection was pooled or killed, since either frees
            // a handle or a counter slot.
            if (!ms_waitingThreads.isEmpty()) {
                Thread t = (Thread) ms_waitingThreads.removeFirst();
                t.interrupt();
            }
        }

        m_attuLogger.logDebug(this,"returnConnection(): Exit.");
    }

    /**
     * The idle connections thread calls this method in order to remove idle connections. The method removes a connection if it is
     * inside the pool and has been pooled longer than allowed.
     */
    public void removeTimedOut() {

        m_attuLogger.logDebug(this,"removeTimedOut(): Enter. Removing timed out connections");

        synchronized (mcs) {
            Iterator it = mcs.iterator();
            // Stops once the counter is down to minConnections. Handed-out connections count too,
            // so idle ones may be kept while many are in use.
            while (it.hasNext() && m_pooledConnectionsCounter > m_poolProperties.minConnections) {
                MCHandle handle = (MCHandle) it.next();
                // The front is oldest, so expired handles are met first.
                if (handle.isTimedOut()) {
                    // MCHandle is timed out
                    // decrement mc counter, then remove it from mcs and release.
                    --m_pooledConnectionsCounter;
                    m_attuLogger.logDebug(this,"removeTimedOut(): Remove a timed out connection from the pool; remained " + m_pooledConnectionsCounter);

                    it.remove();

                    // destroy mc of timed out handle. Release of the handle will be done automatically by gc
                    destroyMC(handle.getMC());
                }
            }
        }

        m_attuLogger.logDebug(this,"removeTimedOut(): Exit");

    }

    /**
     * Shutdown the pool and all its managed connections.
     */
    public void shutdown() {

        m_attuLogger.logDebug(this,"shutdown(): Enter.");

        // The flag is set under the mcs lock, so a getConnection holding the lock either sees it
        // or has already taken a handle. Only idle connections are destroyed here.
        synchronized (mcs) {
            // destroy all connections in the pool;
            m_bUnderShutdown = true;

            Iterator it = mcs.iterator();
            while (it.hasNext()) {
                ManagedConnection mc = ((MCHandle) it.next()).getMC();
                it.remove();
                destroyMC(mc);
            }
        }

        // unregister from the idle connections thread
        CoreIdleConnectionsThread.unregisterPool(this);

        synchronized (ms_waitingThreads) {
            // Every waiter is woken. Each then sees m_bUnderShutdown and throws JCA0064E.
            while (!ms_waitingThreads.isEmpty()) {
                Thread t = (Thread) ms_waitingThreads.removeFirst();
                t.interrupt();
            }
        }

        m_attuLogger.logDebug(this,"shutdown(): Exit.");

    }

    private ManagedConnection createConnection(ConnectionRequestInfo cri) throws ResourceException {
        // no subject is passed
        return m_mcf.createManagedConnection(null, cri);
    }

    /**
     * Destroy errors are dropped so that counter and list bookkeeping still run.
     */
    private void destroyMC(ManagedConnection mc) {
        //we ignore any exception that occur when trying to close the connection.
        try {
            mc.destroy();
        } catch (ResourceException ignore) {
        }
    }

    /**
     * Class responsible for connection pooling attributes.
     */
    public static class PoolProperties {

        /**
         * The maximum number of connections the pool may maintain.
         */
        public int maxConnections = 30;

        /**
         * The minimum number of connections the pool will maintain.
         */
        public int minConnections = 0;

        /**
         * The maximum amount of time (seconds) a connection may remain pooled before retirement.
         */
        public long idleTimeout = 600;

        /**
         * The maximum amount of time (seconds) a thread will wait for a connection to become available before throwing an exception.
         * If zero, the thread does not wait.
         */
        public long connectionWaitTimeout = 0;

    }

    /**
     * Just an implementation of set containing a single element. Used when this pool calls
     * ManagedConnectionFactory.matchManagedConnections().
     */
    public static class SetOfOne implements Set {

        private final Object object;

        public SetOfOne(Object object) {
            this.object = object;
        }

        // java.lang.Object methods ----------------------------------------------

        /**
         * Hashcode equal to hashcode of contained object.
         */
        public int hashCode() {
            return object.hashCode();
        }

        /**
         * Equal only to SetOfOne instances containing same object.
         */
        public boolean equals(Object obj) {
            if (obj instanceof SetOfOne) {
                // Equality is by identity of the contained object, while contains() uses equals();
                // two sets holding equal but distinct objects are not equal.
                return object == ((SetOfOne) obj).object;
            }

            return false;
        }

        // Collection interface ------------------------------------------------------

        /**
         * Does nothing.
         */
        public boolean add(Object o) {
            return false;
        }

        /**
         * Always returns 1.
         */
        public int size() {
            return 1;
        }

        /**
         * Returns a new Object[] containing only our contained object.
         */
        public Object[] toArray() {
            return new Object[] { object };
        }

        /**
         * Places only our contained object in the passed in array.
         */
        public Object[] toArray(Object[] array) {
            // An array of length 1 or more is filled in place, and slots after index 0 are left
            // untouched.
            if (array.length < 1) {
                array = (Object[]) Array.newInstance(array.getClass().getComponentType(), 1);
            }

            array[0] = object;

            return array;
        }

        /**
         * Returns true if the passed in object is equal to our contained object.
         */
        public boolean contains(Object o) {
            return object.equals(o);
        }

        /**
         * Does nothing.
         */
        public void clear() {

        }

        /**
         * Always returns false.
         */
        public boolean remove(Object o) {
            return false;
        }

        /**
         * Always returns false.
         */
        public boolean isEmpty() {
            return false;
        }

        /**
         * Returns an Iterator containing one element.
         */
        public Iterator iterator() {
            return new Iterator() {
                boolean done = false;

                public boolean hasNext() {
                    return !done;
                }

                public Object next() {
                    if (done) {
                        throw new NoSuchElementException();
                    }

                    done = true;

                    return object;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Returns true only if the collection holds a single element equal to our contained object.
         */
        public boolean containsAll(Collection c) {
            if (c == null || c.size() != 1) {
                return false;
            }

            return object.equals(c.iterator().next());
        }

        /**
         * Throws UnsupportedOperationException.
         */
        public boolean addAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws UnsupportedOperationException.
         */
        public boolean removeAll(Collection c) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws UnsupportedOperationException;
         */
        public boolean retainAll(Collection c) {
            throw new UnsupportedOperationException();
        }

    }

    private class MCHandle {

        private final ManagedConnection mc;
        /**
         * Time the connection last entered the pool, reset on each return since every return makes
         * a new handle.
         */
        private final long age;

        MCHandle(ManagedConnection mc) {
            this.mc = mc;
            this.age = System.currentTimeMillis();
        }

        ManagedConnection getMC() {
            return this.mc;
        }

        boolean isTimedOut() {
            return (System.currentTimeMillis() - this.age) > m_idleTimeout;
        }
    }

}
