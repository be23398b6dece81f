/*
 * Gson holder that maps the JSON key "alertHistories" to a list of alert histories.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertHistoryList(
    @SerializedName("alertHistories")
    val alertHistoryList: List<AlertHistory>
) : Serializable
