package org.obvodex.android.util.concurrent;

import android.util.Log;

/**
 * Base class for executing an operation in a separate thread while accepting to abort it from the outside.
 * 
 * The implementation must implement {@link AbortableOp.OpThread} for executing the actual work in a separate thread.<br />
 * The thread class must implement {@link AbortableOp.OpThread#execute()} for executing the actual work.<br />
 * The work is launched by calling {@link AbortableOp.OpThread#runAndWait()}.
 * 
 * {@link AbortableOp#abort()} instantiates the abort exception and wakes up the caller blocked in {@link AbortableOp.OpThread#runAndWait()}, which then throws it.<br />
 * When the work of an aborted operation terminates, {@link AbortableOp#onAborted()} is called in the operation thread.
 * 
 * Even when aborted, the operation will not necessarily have been stopped.
 * It may continue to occupy resources and may complete normally such as if it had never been aborted.
 * {@link AbortableOp#onAborted()} method should take care of this.
 */

public abstract class AbortableOp<E extends Exception> {
    
    /**
     * Base class for the thread having to execute the operation.
     *
     */
    
    public abstract class OpThread
            extends Thread {
        
        /**
         * If the thread failed due to an expected exception, then this references the exception.
         */
        
        volatile E error = null;
        
        /**
         * If the thread failed due to an unexpected exception, then this references the exception, for the caller to rethrow.
         */
        
        volatile Exception unexpected = null;
        
        /**
         * Set, with the lock held, when the work has terminated without an abort.
         */
        
        boolean done = false;
        
        /**
         * Implementation of this method should deal with the entire work.
         */
        
        protected abstract void execute() throws E;
        
        /**
         * Runs {@link OpThread#execute()} in this thread and blocks until it has either terminated or the operation has been aborted.
         * 
         * If the operation has been aborted, then the abort exception is thrown.<br />
         * Otherwise, if an expected exception occured during the thread execution, then this exception is thrown,
         * and an unexpected one is rethrown as a {@link RuntimeException}.
         * 
         * @throws E the abort exception or the expected exception raised by the work.
         */
        
        @SuppressWarnings("unchecked")
        public final void runAndWait() throws E {
            // Cleared before start, so an abort from an earlier run does not end this wait at
            // once. The thread itself can only be started once, so each OpThread instance serves
            // one run.
            abortException = null;
            
            // The monitor is the enclosing AbortableOp, the same one that abort() and run()
            // notify.
            synchronized (AbortableOp.this) {
                /* Started while holding the lock, so that the end notification cannot come before the wait. */
                
                super.start();
                
                /* A spurious wake-up or an interrupt waits again, until the work has terminated or the operation is aborted. */
                
                while (!done && abortException == null) {
                    try {
                        AbortableOp.this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            
            // An abort wins over any result the work produced in the meantime, even if done was
            // also set.
            if (abortException != null) {
                throw (E) abortException;
            }
            
            // handleUnexpected always throws, so error is not reached once an unexpected exception
            // was stored.
            if (unexpected != null) {
                handleUnexpected(unexpected);
            }
            
            if (error != null) {
                throw error;
            }
        }
        
        /**
         * Executes the work, then either wakes up the caller of {@link AbortableOp.OpThread#runAndWait()}
         * or, if the operation has been aborted, calls {@link AbortableOp#onAborted()}.
         */
        
        @Override
        public void run() {
            
            /* Executing */
            
            try {
                // Only Exception is caught here. A Throwable that is not an Exception leaves run()
                // without setting done or calling onAborted().
                execute();
            } catch (Exception e) {
                // exceptionType decides expected versus unexpected. An abort-type instance thrown
                // by execute() is a subtype of E, so it lands in error.
                if (exceptionType.isInstance(e)) {
                    error = (E) e;
                } else {
                    unexpected = e;
                }
            }
            
            // The field is read once. If abort() sets it after this check, the waiter is still
            // woken and throws the abort, but onAborted() is not called.
            if (abortException == null) {
                
                /* Normal termination. We wake up the op's blocking wait. */
                
                synchronized (AbortableOp.this) {
                    done = true;
                    AbortableOp.this.notify();
                }            
            } else {
                
                /* Nobody waits for an aborted operation any more, so an unexpected exception is thrown in this thread. */
                
                if (unexpected != null) {
                    // This always throws, so onAborted() is skipped when an aborted work failed
                    // unexpectedly.
                    handleUnexpected(unexpected);
                }
                
                /* Calling the implementation's abort method */
                
                try {
                    onAborted();
                } catch (Exception e) {
                    if (exceptionType.isInstance(e)) {
                        // Nobody receives an expected exception from onAborted(), so it is only
                        // logged.
                        Log.w("AsyncAbortableOp", "Abort ended up with a " + e.getClass().getName() + ": " + e.getMessage());
                    }  else {
                        handleUnexpected(e);
                    }
                }
            }
        }
        
        /**
         * Always throws: a RuntimeException leaves unchanged, and any other exception is logged
         * and wrapped.
         */
        private static void handleUnexpected(Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            
            Log.wtf("AsyncAbortableOp", "Unexpected non-runtime exception", e);
            throw new RuntimeException(e);
        }
    }
    
    /* Mandatory class to instanciate for throwing the abort exception "from the outside". */
    
    private Class<? extends E> abortType;
    
    /* Called in the operation thread when the work of an aborted operation terminates. */
    
    protected abstract void onAborted() throws E;
    
    /** Class of the expected exception. **/
    
    Class<E> exceptionType;
    
    /** {@code null} or aborting exception raised when the whole thing should be aborted. **/
    
    volatile E abortException = null;
    
    /**
     * Constructor.
     * 
     * @param exceptionType The type of the expected exception that may be thrown during the operation.
     * @param abortType The type to instanciate for aborting the operation. Must have an accessible no-argument constructor.
     */
    
    protected AbortableOp(Class<E> exceptionType, Class<? extends E> abortType) {
        this.exceptionType = exceptionType;
        this.abortType = abortType;
    }
    
    /**
     * Forces the operation to abort. The latter will have to be reinitialized for another try.
     */
    
    public final void abort() {
        try {
            // Needs an accessible no-argument constructor. On failure abortException keeps its
            // value, so a waiter woken below goes back to waiting.
            abortException = abortType.newInstance();
        } catch (InstantiationException e) {
            Log.e("AsyncAbortableOp", "App defect: cannot instantiate " + abortType.getName());
        } catch (IllegalAccessException e) {
            Log.e("AsyncAbortableOp", "App defect: illegal access to " + abortType.getName());
        }
        
        synchronized (this) {
            // Wakes the thread blocked in runAndWait(), whose loop then sees abortException and
            // leaves.
            this.notify();
        }
        
        Log.i("AsyncAbortableOp", "Operation aborted.");
    }   
}
