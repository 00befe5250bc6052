/*
 * Main activity: lays out the main container and adds the profile screen on first start. The
 * companion's updateToolbar lets any screen set the action bar's title, subtitle and home button.
 */
package ru.cyvezo.transport.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.profile.ProfileFragment
import ru.cyvezo.transport.R

class NewMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Skipped on recreation, when the fragment manager restores the profile screen itself, so
        // it is not added twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_container, ProfileFragment()).commit()
        }
    }

    companion object {
        /** Shows a screen's title in the action bar, with the home button on every screen but the root. */
        fun updateToolbar(screen: Int, title: String, subtitle: String?, activity: NewMainActivity, isRoot: Boolean) {
            // With no action bar nothing happens.
            activity.supportActionBar?.apply {
                this.title = title
                this.subtitle = subtitle
                setDisplayHomeAsUpEnabled(!isRoot)
            }
        }
    }
}
