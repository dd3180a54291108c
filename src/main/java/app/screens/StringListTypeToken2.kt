/*
 * Jackson type token for a non-null ArrayList of non-null String elements.
 */
package app.screens

import com.fasterxml.jackson.core.type.TypeReference
import java.util.ArrayList

class StringListTypeToken2 : TypeReference<ArrayList<String>>()
