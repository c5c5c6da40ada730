/*
 * Backs an expandable list with the book's sections as groups and each section's chapter titles as
 * children, reading straight from bookMeta on every call. The stored 1-based section and chapter
 * ids decide which group is drawn bold and which child row is marked selected in the accent
 * colour; list positions are 0-based, so each check subtracts one.
 */
package com.sylanix.apps.bengal.history.india.view

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.bengal.history.india.R
import com.sylanix.apps.bengal.history.india.data.BookMeta

/**
 * The reader drawer's sections and their chapters; the chapter being read, and its section, are
 * highlighted. Ids are 1-based like the reader's.
 */
class NavMenuAdapter(
    private val activity: Activity,
    private val bookMeta: BookMeta,
    private var sectionId: Int,
    private var chapterId: Int
) : BaseExpandableListAdapter() {

    /**
     * Only stores the id; rows already on screen keep their old look until the list asks for their
     * views again.
     */
    fun setSectionId(sectionId: Int) {
        this.sectionId = sectionId
    }

    fun setChapterId(chapterId: Int) {
        this.chapterId = chapterId
    }

    override fun getGroupCount(): Int = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int): Int = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): Any = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = bookMeta.sections[groupPosition].chapters[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * The id is the child position alone, so it is unique only within one group; stable ids are
     * reported as unsupported.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        val text = view.findViewById<TextView>(android.R.id.text1)
        text.text = bookMeta.sections[groupPosition].title
        // Section id 2 bolds group 1. The NORMAL branch matters because a recycled view may come
        // back bold.
        text.setTypeface(null, if (groupPosition == sectionId - 1) Typeface.BOLD else Typeface.NORMAL)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = bookMeta.sections[groupPosition].chapters[childPosition]
        view.isSelected = groupPosition == sectionId - 1 && childPosition == chapterId - 1
        // Colour 0 is transparent, which clears any accent a recycled row still carries from an
        // earlier highlight.
        view.setBackgroundColor(if (view.isSelected) ContextCompat.getColor(activity, R.color.colorAccent) else 0)
        return view
    }
}
