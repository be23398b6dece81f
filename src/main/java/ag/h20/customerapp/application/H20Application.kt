/*
 * Application entry point that starts crash reporting, stores the application context in a static
 * field, initialises Kotpref and starts Koin with serviceModule when the process is created. It
 * also serves as a lifecycle owner, can schedule a periodic authentication job through
 * WorkManager, and switches AppCompat day/night mode from an integer setting.
 */
package ag.h20.customerapp.application

import ag.h20.customerapp.service.AuthenticationWorker
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.chibatching.kotpref.Kotpref
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class H20Application : Application(), LifecycleOwner {
    companion object {
        lateinit var appContext: Context
    }

    private lateinit var lifecycleRegistry: LifecycleRegistry

    override fun getLifecycle(): Lifecycle {
        // Every call builds a new registry marked CREATED and replaces the one stored in
        // lifecycleRegistry.
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        return lifecycleRegistry
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        appContext = applicationContext
        Kotpref.init(this)

        startKoin {
            // androidContext registers this Application so Koin definitions can request a Context.
            androidContext(this@H20Application)
            modules(serviceModule)
        }
    }

    private fun createWorkManager() {
        // The job runs only while an unmetered network is connected.
        val constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()

        val authenticationWork =
            PeriodicWorkRequest.Builder(AuthenticationWorker::class.java, 2, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

        // KEEP leaves an already enqueued job with this name untouched, so repeated calls neither
        // restart nor duplicate it.
        WorkManager.getInstance()
            .enqueueUniquePeriodicWork(
                "Authentication Work",
                ExistingPeriodicWorkPolicy.KEEP,
                authenticationWork
            );

        WorkManager.getInstance().getWorkInfoByIdLiveData(authenticationWork.id)
            .observe(this, Observer { workStatus ->
                workStatus?.let {
                    workStatus.state == WorkInfo.State.SUCCEEDED
                }
            });
    }

    fun simulateDayNight(currentSetting: Int) {
        val DAY = 0
        val NIGHT = 1
        val FOLLOW_SYSTEM = 3
        // Masking keeps only the night bits of uiMode.
        val currentNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Any other setting, such as 2, matches no branch and leaves the mode unchanged.
        when (currentSetting) {
            DAY -> {
                if (currentNightMode != Configuration.UI_MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
            NIGHT -> {
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            FOLLOW_SYSTEM -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }
}
