/*
 * Accepts any password with at least one character, spaces included.
 */
package ag.h20.customerapp.activity

object LoginActivityValidatePasswordClosure : (String) -> Boolean {
    override fun invoke(s: String): Boolean = !s.isEmpty()
}
