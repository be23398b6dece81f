/*
 * Holds the alerts that Gson reads from the JSON key "alerts".
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertList(@SerializedName("alerts")
                     val alerts: List<Alert>
) : Serializable
