/*
 * Runs a task on a worker thread each time the resource is activated, and links the resource to
 * one agency through which its layer and architecture are reached. init(String, Runnable) starts a
 * worker that waits on a lock condition until the activated flag is true. The worker then runs the
 * runnable in a fresh thread, joins it, clears the flag and signals. activate, wait_and_activate
 * and call all set the flag under the same lock: activate fails if the flag is already set, the
 * other two first wait for it to clear, and call also waits for the run to end. With init(String)
 * the runnable is the resource itself.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.field.BooleanField;
import com.dalvelor.frame.reflect.field.ObjectField;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameResource extends ArchitectureObject implements Runnable {

    public final ObjectField<String> agency_key = new ObjectField<>(this);
    public final BooleanField activated = new BooleanField(this);

    Agency agency;

    /**
     * The lock guards the activated flag, and the condition is signalled on every change, waking
     * both the worker and callers waiting on the flag.
     */
    Lock activated_lock;
    Condition activated_condition;
    Boolean done;
    /**
     * A fair single-permit semaphore guards current_thread, which is non-null from the moment a
     * run thread is created until the worker clears it after join.
     */
    Semaphore current_thread_semaphore;
    Thread current_thread;
    Runnable runnable;

    @Override
    public void init() { throw new ArchitectureException("must use supported init."); }

    /**
     * The worker starts last, after the lock, condition and flag exist, because it reads them as
     * soon as it runs.
     */
    public void init(String agency_key, Runnable runnable) {
        super.init();
        this.agency = null;
        this.activated_lock = new ReentrantLock();
        activated_condition = activated_lock.newCondition();
        this.done = false;
        this.current_thread_semaphore = new Semaphore(1, true);
        this.current_thread = null;
        this.done = false;
        this.agency_key.set(agency_key);
        this.activated.set(false);
        start(runnable);
    }
    public void init(String agency_key) {
        init(agency_key, this);
    }

    @Override
    public void run() {}

    /**
     * A resource belongs to at most one agency. Setting a non-null agency while one is already set
     * throws, while passing null always clears the link.
     */
    public void set_agency(Agency agency) throws ArchitectureException {
        if(agency != null && this.agency != null) throw new ArchitectureException("Resource already exists as part of an Agency");
        this.agency = agency;
    }
    public Agency get_agency() throws ArchitectureException {
        if(this.agency == null) throw new ArchitectureException("Resource does not exist in an Agency");
        return this.agency;
    }
    /**
     * Throws ArchitectureException when no agency is set, and get_architecture inherits that
     * through this chain.
     */
    public FrameLayer get_layer() throws ArchitectureException {
        return this.get_agency().get_layer();
    }
    @Override
    public Architecture get_architecture() throws ArchitectureException {
        return this.get_layer().get_architecture();
    }
    public Boolean get_activated() { return activated.get(); }
    public void set_activated(Boolean activated) { this.activated.set(activated); }

    // Starts a worker thread that runs the runnable once each time the resource is activated.
    public void start(Runnable runnable) {
        // The runnable is stored before the worker starts because the worker reads it on every
        // activation. Each call to start creates another worker that shares the same flag.
        this.runnable = runnable;
        new Thread(new ResourceRunnable()).start();
    }
    public String get_agency_key() { return this.agency_key.get(); }

    /**
     * Fails at once if a run is already pending or in progress. Otherwise it sets the flag and
     * wakes the worker without waiting for the run.
     */
    public void activate() throws ArchitectureException {
        activated_lock.lock();
        try  {
            if(this.get_activated())
                throw new ArchitectureException("Attempted to activate already activated resource");
            this.set_activated(true);
            activated_condition.signalAll();
        } finally {
            activated_lock.unlock();
        }

    }
    public Boolean active() { return (this.current_thread != null ? true : false); }
    /**
     * Waits until the flag is false, so any earlier activation has finished, then activates. It
     * returns as soon as the worker is woken, not when the run ends.
     */
    public void wait_and_activate() throws InterruptedException {
        activated_lock.lock();
        try  {
            while(this.get_activated())
                activated_condition.await();
            this.set_activated(true);
            activated_condition.signalAll();
        } finally {
            activated_lock.unlock();
        }
    }
    /**
     * Like wait_and_activate, but it then keeps waiting until the worker clears the flag. await
     * releases the lock meanwhile, which lets the worker take it to clear the flag.
     */
    public void call() throws InterruptedException {
        activated_lock.lock();
        try  {
            while(this.get_activated())
                activated_condition.await();
            this.set_activated(true);
            activated_condition.signalAll();
            while(this.get_activated())
                activated_condition.await();
        } finally {
            activated_lock.unlock();
        }
    }

    /**
     * A base resource rejects every command; subclasses that accept commands override this.
     */
    public Object invoke_resource_command(String command) {
        throw new FrameRuntimeException("resource does not support commands.");
    }

    class ResourceRunnable implements Runnable {
        @Override
        public void run() {
            // Each pass handles one activation: wait for the flag, run the task in a new thread,
            // then clear the flag.
            while(!done) {
                activated_lock.lock();
                try {
                    // The flag is re-checked after every wakeup, so spurious wakeups are ignored.
                    // An interrupt is printed and the wait resumes.
                    while(!get_activated()) {
                        try {
                            activated_condition.await();
                        } catch(InterruptedException ie) {
                            System.err.println(ie);
                        }
                    }
                } finally {
                    activated_lock.unlock();
                }
                try {
                    // The semaphore makes the check and the assignment of current_thread one step
                    // with respect to the clearing further down.
                    current_thread_semaphore.acquire();
                    try {
                        if(current_thread != null)
                            throw new FrameRuntimeException("Resource already activated");
                        current_thread = new Thread(runnable);
                    } catch(FrameRuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        current_thread_semaphore.release();
                    }
                } catch(InterruptedException ie) {
                    try {
                        throw new FrameRuntimeException(ie);
                    } catch(FrameRuntimeException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // join blocks the worker until the runnable returns, so one worker has at most
                    // one run in progress.
                    current_thread.start();
                    current_thread.join();
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    current_thread_semaphore.acquire();
                    try {
                        current_thread = null;
                    } finally {
                        current_thread_semaphore.release();
                    }
                } catch(InterruptedException ie) {
                    try {
                        throw new FrameRuntimeException(ie);
                    } catch(FrameRuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Clearing the flag and signalling lets call return and lets a waiting
                // wait_and_activate go ahead.
                activated_lock.lock();
                try {
                    set_activated(false);
                    activated_condition.signalAll();
                } finally {
                    activated_lock.unlock();
                }
            }
        }
    }
}
