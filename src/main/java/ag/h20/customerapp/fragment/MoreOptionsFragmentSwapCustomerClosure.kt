package ag.h20.customerapp.fragment

import ag.h20.customerapp.model.UserPrefModel
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the user's groups on the IO dispatcher and shows them if the fragment is still attached
internal class MoreOptionsFragmentSwapCustomerClosure(
    private val fragment: MoreOptionsFragment,
    private val groups: AtomicReference<List<GroupType>?>
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { fragment.userService.getGroups(UserPrefModel.phoneNumber) }
        groups.set(result)
        if (fragment.activity == null) return
        fragment.showUserGroups(groups.get()!!)
    }
}
