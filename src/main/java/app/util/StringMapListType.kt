/*
 * Jackson type token for reading JSON into a list of String-to-String maps.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList
import java.util.HashMap

class StringMapListType: TypeReference<ArrayList<HashMap<String, String>>>()
