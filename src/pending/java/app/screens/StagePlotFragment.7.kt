package app.screens

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.base.ImportPickerFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import java.util.HashMap
import java.util.Locale

/**
 * Receives move, resize and rotate callbacks, element edits, clicks and canvas touches for the
 * stage plot editor.
 */
class StagePlotFragment : ImportPickerFragment(), MoveResizeRotate.MoveResizeRotateListener, ElementEditFragment.StagePlotListener, View.OnClickListener, TouchRelativeLayout.TouchLayoutListener {
    private var scale = 0.0
    private var categoriesByKey = HashMap<String, DefaultValueMap>()
    private var groupNames = HashMap<String, DefaultValueMap>()

    inner class SingleTapListener(private val anchorView: View) : GestureDetector.SimpleOnGestureListener() {
        // Returns true so the tap is consumed once it has been forwarded as canvas coordinates.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onCanvasTapped(e.x, e.y)
            return true
        }
    }

    /** Builds the categories and the catalogue of stage plot elements (amp, drums, monitors, performers, notes, lists). */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The main view is marked active before any catalogue lookups run.
        App.getInstance().getMainView().setActiveState(true)
        // These are the current plot's projects. Only notes sharing at least one of them are
        // offered below.
        var projects = TextHelper.StringUtilsInstance.split(App.getInstance().getDatabase().getRecordField(TableName.stagePlots, getPlotId(), "projects"), ",")

        // Locale.US makes the decimal separator always a dot, whatever the device locale, so the
        // stored strings can be parsed back as numbers. For example, a scale of 0.5 gives "18.00"
        // here and "36.00", "54.00" and "90.00" for the next three.
        val width1 = String.format(Locale.US, "%.2f", (scale * 36))
        // width1, width2, width3 and width6 are scale times 36, 72, 108 and 180, so every
        // catalogue size is a multiple of scale * 36.
        val width2 = String.format(Locale.US, "%.2f", (scale * 72))
        val width3 = String.format(Locale.US, "%.2f", (scale * 108))
        val width6 = String.format(Locale.US, "%.2f", (scale * 180))
        // Performer images are square at the same size as width3: scale * 108.
        val performersImgScale = (scale * 108)
        val img1W = String.format(Locale.US, "%.2f", performersImgScale)

        var cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INPUT_LIST)
        // Each sortOrder is the map's size plus one at insertion time, so entries number 1, 2, 3…
        // in the order this method adds them. The count only grows if every key is new. Reusing a
        // key overwrites the earlier entry, and the next sortOrder then repeats a number.
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["inputs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.VOCAL_MIC)
        // This counter covers groupNames as a whole, not each category. Numbering runs on across
        // inputs, outputs, instruments, other, performers, notes and lists. Inserting an entry
        // shifts the sortOrder of every later entry in every category.
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "vocal_mic"
        cats["width"] = width1
        cats["height"] = width1
        // contentHeight is a fixed number, unlike width and height, which depend on scale.
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["vocalMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INSTRUMENT_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "instrument_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["instrumentMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.AREA_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "area_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["areaMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CLIP_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "clip_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "20"
        cats["category"] = "inputs"
        groupNames["clipMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KICK_DRUM_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "kick_drum_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["kickDrumMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.DI_BOX)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "di_box"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "inputs"
        groupNames["diBox"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.XLR_INPUT)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "xlr_input"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "12"
        cats["category"] = "inputs"
        groupNames["xlrInput"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OUTPUT_LIST)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["outputs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.WEDGE_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "wedge_monitor"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "35"
        cats["category"] = "outputs"
        groupNames["wedgeMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.SPOT_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "spot_monitor"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "20"
        cats["category"] = "outputs"
        groupNames["spotMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.FILL_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "fill_monitor"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "39"
        cats["category"] = "outputs"
        // The fill monitor is wider than tall: width3 by width2, three units by two.
        groupNames["fillMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.IN_EAR_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "iem"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "outputs"
        groupNames["iem"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.HEADPHONE_AMP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "headphone_amp"
        cats["width"] = width2
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "outputs"
        groupNames["headphoneAmp"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INSTRUMENTS)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["instruments"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.AMP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "amp"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "38"
        cats["category"] = "instruments"
        groupNames["amp"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CYMBAL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "cymbal"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "42"
        cats["category"] = "instruments"
        groupNames["cymbal"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.DRUM)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "drum"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "40"
        cats["category"] = "instruments"
        groupNames["drum"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KICK_DRUM)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "kick_drum"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "61"
        cats["category"] = "instruments"
        groupNames["kickDrum"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KEYBOARD)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "keyboard"
        cats["width"] = width6
        cats["height"] = width2
        cats["contentHeight"] = "41"
        cats["category"] = "instruments"
        // The keyboard is the widest instrument here, width6 by width2.
        groupNames["keyboard"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GRAND_PIANO)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "grand_piano"
        cats["width"] = width6
        cats["height"] = width6
        cats["contentHeight"] = "161"
        cats["category"] = "instruments"
        // The grand piano is the only square entry at width6 by width6.
        groupNames["grandPiano"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.PEDAL_STEEL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "pedal_steel"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "24"
        cats["category"] = "instruments"
        groupNames["pedalSteel"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.XYLOPHONE)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "xylophone"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "36"
        cats["category"] = "instruments"
        groupNames["xylophone"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OTHER_LIST)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        // "other" holds stage furniture and equipment that is neither an input, an output nor an
        // instrument.
        categoriesByKey["other"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.STAIRS)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "stairs"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "53"
        // Stairs and riser are the only entries given a zIndex. Both are negative, and stairs at
        // -11 is one lower than riser at -10.
        cats["zIndex"] = "-11"
        cats["category"] = "other"
        groupNames["stairs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.RISER)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "riser"
        cats["width"] = width6
        cats["height"] = width3
        cats["contentHeight"] = "81"
        cats["zIndex"] = "-10"
        cats["category"] = "other"
        groupNames["riser"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.STOOL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "stool"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["stool"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CHAIR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "chair"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "42"
        cats["category"] = "other"
        groupNames["chair"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.MUSIC_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "music_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "40"
        cats["category"] = "other"
        groupNames["musicStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.HORN_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "horn_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "28"
        cats["category"] = "other"
        groupNames["hornStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GUITAR_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "guitar_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "18"
        cats["category"] = "other"
        groupNames["guitarStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GUITAR_RACK)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "guitar_rack"
        cats["width"] = width6
        cats["height"] = width3
        cats["contentHeight"] = "35"
        cats["category"] = "other"
        groupNames["guitarRack"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.POWER_OUTLET)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "power_outlet"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "26"
        cats["category"] = "other"
        groupNames["powerOutlet"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.MIXER)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "mixer"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["mixer"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.LAPTOP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "laptop"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "36"
        cats["category"] = "other"
        groupNames["laptop"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.ISOLATION_PANEL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "isolation_panel"
        cats["width"] = width3
        cats["height"] = width1
        cats["contentHeight"] = "10"
        cats["category"] = "other"
        groupNames["isolationPanel"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.FAN)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "fan"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["fan"] = cats

        // The performers category exists only when at least one user row is present. If there are
        // none, later categories take its sortOrder.
        if (App.getInstance().getDatabase().countRows(TableName.users) > 0) {
            cats = DefaultValueMap()
            cats["name"] = context.getString(TextHelper.StringUtilsInstance.localizeHeading(context, R.string.PERFORMERS))
            cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
            categoriesByKey["performers"] = cats

            val ids = App.getInstance().getDatabase().listIds(TableName.users, "username", false, false)
            for (id in ids) {
                // Users whose record can't be read are skipped. They use up no sortOrder.
                val record = App.getInstance().getDatabase().getRecord(TableName.users, id) ?: continue
                var name = record["name"]
                // The display name falls back to username. Users with neither a name nor a
                // username are left out of the catalogue.
                if (name.isNullOrEmpty()) name = record["username"]
                if (name.isNullOrEmpty()) continue
                cats = DefaultValueMap()
                cats["name"] = name
                cats["sortOrder"] = (groupNames.keys.size + 1).toString()
                // A user with no active field is treated as active.
                cats["active"] = record["active"] ?: "1"
                cats["projects"] = record["projects"]
                // The image key, "user" plus the id, is the same as the group key below, so one id
                // links the entry to its picture.
                cats["image"] = "user$id"
                cats["label"] = name
                cats["width"] = img1W
                cats["height"] = img1W
                // The content height is the full image size, so no part of a performer tile is
                // kept for other content.
                cats["contentHeight"] = img1W
                cats["category"] = "performers"
                groupNames["user$id"] = cats
            }
        }

        // The notes category is added whenever any note row exists. It can stay empty if no note
        // passes the filters below.
        if (App.getInstance().getDatabase().countRows(TableName.notes) > 0) {
            cats = DefaultValueMap()
            cats["name"] = context.getString(R.string.NOTES)
            cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
            categoriesByKey["notes"] = cats

            val ids = App.getInstance().getDatabase().listIds(TableName.notes, "text", false, false)
            for (id in ids) {
                val record = App.getInstance().getDatabase().getRecord(TableName.notes, id) ?: continue
                // Only notes whose table is "stage_plot" belong to this catalogue.
                if (record["table"] != "stage_plot") continue
                val tempProjects = TextHelper.StringUtilsInstance.split(record["projects"], ",")
                // A note must share a project with this plot and be active. Failing either
                // condition skips it.
                if (!App.getInstance().hasCommonElement(tempProjects, projects) || !TextHelper.StringUtilsInstance.isTruthy(record["active"])) continue
                // Notes with no text are skipped, because the text is the entry's name.
                val name = record["text"] ?: continue
                cats = DefaultValueMap()
                cats["name"] = name
                cats["sortOrder"] = (groupNames.keys.size + 1).toString()
                cats["category"] = "notes"
                // The "note" plus id keys can't collide with the "notes" list entry added below.
                groupNames["note$id"] = cats
            }
        }

        // Lists is always the last category, so its sortOrder depends on whether performers and
        // notes were added.
        cats = DefaultValueMap()
        cats["name"] = "Lists"
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["lists"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INPUT_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        // List entries carry no image or size and are only named and ordered.
        groupNames["inputList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OUTPUT_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["outputList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OTHER_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["otherList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.NOTES)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        // "notes" here is a list-type entry in the lists category. It is separate from the
        // per-note "note" plus id entries above.
        groupNames["notes"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CONTACT_INFO)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["contact"] = cats

        // Edit mode is switched off only after the whole catalogue is built, so it runs with every
        // category and group already present.
        setEditMode(false)
    }

}
