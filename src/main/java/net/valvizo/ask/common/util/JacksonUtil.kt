/*
 * Builds a Jackson ObjectMapper configured for lenient reading and compact writing.
 */
package net.valvizo.ask.common.util

import org.codehaus.jackson.Version
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.codehaus.jackson.map.module.SimpleModule

object JacksonUtil {

     @JvmStatic
     fun newInstanceObjectMapper(): ObjectMapper {
        val simpleModule = SimpleModule("SimpleModule", Version(1, 0, 0, null))

        val objectMapper = ObjectMapper()
        // Unknown JSON fields are skipped instead of failing, and null properties are left out of
        // the output.
        objectMapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
        objectMapper.registerModule(simpleModule)

        return objectMapper
    }
}
