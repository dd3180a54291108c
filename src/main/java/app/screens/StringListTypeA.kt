/*
 * Jackson type token that keeps the element type of an ArrayList<String> during deserialization.
 */
package app.screens

import com.fasterxml.jackson.core.type.TypeReference

class StringListTypeA internal constructor() : TypeReference<ArrayList<String>>()
