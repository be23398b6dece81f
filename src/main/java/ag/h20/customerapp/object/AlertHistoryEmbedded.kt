/*
 * Wraps the alert history list read from the JSON key "_embedded".
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertHistoryEmbedded(
    @SerializedName("_embedded")
    val data: AlertHistoryList
) : Serializable
