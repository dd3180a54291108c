/*
 * Jackson type token that keeps list-of-String-to-Any-map generics when reading JSON.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

import java.util.ArrayList
import java.util.HashMap

class ObjectMapListType: TypeReference<ArrayList<HashMap<String, Any>>>()
