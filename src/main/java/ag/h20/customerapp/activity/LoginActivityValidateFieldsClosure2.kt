package ag.h20.customerapp.activity

object LoginActivityValidateFieldsClosure2 : (String) -> Boolean {
    override fun invoke(s: String): Boolean = !s.isEmpty()
}
