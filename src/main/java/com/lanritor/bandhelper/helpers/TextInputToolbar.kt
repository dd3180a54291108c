/*
 * Toolbar of buttons that insert music symbols (flat, sharp, diminished, half-diminished, major
 * seventh, brackets, pipe, slash) into an attached EditText at its cursor. Assigning textView
 * triggers initButtons, which finds the child buttons by id, colours them and makes the toolbar
 * their click listener. onClick then maps each button id to an insert method, and every insert
 * method ends in insertText. The buttons must already be children of this layout when textView is
 * assigned.
 */
package com.lanritor.bandhelper.helpers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R

class TextInputToolbar : LinearLayout, View.OnClickListener {
    /**
     * The setter wires up the buttons before storing the target, so any assignment, even of null,
     * is what activates the toolbar.
     */
    var textView: EditText? = null
        set(value) {
            initButtons()
            field = value
        }

    var flatButton: Button? = null
    var sharpButton: Button? = null
    var diminishedButton: Button? = null
    var halfDiminishedButton: Button? = null
    var major7Button: Button? = null
    var leftBracketButton: Button? = null
    var rightBracketButton: Button? = null
    var pipeButton: Button? = null
    var slashButton: Button? = null

    /**
     * These are the three standard View constructors, so the toolbar can be created in code or
     * inflated from XML layouts.
     */
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * Each insert method passes one fixed symbol to insertText, here the flat sign ♭.
     */
    fun insertFlat() {
        insertText("\u266d")
    }

    fun insertSharp() {
        insertText("\u266f")
    }

    fun insertDegree() {
        insertText("\u00b0")
    }

    fun insertHalfDiminished() {
        insertText("\u00f8")
    }

    fun insertMajor7() {
        insertText("\u25b3")
    }

    fun insertLeftBracket() {
        insertText("[")
    }

    fun insertRightBracket() {
        insertText("]")
    }

    fun insertPipe() {
        insertText("|")
    }

    fun insertSlash() {
        insertText("/")
    }

    /**
     * The lookup runs only while flatButton is null, so repeated textView assignments do not
     * register listeners again. If flatButton is not found, the lookups repeat on every call.
     */
    fun initButtons() {
        if (flatButton == null) {
            flatButton = findViewById<View>(R.id.flatButton) as Button?
            sharpButton = findViewById<View>(R.id.sharpButton) as Button?
            diminishedButton = findViewById<View>(R.id.diminishedButton) as Button?
            halfDiminishedButton = findViewById<View>(R.id.halfDiminishedButton) as Button?
            major7Button = findViewById<View>(R.id.major7Button) as Button?
            leftBracketButton = findViewById<View>(R.id.leftBracketButton) as Button?
            rightBracketButton = findViewById<View>(R.id.rightBracketButton) as Button?
            pipeButton = findViewById<View>(R.id.pipeButton) as Button?
            slashButton = findViewById<View>(R.id.slashButton) as Button?

            setBackgroundColor(App.instance.rowCount)
            flatButton?.setTextColor(App.instance.pitchTextColumn)
            sharpButton?.setTextColor(App.instance.pitchTextColumn)
            diminishedButton?.setTextColor(App.instance.pitchTextColumn)
            halfDiminishedButton?.setTextColor(App.instance.pitchTextColumn)
            major7Button?.setTextColor(App.instance.pitchTextColumn)
            leftBracketButton?.setTextColor(App.instance.pitchTextColumn)
            rightBracketButton?.setTextColor(App.instance.pitchTextColumn)
            pipeButton?.setTextColor(App.instance.pitchTextColumn)
            slashButton?.setTextColor(App.instance.pitchTextColumn)
            flatButton?.setOnClickListener(this)
            sharpButton?.setOnClickListener(this)
            diminishedButton?.setOnClickListener(this)
            halfDiminishedButton?.setOnClickListener(this)
            major7Button?.setOnClickListener(this)
            major7Button?.setOnClickListener(this)
            leftBracketButton?.setOnClickListener(this)
            rightBracketButton?.setOnClickListener(this)
            pipeButton?.setOnClickListener(this)
            slashButton?.setOnClickListener(this)
        }
    }

    /**
     * Ids other than the nine toolbar buttons are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.flatButton -> insertFlat()
            R.id.sharpButton -> insertSharp()
            R.id.diminishedButton -> insertDegree()
            R.id.halfDiminishedButton -> insertHalfDiminished()
            R.id.major7Button -> insertMajor7()
            R.id.leftBracketButton -> insertLeftBracket()
            R.id.rightBracketButton -> insertRightBracket()
            R.id.pipeButton -> insertPipe()
            R.id.slashButton -> insertSlash()
        }
    }

    /**
     * Inserts at selectionStart without replacing any selection, so selected text ends up after
     * the symbol. Nothing happens while no textView is attached.
     */
    fun insertText(sym: String) {
        if (textView != null) {
            val editable = textView!!.text
            val start = textView!!.selectionStart
            editable.insert(start, sym)
        }
    }
}
