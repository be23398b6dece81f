package ag.h20.customerapp.service

import ag.h20.customerapp.model.UserPrefModel
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

class AuthenticationWorker (appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams), KoinComponent
{
    private val authService: AuthenticationService by inject()

    override fun doWork(): ListenableWorker.Result
    {
        // WorkManager runs doWork off the main thread, so the blocking Cognito call is allowed
        // here. A failed refresh is reported as a failure and leaves lastSync as it was.
        if (!authService.refreshToken(UserPrefModel.refreshToken)) return Result.failure()
        // lastSync is stored as Date.toString() text in the device's default time zone.
        UserPrefModel.lastSync = Date().toString()
        return Result.success()
    }
}
