/*
 * Coroutine body that fetches the groups for the saved phone number on the IO dispatcher. It then
 * passes them to the activity back on the launching coroutine's own context.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.model.UserPrefModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginActivityGetUserGroupsClosure(
        private val activity: LoginActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val userGroups = withContext(Dispatchers.IO) { activity.userService.getGroups(UserPrefModel.phoneNumber) }
        activity.showUserGroups(userGroups)
    }
}
