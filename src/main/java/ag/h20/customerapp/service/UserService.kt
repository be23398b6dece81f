/*
 * Looks up a user's Cognito groups and trims them to the ones meant for display. getGroups asks
 * the injected AuthenticationService's provider for the user's groups. If any of them is the super
 * admin group, the pool's full group list replaces them. Groups whose description is dont-show are
 * then dropped. userGroupsString and findUserGroupByDescription work on that returned list by
 * description.
 */
package ag.h20.customerapp.service

import com.amazonaws.services.cognitoidentityprovider.model.AdminListGroupsForUserRequest
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import com.amazonaws.services.cognitoidentityprovider.model.ListGroupsRequest
import org.koin.core.KoinComponent
import org.koin.core.inject

class UserService : KoinComponent {

    /**
     * Resolved lazily by Koin on first use; if its provider is null, both calls yield null and
     * getGroups returns an empty list.
     */
    private val authService: AuthenticationService by inject()

    fun getGroups(username: String): List<GroupType> {

        // Starts empty so a missing provider or result leaves nothing to filter.
        var groups: MutableList<GroupType> = mutableListOf()

        val groupsRequest = AdminListGroupsForUserRequest()
        groupsRequest.setUsername(username)
        groupsRequest.setUserPoolId("us-east-1_XXXXXXXXX")


        // Built up front but only sent when the user turns out to hold the super admin group.
        val listGroupsRequest = ListGroupsRequest()
        listGroupsRequest.setUserPoolId("us-east-1_XXXXXXXXX")

        val result = authService.provider?.adminListGroupsForUser(groupsRequest)
        val userGroups = result?.groups
        if (userGroups != null) {
            groups = userGroups
        }

        var superUserGroup : GroupType? = null
        if(groups.isNotEmpty()) {
            // Any single match is enough to switch to the pool-wide list.
            for (group in groups) {
                val groupName = group.groupName
                if (groupName == "h20_super_admin_user") {
                    superUserGroup = group
                }
            }
        }

        // Super admins see all groups of the pool instead of only their own
        if(superUserGroup != null){
            // If this call yields no groups, the user's own groups are kept and filtered instead.
            val allGroups = authService.provider?.listGroups(listGroupsRequest)?.groups
            if (allGroups != null) {
               groups = allGroups
            }
        }

        return filterUserGroups(groups)
    }

    private fun filterUserGroups(groups: MutableList<GroupType>): List<GroupType>{
        val filteredGroups = mutableListOf<GroupType>()
        if(groups.isNotEmpty()){
            for (group in groups){
                // Compares by description, so a group whose description is null still passes.
                if(group.description != "dont-show"){
                    filteredGroups.add(group)
                }
            }
        }
        return filteredGroups
    }

    fun userGroupsString(groups: List<GroupType>): List<String>{
        val userGroupsString = mutableListOf<String>()
        // One entry per group in input order, so results line up index for index with the groups
        // passed in.
        groups.forEach {
            userGroupsString.add(it.description)
        }

        return userGroupsString
    }

    fun findUserGroupByDescription(groups: List<GroupType>, description: String): GroupType?{
        // Exact match on description; the first matching group wins and null means none matched.
        for (group in groups){
            if(group.description == description){
                return group
            }
        }

        return null
    }
}
