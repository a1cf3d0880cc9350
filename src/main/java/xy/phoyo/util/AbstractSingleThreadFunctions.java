/*
 * Runs string requests from any thread on one daemon worker thread, one at a time. callFunction
 * stores the request and interrupts the worker out of its sleep. The worker runs executeFunction
 * and clears the request, and the caller waits until the worker sleeps again before returning or
 * rethrowing its error.
 */
package xy.phoyo.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import xy.phoyo.error.UnexpectedError;

/**
 * Class which allows to serialize executions from different threads in a single one.
 *
 */
public abstract class AbstractSingleThreadFunctions {
  /**
   * A fair lock serves waiting callers in arrival order and keeps a single request in flight.
   */
  private Lock requestMutex = new ReentrantLock(true);
  private Thread theThread;
  private volatile boolean threadSleeping = false;
  private volatile String activeRequest;
  private volatile Throwable lastRequestError;

  protected abstract void executeFunction(String request) throws Throwable;

  protected AbstractSingleThreadFunctions(int threadPriority) {
    theThread = new Thread(MiscUtils.formatThreadName(getClass(), "RequestPoller")) {
      @Override
      public void run() {
        process();
      }
    };
    theThread.setDaemon(true);
    theThread.setPriority(threadPriority);
    theThread.start();
    // The constructor blocks until the worker's first sleep, so the first interrupt from
    // callFunction finds it sleeping.
    while (!threadSleeping) {
      MiscUtils.relieveCPU();
    }
  }

  protected void callFunction(String resquest) {
    requestMutex.lock();
    try {
      activeRequest = resquest;
      wakeUpTheThread();
      while (activeRequest != null) {
        MiscUtils.relieveCPU();
      }
      // Waiting for the worker to sleep again makes sure the next caller's interrupt reaches a
      // sleeping thread.
      while (!threadSleeping) {
        MiscUtils.relieveCPU();
      }
      if (lastRequestError != null) {
        throw new UnexpectedError(lastRequestError);
      }
    } finally {
      requestMutex.unlock();
    }
  }

  private void process() {
    while (true) {
      if (activeRequest != null) {
        try {
          executeFunction(activeRequest);
          // Reset on success so that an earlier request's error is not reported for this one.
          lastRequestError = null;
        } catch (Throwable t) {
          lastRequestError = t;
        } finally {
          activeRequest = null;
        }
      } else {
        sleepFromTheThread();
      }
    }
  }

  private void sleepFromTheThread() {
    threadSleeping = true;
    try {
      MiscUtils.sleepSafely(Long.MAX_VALUE);
      // Ensure the interrupted flag is cleared!
      MiscUtils.clearCurrentThreadInterruptedStatus();
    } finally {
      threadSleeping = false;
    }
  }

  private void wakeUpTheThread() {
    theThread.interrupt();
  }
}
