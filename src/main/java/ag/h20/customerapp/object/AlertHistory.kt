/*
 * One recorded run of an alert, with its notified and fired flags and conditions.
 */
package ag.h20.customerapp.`object`

import java.io.Serializable

data class AlertHistory(
    val id_ : Long,
    val notified : Boolean,
    val fired : Boolean,
    val date : String,
    var conditions : ConditionList
) : Serializable
