/*
 * Jackson type token for a nullable ArrayList whose String elements may be null.
 */
package app.screens

import com.fasterxml.jackson.core.type.TypeReference
import java.util.ArrayList

class StringListTypeToken : TypeReference<ArrayList<String?>?>()
