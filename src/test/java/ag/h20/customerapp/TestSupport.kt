package ag.h20.customerapp

import android.os.Looper
import org.junit.After
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: each test starts the app afresh, so Koin is stopped after it. */
abstract class AppTest {
    @After
    fun stopApp() = stopKoin()

    /** Runs the main looper until [done] holds; the app's work goes through background threads. */
    fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
