/*
 * Holds name, title and symbol strings as an immutable, Java-serializable data class.
 */
package ag.h20.customerapp.`object`

import java.io.Serializable

data class Operation (
    val name: String,
    val title: String,
    val symbol: String
) : Serializable
