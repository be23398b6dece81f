/*
 * Wraps the alert list read from the JSON key "_embedded".
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertsEmbedded(
    @SerializedName("_embedded")
    val list: AlertList
) : Serializable
