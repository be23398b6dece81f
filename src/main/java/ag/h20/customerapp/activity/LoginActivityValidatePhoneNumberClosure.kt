/*
 * Accepts any phone number with at least one character, spaces included.
 */
package ag.h20.customerapp.activity

object LoginActivityValidatePhoneNumberClosure : (String) -> Boolean {
    override fun invoke(s: String): Boolean = !s.isEmpty()
}
