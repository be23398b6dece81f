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
        // here. The result is success even when the refresh failed, because refreshToken swallows
        // errors.
        authService.refreshToken(UserPrefModel.refreshToken)
        // lastSync is stored as Date.toString() text in the device's default time zone.
        val date : String = Date().toString()
        UserPrefModel.lastSync = date
        return Result.success()
    }
}
