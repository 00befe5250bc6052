/*
 * Applies a fixed error flag to the theme input: true sets the not-selected message and enables
 * error display, and false clears both.
 */
package app.location

import ru.cyvezo.transport.R

class ThemeErrorUpdater(
    private val fragment: ThemeSettingsFragment,
    private val hasError: Boolean
) {

    fun update() {
        fragment.themeInputLayout.error = if (hasError) fragment.getString(R.string.error_value_not_select) else null
        fragment.themeInputLayout.isErrorEnabled = hasError
    }
}
