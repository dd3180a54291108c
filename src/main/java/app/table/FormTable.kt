/*
 * Shows a form as a list, keeping each row's field views alive across view recycling. On the first
 * data load it builds one cell adapter over a copy of the flattened section data. The adapter's
 * getView reuses or inflates footer and multiline layouts, lets the base adapter build standard
 * cells, then moves each item's control views, or a whole group's views, into the row. It also
 * shows or hides the clear and picker buttons and sets the row height. Focus loss records which
 * field lost focus and when, and a row rebuilt soon after gives focus back to that field. Grouped
 * or required items and all focus changes need the host to be a FormFragment.
 */
package app.table

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.screens.MidiPresetEditor
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.ListItem

class 
FormTable(parent: TableFragment): 
TableListFragment(parent)
{
	// The adapter is built only on the first call, from a copy of flatTableData taken after the
	// super call. Later calls keep the existing adapter.
	override fun setTableData(tableData: ArrayList<SectionData>) {
		super.setTableData(tableData)
		
		if (adapter == null) {
			val formAdapter = FormCellAdapter(this, R.layout.table_cell, ArrayList(flatTableData))
			adapter = formAdapter
			this.listAdapter = formAdapter
		}
	}


	
	// Also serves as the focus listener for every field view it finds in getView.
	inner class FormCellAdapter(
		formList: FormTable,
		layoutRes: Int,
		flatTableData: ArrayList<Any>
	) : CellAdapter(formList, layoutRes, flatTableData),
      View.OnFocusChangeListener {
		
		// Used to maintain position of cursor for fields in views that are getting recreated
		private var lastFocusText = ""
		/**
		 * Set to -1 until a field has lost focus, so requestFocusIfRecent does nothing before
		 * onFocusChange has recorded a field.
		 */
		private var lastFocusTime: Long = -1
		/**
		 * Focuses the view only if fieldId matches the last field that lost focus and that loss
		 * was less than 500 ms ago (MidiPresetEditor host) or 100 ms ago (any other host). For
		 * example, focus lost at t=1000 and the row rebuilt at t=1080 on a non-MIDI host gives 80
		 * < 100, so focus returns.
		 */
		private fun requestFocusIfRecent (view: View, fieldId: String) {
			if (lastFocusTime == -1L) return
			
			val interval = if (tableHost is MidiPresetEditor) 500 else 100
			if (fieldId == lastFocusText && System.currentTimeMillis() - lastFocusTime < interval) {
				view.requestFocus()
			}
		}
		
		/**
		 * Changes the base height only for multiline ListItems with more than one line whose view
		 * exists. The result is the view's layout height plus 24dp, its top margin and 15dp. This
		 * expects the view's layout params to be LinearLayout.LayoutParams.
		 */
		override fun getCellHeight(cellData: Any): Int {
			var height = super.getCellHeight(cellData)
			
			if (cellData is ListItem) {
				if (cellData.layout == ListItem.Layout.MULTILINE && cellData.lineCount > 1) {
					val cellView = cellData.view as ViewGroup?
					if (cellView != null) {
						val parent = cellView.layoutParams
						height = parent.height + utils.dpToPx(context, 24)
						val layoutParams = cellView.layoutParams as LinearLayout.LayoutParams
						val margin = utils.floatDpToPx(tableHost.context, 15F)
						height = height + layoutParams.topMargin + margin
					}
				}
			}
			
			return height
		}
		
		override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
			var isSection = false
			// A position past the end falls back to an empty ListItem, so the rest of the method
			// still runs.
			val cellValue = items.getOrNull(position) ?: ListItem("")
			var ret: View? = null
			
			var isUserContent = false
			if (cellValue is ListItem) {
				isUserContent = cellValue.isUserContent
			}
			
			// Grouped footer (with or without button)...
			if (cellValue is SectionData) {
				isSection = true
				// Only footers with a title or a view get the grouped footer layout. Other
				// sections fall through to the standard cell.
				if (cellValue.footerTitle != "" || cellValue.footerView != null) {
					ret = convertView
					// A recycled view is reused only when its root id matches this layout.
					// Otherwise a new one is inflated.
					if (ret?.id != R.id.table_footer_grouped)  {
						val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
						ret = inflater.inflate(R.layout.table_footer_grouped, parent, false)
					}
				}
			}
			
			// Multiline cell...
			if (cellValue is ListItem && cellValue.layout == ListItem.Layout.MULTILINE) {
				// User Content style uses its own multiline layout
				val multilineId = if (isUserContent) R.id.table_cell_multiline_user_content else R.id.table_cell_multiline
				
				ret = convertView
				// User-content and plain multiline layouts have different root ids, so a recycled
				// plain multiline row is never reused for user content, or the other way round.
				if (ret?.id != multilineId) {
					val layout = if (isUserContent) R.layout.table_cell_multiline_user_content else R.layout.table_cell_multiline
					val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
					ret = inflater.inflate(layout, parent, false)
				}
			}
			
			// Footer rows return here and skip super.getView. The footer view is detached from its
			// old parent first, because a view can have only one parent.
			if (ret != null && isSection && cellValue is SectionData) {
				if (cellValue.footerTitle != "" || cellValue.footerView != null) {
					val footer = ret.findViewById<RelativeLayout>(R.id.footer)
					footer?.removeAllViews()
					val footerView = cellValue.footerView
					utils.removeFromParent(footerView)
					footer?.addView(footerView)
					ret.tag = cellValue.id
					return ret
				}
			}
			
			// Call super method to do standard cell creation
			var view = super.getView(position,  ret, parent)
			val cellView: View? = view.findViewById<View>(R.id.table_cell_inner)
			
			
			// Reset layout parameters after super class call (may have been changed above)
			view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
			
			val fieldWrap = view.findViewById<LinearLayout>(R.id.field_wrapper)
			// Empties the wrapper so a recycled row drops the controls of the row it showed
			// before.
			fieldWrap?.removeAllViews()
			
			val label = view.findViewById<TextView>(R.id.label)
			if (label != null) {
				label.visibility = View.VISIBLE
				if (isUserContent) {
					label.typeface = App.instance.regularFont
					// Special rules for User Content (multiline cell label, wider title, shift up)
					if (cellValue is ListItem) {
						if (cellValue.layout == ListItem.Layout.MULTILINE && cellValue.isWide) {
							label.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context, 19F))
							var llp = label.layoutParams as LinearLayout.LayoutParams
							
							llp.setMargins(0, utils.doubleDpToPx(context, 10.0), 0, 0)
							
							// Base width is 300dp, plus 80dp when indented, plus the measured
							// label text. If the table is wider, the field shifts up 40dp beside
							// the label. For example, a 600px base plus 200px of text gives 800,
							// and a 900px table is wider, so the field moves up.
							var labelWidth = utils.dpToPx(context, 300) + if (cellValue.isIndented) utils.dpToPx(context, 80) else 0
							labelWidth += label.paint.measureText(label.text, 0, label.text.length).toInt()
							// Without an adapter view the width counts as 0, so the field never
							// moves.
							val tableWidth = tableHost.getTableAdapter()?.view?.width ?: 0
							if (tableWidth > labelWidth && fieldWrap != null) {
								// Move up
								llp = fieldWrap.layoutParams as LinearLayout.LayoutParams
								llp.setMargins(0, utils.floatDpToPx(context, -40F), 0, 0)
								fieldWrap.setPadding(0, utils.doubleDpToPx(context, 12.0), 0, 0)
							}
						}
					}
				}
			}
			
			// Find any table cell button defined here, and kill it
			val tableCellButton = view.findViewById<View>(R.id.cellCellButtonViewTag)
			if (tableCellButton != null) utils.removeFromParent(tableCellButton)
			
			// Get clear and picker button views, if any
			val clear = view.findViewById<ImageButton>(R.id.cellClearButtonViewTag)
			// The clear and picker buttons start hidden on every pass, so recycled rows don't keep
			// them. They are shown further down only when their conditions hold.
			clear?.visibility = View.GONE
			
			val picker = view.findViewById<ImageView>(R.id.cellPickerButtonViewTag)
			picker?.visibility = View.GONE
			
			// Try to find a group of cells using the cell's groupKey name
			var group: ArrayList<View>? = null
			if (cellValue is ListItem && cellValue.groupKey != "") {
				val formVC = tableHost as FormFragment
				group = formVC.sectionViews[cellValue.groupKey]
				
				// Hide if it has been grouped
				if (group != null && group.indexOf(cellValue.view) > 0) {
					view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1)
					view.visibility = View.GONE
					return view
				}
			}
			
			// Set cell layout params from current cellValue and group
			var height = getCellHeight(cellValue)
			// User-content rows keep the WRAP_CONTENT params set above.
			if (!isUserContent) {
				view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height)
			}
			
			// A height of 1 marks a row to hide.
			if (height == 1) view.visibility = View.GONE
			
			// Now if cellValue is a ListItem, add the item.view or any group views to the cell wrapper
			var controlView: View? = null
			if (cellValue is ListItem) {
				if (group == null) {
					// Check for a view and add it
					controlView = cellValue.view
					if (controlView != null) {
						utils.removeFromParent(controlView)
						fieldWrap?.addView(controlView)
						
						// Fade the cell if it is not active
						if (cellValue.layout == ListItem.Layout.MULTILINE) {
							// The parent is null only when no field wrapper exists, and then the
							// fade is skipped.
							if (controlView.parent != null) {
								if (!cellValue.isActive) {
									(controlView.parent as View).alpha = .3F
									label?.alpha = .3F
								} else {
									(controlView.parent as View).alpha = 1F
									label?.alpha = 1F
								}
							}
						}
					}
				} else {
					// Every view in the group moves into this row's wrapper with a 10dp left
					// margin. A view is detached before it is added, because it can sit in only
					// one parent.
					var leftOver = group.size
					val cellWidth = tableHost.tableWidth
					val padding = tableHost.padding
					
					var count = 0
					while (count < leftOver) {
						controlView = group[count]
						utils.removeFromParent(controlView)
						fieldWrap?.addView(controlView)
						val lp = controlView.layoutParams as ViewGroup.MarginLayoutParams
						lp.leftMargin = utils.floatDpToPx(tableHost.context, 10F).toInt()
						controlView.layoutParams = lp
						count++
					}
				}
			}
			
			// Button cell type
			if (cellValue is ListItem && cellValue.type == ListItem.ItemType.cellButton) {
				val button = cellValue.buttonView
				utils.removeFromParent(button)
				(cellView as ViewGroup).addView(button)
				label?.visibility = View.GONE
			}
			
			// Only add padding if next item is not a header
			if (cellValue is ListItem && cellValue.type == ListItem.ItemType.cellButton) {
				val nextValue = if (items.size > position + 1) items[position + 1] else null
				if (nextValue == null || nextValue !is SectionData) {
					val extra = if (nextValue == null) tableHost.sectionHeight else utils.dpToPx(context, 10)
					height += extra
					view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height)
					view.setPadding(0, 0, 0, extra)
				}
			}
			
			// Setup clear, picker, and focus record
			if (cellValue is ListItem && cellValue.isRequired && controlView is TextView && (tableHost as FormFragment).getTextValue(cellValue.fieldId) != "") {
				clear?.visibility = View.VISIBLE
				clear?.setOnClickListener(tableHost)
				clear?.isFocusable = false
				clear?.isFocusableInTouchMode = false
				clear?.setColorFilter(App.instance.paginationIndex)
			} else if (cellValue is ListItem && cellValue.hasPicker && !isUserContent) {
				picker?.visibility = View.VISIBLE
				picker?.isFocusable = false
				picker?.isFocusableInTouchMode = false
				picker?.setColorFilter(App.instance.pitchTextColumn)
			}
			
			// Find the field views, apply focus change listener and restore a recently lost focus
			if (cellValue is ListItem) {
				val edits = ArrayList<TextView>()
				
				// Try grouped views
				if (edits.size == 0) {
					if (cellValue.groupKey == "") {
						if (cellValue.view is TextView) {
							edits.add(cellValue.view as TextView)
						}
					}
					else {
						// A grouped item collects the view of every ListItem in the list that
						// shares its groupKey.
						for (i in items) {
							if (i is ListItem) {
								val item = i
								if (item.groupKey == cellValue.groupKey) {
									edits.add(item.view as TextView)
								}
							}
						}
					}
				}
				
				// If that didn't work, search for one by the built in ids: password, multiline and tempo
				if (edits.size == 0) {
					val view = view.findViewById<TextView>(R.id.cellPasswordFieldViewTag)
					if (view != null) {
						edits.add(view)
					}
				}
				if (edits.size == 0) {
					val view = view.findViewById<TextView>(R.id.cellMultilineFieldViewTag)
					if (view != null) {
						edits.add(view)
					}
				}
				if (edits.size == 0) {
					val view = view.findViewById<TextView>(R.id.cellTempoFieldViewTag)
					if (view != null) {
						edits.add(view)
					}
				}
				
				// FocusChangeListener
				for (edit in edits) {
					edit.setOnFocusChangeListener(this)
				}
				
				// FocusRequester
				for (edit in edits) {
					// Inside a group, only the cell's own view is checked against its field id.
					// The other group members are then checked by the field id the host reports
					// for them, skipping this cell's own field.
					if (cellValue.groupKey == "" || edit === cellValue.view) requestFocusIfRecent(edit, cellValue.fieldId)
					// Also requestFocus for group views
					if (cellValue.groupKey != "") {
						val formVC = tableHost as FormFragment
						val views = formVC.sectionViews[cellValue.groupKey] ?: ArrayList<View>()
						for (v in views) {
							val vid = formVC.findFieldId(v)
							if (vid != cellValue.fieldId) {
								requestFocusIfRecent(v, vid)
							}
						}
					}
				}
			}
			
			// The hint icon controller is given this row's hint icon view and label, so it follows
			// the recycled row.
			if (cellValue is ListItem && cellValue.hintIconController != null) {
				cellValue.hintIconController?.setTextView(view.findViewById(R.id.hint_icon))
				cellValue.hintIconController?.setView(label)
			}
			
			return view
		} // End: fun getView()
		
		
		/**
		 * Records the field and the time only on focus loss, and only when more than the interval
		 * has passed since the last record. For example, a loss at t=1000 is recorded, and a
		 * second loss at t=1050 on a non-MIDI host (50 < 100) is ignored, so the first field is
		 * kept. With the starting value of -1 the first loss is always recorded. Every change,
		 * gain or loss, is then passed on to the FormFragment host.
		 */
		override fun onFocusChange(view: View, hasFocus: Boolean) {
			// Longer interval for MidiPresetEditor
			val interval = if (tableHost is MidiPresetEditor) 500 else 100
			if (!hasFocus && System.currentTimeMillis() - lastFocusTime > interval ) {
				val formVC = tableHost as FormFragment
				lastFocusText = formVC.findFieldId(view)
				lastFocusTime = System.currentTimeMillis()
			}
			
			val formVC = tableHost as FormFragment
			formVC.onFocusChange(view, hasFocus)
		}
		
	}
	
}
