package org.obvodex.android.util.concurrent;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes operations sequentially in worker threads, the end of each operation being run in the main thread of the
 * caller {@link Activity}. The operations can be split in several queues so that {@link OperationScheduler} maintains
 * several chains of operations in parallel, each of these bearing an identifier. The operations for a given identifier
 * are executed in the order they've been scheduled. The operations for several queues may be executed in any order.
 * 
 * 
 * The operation occurs in 2 parts: the first one which is run in the operation thread, and a second part which is run
 * in the main thread.
 * 
 */

public abstract class OperationScheduler {
    public interface Job {
        /**
         * The thread-safe worker which is run in the operation thread.
         */
        
        void work();
        
        /**
         * The task run in the main thread right after the worker has terminated.
         */
        
        void finish();
    }
    
    /* The registered queues of operations. The operations actually running are also in the queues. */
    
    private static final SparseArray<List<QueuedOp>> queues = new SparseArray<List<QueuedOp>>();
    
    /**
     * 
     * Schedules the given {@link Job}. The caller's {@link Activity} is only weakly referenced by the operation: if it
     * has been garbage collected when the work ends, {@link Job#finish()} is not called.
     * 
     * @param a The caller {@link Activity}.
     * @param queue identifier of the queue.
     * @param job the {@link Job} instance.
     * 
     */
    
    public static synchronized void schedule(Activity a, int queue, OperationScheduler.Job job) {
        // The class-wide lock of a static synchronized method is shared with QueuedOp.terminate(),
        // so scheduling and removal never interleave.
        final int queuesIndex = queues.indexOfKey(queue);
        
        if (queuesIndex < 0) {
            queues.put(queue, new ArrayList<QueuedOp>());
        }
        
        final List<QueuedOp> ops = queues.get(queue);
        // Size before adding. Zero means the queue is idle, so the new op starts at once.
        final int opIndex = ops.size();
        final QueuedOp op = new QueuedOp(a, queue, job);
        ops.add(op);
        
        if (opIndex == 0) {
            op.start();
        } else {
            // Only the last op is chained; each op starts its successor when it terminates.
            final QueuedOp previousOp = ops.get(opIndex - 1);
            
            // terminate() removes an op from its list before setting terminated, so a terminated
            // op still last in the list is not expected. In that case the new op runs at once.
            if (!previousOp.terminated) {
                previousOp.next = op;
            } else {
                op.start();
                Log.w("AsyncChainedOps", previousOp.getName() + " is unexpectedly terminated. " + op.getName() + " has been started immediately.");
            }
        }
    }
    
    private static final class QueuedOp
            extends Thread {
        
        private final WeakReference<Activity> activityRef;
        private final OperationScheduler.Job job;
        private final int queueId;
        
        volatile boolean terminated = false;
        volatile QueuedOp next = null;
        
        QueuedOp(Activity a, int queueId, OperationScheduler.Job job) {
            // The thread id, queue, job hash and activity name make up the name used in the log
            // messages.
            this.setName(getId() + "(" + queueId + "#" + job.hashCode() + "@" + a.getLocalClassName() + ")");
            this.activityRef = new WeakReference<Activity>(a);
            this.job = job;
            this.queueId = queueId;
        }
        
        /**
         * Starts the successor and leaves the list under the lock schedule() holds, so a new op is
         * either chained here or finds this op gone. An emptied list stays registered, and the
         * next schedule() sees size 0.
         */
        private void terminate() {
            synchronized (OperationScheduler.class) {
                if (next != null) {
                    next.start();
                }
                
                if (!queues.get(queueId).remove(this)) {
                    Log.w("AsyncChainedOps", this.getName() + " could not find itself in queue " + queueId + " at termination.");
                }
            }

            terminated = true;
        }
        
        @Override
        public final void run() {
            // Runs on this worker. finish() and terminate() then run on the UI thread, so the next
            // op of the queue starts only after finish() returns.
            job.work();
            
            final Activity a = activityRef.get();
            
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        job.finish();
                        terminate();
                    }
                });
            } else {
                Log.w("AsyncChainedOps", this.getName() + ": Caller Activity has been garbage collected. Post-run task will not be called.");
                // Even without an activity, the chain still moves on to the next op.
                terminate();
            }
        }
    }
}
