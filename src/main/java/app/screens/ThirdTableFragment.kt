package app.screens

import app.table.TableFragment

/**
 * A table screen shown beside two other tables, so its table view takes the third wrapper id.
 */
open class ThirdTableFragment : TableFragment()
