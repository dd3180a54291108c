package screens

/**
 * Marks an editor whose rows may be dragged only within their own section.
 */
interface SingleSectionEditor
