/*
 * Shows one alert taken from the fragment arguments and links to that alert's history.
 * onCreateView sets the action bar title, inflates the layout and reads the alert. onViewCreated
 * then fills the title, type and message views and wires the history button, so the alert must be
 * read before setupUi touches the lateinit field.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.R
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.`object`.Alert
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

class AlertDetailFragment : Fragment() {
    companion object {
        fun newInstance() = AlertDetailFragment()
    }

    private lateinit var alert: Alert

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        setupUi()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).suppActionBar.title = "Detalhe do alerta"

        val view = inflater.inflate(R.layout.fragment_alert_detail,
            container, false)

        // The caller must set arguments before attaching; without them the !! throws, and a
        // missing key or non-Alert value fails the cast.
        alert = arguments!!.get(getString(R.string.argument_alert)) as Alert

        return view
    }

    private fun setupUi() {
        requireView().findViewById<TextView>(R.id.txtTitle).apply {
            text = alert.title
        }

        requireView().findViewById<TextView>(R.id.txtType).apply {
            text = alert.type.title
        }

        requireView().findViewById<TextView>(R.id.txtMessage).apply {
            text = alert.message
        }

        setupListeners()
    }

    private fun setupListeners() {
        requireView().findViewById<Button>(R.id.btnShowHistory).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val fragment = AlertsHistoryFragment.newInstance()
                    fragment.arguments = Bundle().apply {
                        // The same alert object is passed on under the same argument key.
                        putSerializable(getString(R.string.argument_alert), alert)
                    }

                    openFragment(fragment)
                }
            })
        }
    }

    /**
     * Back pops this transaction and restores the detail screen, running onCreateView and setupUi
     * again.
     */
    private fun openFragment(fragment: Fragment) {
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
