/*
 * Gson-mapped condition within an alert history, with helpers that turn its fields into Portuguese
 * display text through Utils.formatDecimalNumbers.
 */
package ag.h20.customerapp.`object`

import ag.h20.customerapp.utils.Utils

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertHistoryGroupCondition(

    @SerializedName("id_")
    val historyGroupId: Long,
    val executionValue: Double,
    val value1: Double,
    val value2: Double,

    @SerializedName("indicator")
    val indicator: Indicator,

    @SerializedName("groupPeriod")
    val groupPeriod: GroupPeriod,

    @SerializedName("function")
    val function: Function,

    @SerializedName("operation")
    val operation: Operation,

    val fired : Boolean

) : Serializable {

    /**
     * Joins the function, period and indicator titles, the operation symbol and value1 with its
     * unit; value2 and executionValue are not included.
     */
    fun getConditionText(): String =
        "${function.title} por ${groupPeriod.title} da(o) ${indicator.title} ${operation.symbol} ${Utils.formatDecimalNumbers(value1)} ${indicator.measureUnit}"

    fun getIsFiredAsText(): String{

        // Gives a Portuguese yes or no label for the fired flag.
        return if (fired) "Sim"
        else "Não"
    }

    /**
     * Formats executionValue with the same helper that formats value1 in the condition text.
     */
    fun formattedExecutionValue() : String{

        return Utils.formatDecimalNumbers(executionValue)
    }

}
