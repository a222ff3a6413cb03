package ai.lordatec.app.recorder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Dedicated single daemon thread for Take trim work, so it runs off the main thread and queues
 * behind itself. */
object TrimWork {
  /**
   * One thread, so trims run one at a time in submission order. As a daemon thread it does not
   * keep the process alive.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "LordatecTakeTrim").apply { isDaemon = true }
  }
}
