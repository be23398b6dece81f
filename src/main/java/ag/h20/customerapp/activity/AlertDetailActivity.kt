/*
 * Shows one Alert received in the launching intent under the key "alert": its title, type title
 * and message. The show-history button opens AlertHistoryActivity with the same alert, and the
 * action bar's up arrow acts like back.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import ag.h20.customerapp.`object`.Alert

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_alert_detail.*

import org.jetbrains.anko.startActivity

class AlertDetailActivity : AppCompatActivity() {

    private lateinit var alert: Alert

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_detail)
        // The extra must be present and an Alert, or this cast throws. The alert must be set
        // before setupUi reads this lateinit field.
        alert = intent.getSerializableExtra("alert") as Alert
        setupUi()
    }

    private fun setupUi() {
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = "Detalhes do alerta"
        txtTitle.text = alert.title
        txtType.text = alert.type.title
        txtMessage.text = alert.message
        setupListeners()
    }

    private fun setupListeners() {
        btnShowHistory.setOnClickListener {
            // Passes the alert on under the same "alert" key this screen reads.
            startActivity<AlertHistoryActivity>("alert" to alert)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // android.R.id.home is the up arrow enabled in setupUi.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
