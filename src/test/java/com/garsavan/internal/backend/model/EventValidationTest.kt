package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payload rules of G3: at most 100 flat keys, arrays of one scalar type; long strings cut to 200 characters. */
@RunWith(RobolectricTestRunner::class)
class EventValidationTest {

    @Test
    fun payloadRules() {
        // Null means valid: null values, empty arrays and mixed whole and decimal numbers all
        // pass.
        assertNull(validatePayload(json("""{"s":"a","n":1.5,"b":true,"z":null,"tags":["a"],"ns":[1,2.5],"e":[]}"""), "p"))
        // 0..100 is 101 keys, one over the limit.
        assertEquals("p has more than 100 properties", validatePayload((0..100).associate { "k$it" to JsonPrimitive(it) }, "p"))
        assertEquals("p['o'] contains nested objects which are not allowed", validatePayload(json("""{"o":{}}"""), "p"))
        assertEquals("p['m'] must be an array of numbers", validatePayload(json("""{"m":[1,true]}"""), "p"))
        // An array holding only nulls has no accepted element type.
        assertEquals("p['m'] has illegal array type", validatePayload(json("""{"m":[null]}"""), "p"))
        // 101 elements, one over.
        assertEquals("p['m'] has more than 100 elements", validatePayload(json("""{"m":[${(0..100).joinToString()}]}"""), "p"))
    }

    @Test
    fun longStringsAreTruncated() {
        // 201 characters is one over the limit; 200 stays as is.
        val long = "y".repeat(201)
        // Strings inside arrays are cut too; numbers and booleans are left unchanged.
        val corrected = correctPayloadStrings(json("""{"s":"$long","ok":"${"y".repeat(200)}","n":12345,"tags":["$long",true]}"""), "e")
        assertEquals(
            json("""{"s":"${"y".repeat(200)}...[truncated]","ok":"${"y".repeat(200)}","n":12345,"tags":["${"y".repeat(200)}...[truncated]",true]}"""),
            corrected,
        )
    }

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
}
