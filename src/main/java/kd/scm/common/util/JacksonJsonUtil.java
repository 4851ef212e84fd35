/*
 * Deserializes JSON text into a given class through one shared Jackson ObjectMapper.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具（Jackson）。
 */
public class JacksonJsonUtil {

    /**
     * Created once for the class and never reconfigured afterwards.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // IOException, which covers malformed JSON, is rethrown unchecked, so callers need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
