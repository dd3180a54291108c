package app.screens

import app.util.CanvasItem
import com.fasterxml.jackson.core.type.TypeReference

class SetListShareFragment2 {
    /**
     * Keeps the generic list type for Jackson deserialization.
     */
    class PresetListTypeToken : TypeReference<ArrayList<CanvasItem?>?>()

}
