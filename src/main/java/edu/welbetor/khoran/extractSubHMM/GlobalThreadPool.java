/*
 * Holds one shared executor whose daemon threads run queued tasks from an unbounded queue,
 * starting with a single worker. Callers resize it with setNumParallel before submitting work, get
 * it from getPool to submit, and then shut it down and wait on it using the timeout constants.
 */
package edu.welbetor.khoran.extractSubHMM;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class GlobalThreadPool {
  private static final Logger log = Logger.getLogger(GlobalThreadPool.class);
  /**
   * Because the queue never fills, the pool never grows past its core size, so the core size alone
   * sets how many tasks run at once.
   */
  private static final ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, 1000,
                                                         TimeUnit.SECONDS,
                                                         new LinkedBlockingQueue<Runnable>(),
                                                         new DaemonThreadFactory());
  //20 days
  public static final long timeout=1728000;
  public static final TimeUnit timeUnit=TimeUnit.SECONDS;

  /**
   * Daemon workers do not keep the JVM alive, so queued work only finishes if someone awaits
   * termination.
   */
  static class DaemonThreadFactory implements ThreadFactory {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
  }

  public static ThreadPoolExecutor getPool() {
    return tpe;
  }

  public static ThreadPoolExecutor getPool(int numParallel) {
    setNumParallel(numParallel);
    return tpe;
  }

  /**
   * Lowering the core first and raising the max before the core keeps core <= max both when
   * growing and when shrinking.
   */
  public static void setNumParallel(int numParallel) {
    tpe.setCorePoolSize(Math.min(numParallel, tpe.getCorePoolSize()));
    tpe.setMaximumPoolSize(numParallel);
    tpe.setCorePoolSize(numParallel);
  }

}
