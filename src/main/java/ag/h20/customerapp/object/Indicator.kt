/*
 * Holds name, title and measureUnit strings as an immutable, Java-serializable data class.
 */
package ag.h20.customerapp.`object`

import java.io.Serializable

data class Indicator (
    val name: String,
    val title: String,
    val measureUnit: String
) : Serializable
