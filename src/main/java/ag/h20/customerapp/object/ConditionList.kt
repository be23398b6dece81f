/*
 * Gson binds the JSON array "alertHistoryGroupConditions" to a list of AlertHistoryGroupCondition
 * entries.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ConditionList (
    @SerializedName("alertHistoryGroupConditions")
    val list: List<AlertHistoryGroupCondition>
) : Serializable
