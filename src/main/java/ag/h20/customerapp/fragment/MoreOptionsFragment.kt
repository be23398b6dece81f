/*
 * Builds an about screen for MainActivity from an AboutPage builder, with links, the app version,
 * contact entries, a customer switch and sign-out. The switch runs in order:
 * authenticateAndGetUserGroups shows the loading overlay and fetches the Cognito session off the
 * UI thread; on success the token is saved and swapCustomer launches a coroutine. showUserGroups
 * hides the overlay and shows a dialog; picking a group writes it to UserPrefModel and signIn
 * restarts the host activity. The overlay view and UserPrefModel are the state shared along this
 * path, and the fragment assumes its host is a MainActivity.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.R
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.activity.PrivacyPolicyActivity
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.UserService
import ag.h20.customerapp.utils.Utils
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.koin.android.ext.android.inject

class MoreOptionsFragment : Fragment() {

    /**
     * Resolved lazily through Koin on first access; only its cognitoUserPool is used here.
     */
    private val authService: AuthenticationService by inject()
    internal val userService: UserService by inject()
    /**
     * Set in onCreateView before the version element is built, so it is initialised by the time
     * the title string reads it.
     */
    private lateinit var version: String

    companion object {
        fun newInstance(): MoreOptionsFragment {
            return MoreOptionsFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).suppActionBar.setTitle("Sobre")

        // Flags of 0 request only basic package info; the non-null assertion throws if the
        // fragment has no activity.
        version = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)!!.versionName

        // setDefaultNightMode applies to the whole app, so opening this screen forces light mode
        // everywhere, not just here.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Elements appear in the order they are added, so reordering this chain reorders the
        // screen.
        val aboutPage: View = AboutPage(activity)
                .isRTL(false)
                .setImage(R.drawable.ic_h20_white)
                .setDescription("Monitore os recursos hídricos de forma inteligente.")
                .addGroup("Para utilizar todos os recursos, acesse o site de administrador")
                .addItem(Element().setTitle("Ir para site administrativo").setOnClickListener {
                    // An implicit ACTION_VIEW intent lets any installed app that handles the URL
                    // open it; startActivity fails if none can.
                    val intentBrowser = Intent(Intent.ACTION_VIEW)
                    intentBrowser.data = Uri.parse("https://admin.empresa.example")

                    startActivity(intentBrowser)
                })
                .addItem(Element().setTitle("Versão $version"))
                .addItem(Element().setTitle("Política de privacidade").setOnClickListener {
                    // intentFor builds an explicit intent for PrivacyPolicyActivity from the host
                    // activity.
                    startActivity(activity?.intentFor<PrivacyPolicyActivity>())
                })
                .addGroup("Contato")
                .addEmail("contato@empresa.example")
                .addWebsite("https://empresa.example")
                .addFacebook("empresapagina")
                .addInstagram("empresa.pagina")
                .addItem(Element().setTitle("Trocar de fazenda").setOnClickListener {
                    // Starts the customer-switch flow described at the top.
                    authenticateAndGetUserGroups()
                })
                .addItem(Element().setTitle("Sair").setOnClickListener {
                    (activity as MainActivity).signOut()
                })
                .create()

        // Painted white regardless of theme, in line with the forced light mode above.
        aboutPage.setBackgroundColor(Color.WHITE)

        return aboutPage
    }

    /**
     * Shown again by hide/show transactions, onCreateView does not rerun, so the toolbar title is
     * restored here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) (activity as MainActivity).suppActionBar.title = "Sobre"
    }

    /**
     * Called from a click listener, so the overlay is shown on the UI thread before the background
     * work starts.
     */
    private fun authenticateAndGetUserGroups() {
        val constLayLoading =
                activity!!.findViewById<ConstraintLayout>(R.id.constLayoutLoading)
        constLayLoading.visibility = View.VISIBLE

        doAsync {
            // getSession runs synchronously on the doAsync thread, so the handler's callbacks also
            // run off the UI thread; that is why they post UI changes through runOnUiThread.
            authService.cognitoUserPool.currentUser.getSession(authenticationHandler())
        }
    }

    private fun authenticationHandler(): AuthenticationHandler {
        return object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                // The token is stored before swapCustomer so any request made during the switch
                // can use it.
                Utils.saveToken(userSession)
                swapCustomer()
            }

            override fun onFailure(exception: Exception?) {
                hideLoading()
                // Exception types not listed below only hide the overlay and show no dialog.
                when (exception) {
                    is NotAuthorizedException,
                    is UserNotFoundException,
                    is InvalidParameterException
                    -> {
                        activity!!.runOnUiThread {
                            MaterialDialog(activity!!).show {
                                positiveButton(text = "Ok")
                                title(R.string.title_alert)
                                message(R.string.server_error)
                            }
                        }
                    }
                    is AmazonClientException
                    -> {
                        activity!!.runOnUiThread {
                            MaterialDialog(activity!!).show {
                                positiveButton(text = "Ok")
                                title(R.string.title_alert)
                                message(R.string.network_exception)
                            }
                        }
                    }
                }
            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            }

            /**
             * Called when no valid cached session exists; credentials are not supplied here, so
             * the flow ends with the overlay hidden and no list shown.
             */
            override fun getAuthenticationDetails(
                    authenticationContinuation: AuthenticationContinuation?,
                    userId: String?
            ) {
                hideLoading()
            }

        }
    }

    /** Hides the loading overlay when the session could not be had. */
    private fun hideLoading() {
        // The safe calls make this a no-op if the fragment has already left its activity.
        activity?.runOnUiThread {
            activity?.findViewById<ConstraintLayout>(R.id.constLayoutLoading)?.visibility = View.INVISIBLE
        }
    }

    internal fun swapCustomer() {
        // Starts empty and is handed to MoreOptionsFragmentSwapCustomerClosure together with this
        // fragment when the coroutine is launched.
        val datasetList = AtomicReference<List<GroupType>?>()
        GlobalScope.launch(block = MoreOptionsFragmentSwapCustomerClosure(this, datasetList))
    }

    internal fun showUserGroups(groups: List<GroupType>) {
        val constLayLoading =
                activity!!.findViewById<ConstraintLayout>(R.id.constLayoutLoading)
        constLayLoading.visibility = View.INVISIBLE

        activity?.runOnUiThread {
            // With one group only an informational dialog appears and nothing is saved; with three
            // groups a list of three is shown; with zero groups nothing is shown, though the
            // overlay is still hidden.
            if (groups.size == 1) {
                showOneCustomerDialog()
            } else if (groups.size > 1) {
                showCustomersModal(groups)
            }
        }
    }

    private fun showOneCustomerDialog() {
        MaterialDialog(activity!!).show {
            title(R.string.select_customer_modal)
            message(R.string.one_customer)
        }
    }

    private fun showCustomersModal(groups: List<GroupType>) {
        MaterialDialog(activity!!).show {
            title(R.string.select_customer_modal)

            // Labels come from userGroupsString, and the tapped text is mapped back to a group
            // with findUserGroupByDescription; if no group matches, an alert is shown instead of
            // saving.
            listItems(
                    items = userService.userGroupsString(groups)
            ) { _, _, text ->
                val group = userService.findUserGroupByDescription(groups, text)

                if (group != null) saveInstance(group)
                else {
                    MaterialDialog(activity!!).show {
                        title(R.string.title_alert)
                        message(R.string.group_not_found)
                    }
                }
            }
        }
    }

    /**
     * Setting isLoggedIn and clearing firstLogin before the restart means the relaunched activity
     * sees the user as signed in.
     */
    private fun signIn() {
        UserPrefModel.isLoggedIn = true
        UserPrefModel.firstLogin = false

        // The intent is read before finish, then reused to relaunch the same activity so it
        // reloads under the newly chosen customer.
        val intent = activity!!.intent

        activity?.finish()
        startActivity(intent)
    }

    private fun saveInstance(groupType: GroupType) {
        // The group's name becomes the instance and its description the customer; both are written
        // before signIn restarts the activity.
        UserPrefModel.instance = groupType.groupName
        UserPrefModel.customer = groupType.description

        signIn()
    }
}
