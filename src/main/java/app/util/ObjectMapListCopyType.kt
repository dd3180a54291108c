/*
 * Jackson type token for reading JSON into a list of String-to-Any maps.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList
import java.util.HashMap

class ObjectMapListCopyType: TypeReference<ArrayList<HashMap<String, Any>>>()
