/*
 * Stops the loading indicator and chooses the customer group to sign in with. A single group is
 * used at once. Several groups are offered in a list dialog, and the chosen text is matched back
 * to a group.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.amazonaws.services.cognitoidentityprovider.model.GroupType

class LoginActivityShowUserGroupsClosure(
        private val activity: LoginActivity,
        private val groups: List<GroupType>
) : Runnable {

    override fun run() {
        activity.startLoading(false)

        // An empty group list matches neither branch, so only the loading indicator is cleared.
        when {
            groups.size == 1 -> activity.saveDataAndSignIn(groups[0])
            groups.size > 1 -> {
                val md = MaterialDialog(activity)
                md.title(res = R.string.select_customer_modal)
                md.listItems(items = activity.userService.userGroupsString(groups)) {
                    _, _, text ->
                    val ug = activity.userService.findUserGroupByDescription(groups, text)

                    // The selected label is looked up against the same groups the labels came
                    // from. If no group matches, an alert is shown instead of signing in.
                    ug?.apply { activity.saveDataAndSignIn(ug) } ?: run {
                        val md2 = MaterialDialog(activity)
                        md2.title(res = R.string.title_alert)
                        md2.message(res = R.string.group_not_found)
                        md2.show()
                    }
                }
                md.show()
            }
        }
    }
}
