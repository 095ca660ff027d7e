/*
 * Parses JSON into a given class with one shared mapper, configured once when the class loads.
 */
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtils {

    /**
     * Fields absent from the target class are skipped instead of throwing
     * UnrecognizedPropertyException.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return mapper.readValue(json, clazz);
    }
}
