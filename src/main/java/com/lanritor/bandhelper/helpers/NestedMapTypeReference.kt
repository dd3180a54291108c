/*
 * Carries the nested, nullable HashMap type with DefaultValueMap values to Jackson, since generic
 * types are erased at runtime.
 */
package com.lanritor.bandhelper.helpers

import app.util.DefaultValueMap
import com.fasterxml.jackson.core.type.TypeReference
import java.util.HashMap

internal class NestedMapTypeReference :
    TypeReference<HashMap<String, HashMap<String, DefaultValueMap?>?>?>()
