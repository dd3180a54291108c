/*
 * Jackson type token for a map of String to map of String to DefaultValueMap.
 */
package app.util

import com.fasterxml.jackson.core.type.TypeReference

import java.util.HashMap

class NestedMapType: TypeReference<HashMap<String, HashMap<String, DefaultValueMap>>>()
