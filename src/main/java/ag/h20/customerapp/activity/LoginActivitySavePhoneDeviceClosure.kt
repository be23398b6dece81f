/*
 * Registers the FCM token with the user's self link as a phone device, then signs in. Failed saves
 * are retried through the activity, carrying an attempt counter.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.`object`.PhoneDevice
import ag.h20.customerapp.`object`.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LoginActivitySavePhoneDeviceClosure(
        private val activity: LoginActivity,
        private val fcmToken: String,
        private val tryCount: Int
) : Consumer<User> {

    override fun accept(user: User) {
        val device = PhoneDevice(fcmToken, user.links.self.href)
        // The request runs on the IO scheduler, and its results are observed on the main thread.
        // So signIn, a retry and the error closure all start on the UI thread.
        activity.client.savePhone(device)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Action { activity.signIn() },
                        Consumer<Throwable> {
                            // Each retry passes tryCount + 1. Once tryCount reaches MAX_TRY_COUNT,
                            // the throwable goes to the error closure and retrying ends.
                            if (tryCount < activity.MAX_TRY_COUNT) {
                                activity.savePhoneDevice(tryCount + 1)
                            } else {
                                LoginActivitySavePhoneDeviceErrorClosure(activity).accept(it)
                            }
                        }
                )
    }
}
