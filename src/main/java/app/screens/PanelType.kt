package app.screens

/**
 * The part of a song layout being edited on the song screen; none while the layout is only shown.
 * The names match the rows of the layout menu.
 */
enum class PanelType { none, songList, buttonsAndFields, documentViewer, backgrounds }
