package com.talmelix.ecid;

// Runnable that flushes a trace log
class TaskRunnable implements Runnable {
    final TraceLog task;

    TaskRunnable(TraceLog task) {
        this.task = task;
    }

    public void run() {
        // Runs the trace log flush on whatever thread executes this runnable.
        task.releaseAll();
    }
}
