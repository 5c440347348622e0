/*
 * Wraps a Spinner, inflated from a layout into this LinearLayout, and exposes the selected
 * option's key, label and position. setOptions builds a fresh adapter each time and can put a
 * placeholder at position 0, which is drawn in gray and cannot be picked. Each selection change
 * calls one listener with the position, or with -1 when nothing is selected.
 */
package it.alriro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import it.alriro.R

class SingleChoiceSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

  /* Listeners */
  private var onValueChanged: (Int) -> Unit = {}

  /* References */
  private val inputView: Spinner

  /**
   * Null when setOptions has not been called yet, because the adapter is not a SelectAdapter. With
   * a placeholder selected, this returns the empty key.
   */
  val selectedKey: String?
    get() = ((inputView.adapter as? SelectAdapter)?.getItem(
        selectedItemPosition))?.key

  val selectedLabel: String?
    get() = ((inputView.adapter as? SelectAdapter)?.getItem(
        selectedItemPosition))?.label

  val selectedItemPosition: Int
    get() = inputView.selectedItemPosition

  init {
    // inflate attaches the layout to this view and returns this view, so findViewById searches the
    // inflated children.
    inputView = inflate(context, R.layout.single_choice_select_view, this)
        .findViewById(R.id.internal_spinner)
    // The listener reads onValueChanged each time it fires, so a listener set later with
    // setOnValueChangedListener works without setting this again.
    inputView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(
          parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
          onValueChanged.invoke(position)

      override fun onNothingSelected(parent: AdapterView<*>?) =
          onValueChanged.invoke(-1)
    }
  }

  fun setOptions(options: List<Option>, withEmptyPlaceholder: String? = null): SingleChoiceSelectView {
    val _options = options.toMutableList()
    val invalidPositions = mutableListOf<Int>()
    // For options [A, B] and placeholder "Choose", the list becomes ["Choose", A, B] and position
    // 0 is marked invalid. Real options then sit one position later.
    withEmptyPlaceholder?.also {
      _options.add(0, Option("", withEmptyPlaceholder))
      invalidPositions.add(0)
    }
    inputView.adapter = SelectAdapter(context, _options, invalidPositions)
    return this
  }

  /**
   * Returns this view, so it can be chained with setOptions.
   */
  fun setOnValueChangedListener(listener: (Int) -> Unit) =
      apply { this.onValueChanged = listener }

  private inner class SelectAdapter(
      context: Context,
      options: List<Option>,
      private val invalidPositions: List<Int>
  ) : ArrayAdapter<Option>(context, R.layout.simple_spinner_item, options) {
    /**
     * Views may be reused, so the color is set on every bind; otherwise a reused placeholder view
     * could keep its gray color.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view = super.getView(position, convertView, parent)
      view.findViewById<TextView>(R.id.text1).apply {
        setTextColor(
            ResourcesCompat.getColor(
                view.resources,
                if(invalidPositions.contains(position)) R.color.gray_400 else R.color.black,
                null
            )
        )
        text = getItem(position)?.label
      }
      return view
    }


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view = super.getDropDownView(position, convertView, parent)
      view.findViewById<TextView>(R.id.text1).apply {
        setTextColor(
            ResourcesCompat.getColor(
                view.resources,
                if(invalidPositions.contains(position)) R.color.gray_400 else R.color.black,
                null
            )
        )
        text = getItem(position)?.label
      }
      return view
    }

    /**
     * The dropdown will not let the user pick the placeholder, but the spinner can still show it
     * as the current selection.
     */
    override fun isEnabled(position: Int) = !invalidPositions.contains(position)
  }


  data class Option(val key: String, val label: String)
}
