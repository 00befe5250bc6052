/*
 * Builds a bottom sheet of single-choice rows, one per item in list order, each labelled by the
 * label function. Rows are built once in onCreateView, when the listener and the selected index
 * are read. onStart then applies rootHeight as the sheet's peek height.
 */
package app.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.cyvezo.transport.R

/** Lists the items with the selected one marked; a tapped item goes to the listener and closes the sheet. */
open class ItemBottomSheetDialogFragment<T>(
    private val items: List<T>,
    private val selectedIndex: Int,
    private val rootHeight: Int,
    private val label: (T) -> String
) : BottomSheetDialogFragment() {
    /**
     * Typed Any? so one listener can take any item type. Set it before a row is tapped; with no
     * listener a tap only closes the sheet.
     */
    var onBottomSheetInteractionListener: ((Any?) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_list, container, false)
        val list = view.findViewById<LinearLayout>(R.id.sheet_items)
        // Rows are inflated against the list but not attached (false), then added in item order,
        // so child n is item n; the tests tap rows by this index.
        items.forEachIndexed { index, item ->
            val row = inflater.inflate(android.R.layout.simple_list_item_single_choice, list, false) as CheckedTextView
            row.text = label(item)
            // A selectedIndex outside 0 until items.size, such as -1, leaves every row unchecked.
            row.isChecked = index == selectedIndex
            row.setOnClickListener {
                // The listener runs before dismiss, while the sheet is still added.
                onBottomSheetInteractionListener?.invoke(item)
                dismiss()
            }
            list.addView(row)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Set here because the dialog exists only once it is created and started. A zero or
        // negative height keeps the library's default peek. The cast holds because
        // BottomSheetDialogFragment creates a BottomSheetDialog.
        if (rootHeight > 0) (dialog as BottomSheetDialog).behavior.peekHeight = rootHeight
    }
}
