/*
 * Shows the app's privacy policy; the action bar's up arrow closes the screen.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * After the layout is set, the action bar gets its own up-arrow icon and title;
     * supportActionBar can be null, and then these calls are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.privacy_policy_title)
    }

    /**
     * The home id finishes the screen but still falls through to the superclass, so the returned
     * value is whatever the superclass reports.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
