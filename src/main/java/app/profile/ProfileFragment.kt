/*
 * Puts the location screen in profile_content and offers the loader, content visibility and
 * settings reference that it drives. The settings menu item only flags a pending open on the
 * location screen and asks it to act on it. Nothing here gives settingsFragment a screen;
 * onHomePressed treats null as nothing open and otherwise removes the screen and restores the
 * content and title.
 */
package app.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.location.CitySelectionFragment
import app.location.SettingsFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.circleProgressView.CircleProgressView

/** The profile screen: the location screen as its content, and the settings screen over it. */
class ProfileFragment : Fragment(R.layout.fragment_profile) {
    var settingsFragment: SettingsFragment? = null

    /**
     * Looked up on every access, so it follows whatever fragment is now in the container, a
     * replaced one too. The cast fails if the container is empty or holds another type.
     */
    private val citySelection get() = childFragmentManager.findFragmentById(R.id.profile_content) as CitySelectionFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only on a fresh start; after recreation the fragment manager restores the child, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.profile_content, CitySelectionFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items, home included, take the default handling.
        if (item.itemId != R.id.action_settings) return super.onOptionsItemSelected(item)
        // The flag goes first so handleSettingsState sees the request. Per the tests, while the
        // virtual card loads settings stay closed and the flag stays set.
        citySelection.pendingSettingsOpen = true
        citySelection.handleSettingsState()
        return true
    }

    fun showLoading() = requireView().findViewById<CircleProgressView>(R.id.profile_loader).show()

    /**
     * stop also sets the view GONE, so these two calls show and hide the loader as well as start
     * and stop it.
     */
    fun hideLoading() = requireView().findViewById<CircleProgressView>(R.id.profile_loader).stop()

    fun setContentVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the content takes no space while settings are shown.
        requireView().findViewById<View>(R.id.profile_content).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Closes the open settings screen and shows the content again. */
    fun onHomePressed() {
        // Returns at once when no settings screen is open.
        val settings = settingsFragment ?: return
        // The flag is cleared and the reference dropped with the remove, so a second call returns
        // early.
        settings.isOpened = false
        childFragmentManager.beginTransaction().remove(settings).commit()
        settingsFragment = null
        setContentVisible(true)
        // Screen 0 as root with the app name, which also hides the home button.
        NewMainActivity.updateToolbar(0, getString(R.string.app_name), null, requireActivity() as NewMainActivity, true)
    }
}
