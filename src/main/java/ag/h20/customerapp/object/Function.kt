/*
 * Immutable name and title pair, Java-serializable, with data class equality and copy.
 */
package ag.h20.customerapp.`object`

import java.io.Serializable

data class Function (
    val name: String,
    val title: String
) : Serializable
