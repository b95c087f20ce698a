/*
 * Turns a mutant into a versioned JSON object holding its id, operator tag, a target with either
 * an element tag or a string key, and an optional params value, then Base64-encodes that JSON;
 * toPair pairs the result with a fixed key.
 */
package report

import java.util.Base64
import report.MutationTarget.ElementTarget
import report.MutationTarget.TextTarget
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object MutantJsonEncoder {
    fun toPair(mutant: Mutant): Pair<String, String> {
        return "ds.mutation" to encode(mutant)
    }

    fun encode(mutant: Mutant): String {
        // Text mutants must carry a replacement value, and require throws IllegalArgumentException
        // if they don't; other kinds may leave it null.
        if (mutant.operator.kind == MutationOperator.TargetKind.TEXT) {
            require(mutant.value != null) { "Text mutant ${mutant.id} has no replacement value" }
        }

        val obj = buildJsonObject {
            put("v", 1)
            put("id", mutant.id)
            put("op", mutant.operator.tag)
            put("target", buildJsonObject {
                when (val t = mutant.target) {
                    is ElementTarget -> put("tag", t.tag)
                    is TextTarget -> put("stringKey", t.stringKey)
                }
            })
            // The params object is left out when value is null.
            mutant.value?.let {
                put("params", buildJsonObject {
                    put("value", it)
                })
            }
        }

        // The JSON text is turned into UTF-8 bytes before the standard Base64 encoding.
        return Base64.getEncoder().encodeToString(Json.encodeToString(JsonObject.serializer(), obj).encodeToByteArray())
    }
}
