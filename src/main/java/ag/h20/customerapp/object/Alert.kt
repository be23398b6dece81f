/*
 * Gson-mapped alert, Serializable, with its title, message, type and a nested list of its
 * execution histories.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Alert (
    val id_ : Long,
    val lastExecution : String,
    val title : String,
    val message : String,

    @SerializedName("type")
    val type : Type,

    var histories : List<AlertHistory>
) : Serializable
