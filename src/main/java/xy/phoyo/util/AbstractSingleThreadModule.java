/*
 * Moves requests of type R from any thread onto one worker thread made by a ThreadFactory, and can
 * shut that thread down. callFunction hands over the request and interrupts the sleeping worker.
 * It then spins until the worker clears the request and sleeps again, passing on its own
 * interrupts and giving up if the worker has died. dispose sets a flag, wakes the worker so its
 * loop ends, and waits for it to exit; after that, both callFunction and dispose throw.
 */
package xy.phoyo.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import xy.phoyo.error.UnexpectedError;

/**
 * Class which allows to serialize executions from different threads in a single one.
 *
 */
public abstract class AbstractSingleThreadModule<R> {
  private Lock requestMutex = new ReentrantLock(true);
  private Thread theThread;
  private volatile boolean threadSleeping = false;
  private volatile boolean disposeRequested = false;
  private volatile boolean disposed = false;
  private volatile R activeRequest;
  private volatile Throwable lastRequestError;

  protected abstract void executeFunction(R request) throws Throwable;

  protected AbstractSingleThreadModule(ThreadFactory threadFactory) {
    theThread = threadFactory.newThread(new Runnable() {
      @Override
      public void run() {
        process();
      }
    });
    theThread.start();
    // The constructor returns only once the worker has reached its first sleep, so the first
    // wake-up interrupt finds it sleeping.
    while (!threadSleeping) {
      MiscUtils.relieveCPU();
    }
  }

  protected AbstractSingleThreadModule(final int threadPriority) {
    this(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        // Modules built this way all get a thread name formatted from AbstractSingleThreadModule,
        // not from the subclass.
        Thread result = new Thread(r, MiscUtils.formatThreadName(AbstractSingleThreadModule.class, "FunctionExecutor"));
        result.setDaemon(true);
        result.setPriority(threadPriority);
        return result;
      }
    });
  }

  @Override
  protected void finalize() throws Throwable {
    // Stops the worker thread of a module that was never disposed explicitly.
    if (!disposed) {
      dispose();
    }
    super.finalize();
  }

  /**
   * Disposes the module.
   */
  public void dispose() {
    requestMutex.lock();
    try {
      if (disposed) {
        throw new UnexpectedError();
      }
      disposeRequested = true;
      wakeUpTheThread();
      // Holding the request lock means no call is in flight, so the worker exits its loop once it
      // is woken and sees the flag.
      while (theThread.isAlive()) {
        MiscUtils.relieveCPU();
      }
      disposed = true;
    } finally {
      requestMutex.unlock();
    }
  }

  public boolean isDisposed() {
    return disposed;
  }

  protected void callFunction(R request) throws InvocationTargetException {
    requestMutex.lock();
    try {
      if (disposed) {
        throw new UnexpectedError();
      }
      activeRequest = request;
      wakeUpTheThread();
      while (activeRequest != null) {
        // Any interrupt of the caller is passed on to the worker on every spin. The caller's own
        // flag stays set, because isInterrupted does not clear it.
        if (Thread.currentThread().isInterrupted()) {
          theThread.interrupt();
        }
        // A dead worker would never clear the request, so the caller stops waiting.
        if (!theThread.isAlive()) {
          break;
        }
        MiscUtils.relieveCPU();
      }
      while (!threadSleeping) {
        if (Thread.currentThread().isInterrupted()) {
          theThread.interrupt();
        }
        if (!theThread.isAlive()) {
          break;
        }
        MiscUtils.relieveCPU();
      }
      if (lastRequestError != null) {
        // An error from the worker reaches the caller wrapped in an InvocationTargetException.
        throw new InvocationTargetException(lastRequestError);
      }
    } finally {
      requestMutex.unlock();
    }
  }

  private void process() {
    while (!disposeRequested) {
      if (activeRequest != null) {
        try {
          executeFunction(activeRequest);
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
      // Ensure the interrupted flag is cleared.
      MiscUtils.clearCurrentThreadInterruptedStatus();
    } finally {
      threadSleeping = false;
    }
  }

  private void wakeUpTheThread() {
    theThread.interrupt();
  }

  /**
   * Waits for termination of the thread.
   *
   * @throws InterruptedException
   */
  public void waitForTermination() throws InterruptedException {
    // Returns only after the worker leaves its loop, which happens once dispose has been called.
    theThread.join();
  }
}
