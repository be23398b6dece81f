/*
 * Declares the Koin module started by H20Application, registering each service as one shared
 * instance.
 */
package ag.h20.customerapp.application

import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.UserService
import org.koin.dsl.module

val serviceModule = module {
    single { H20Application() }
    single { AuthenticationService(get()) }
    single { UserService() }
}
