/*
 * Jackson deserializer that turns a whole-second Unix timestamp into a java.util.Date.
 */
package com.rensavo.wurrd.util;

import android.text.format.DateUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a date sent as a Unix timestamp in seconds.
 */
public class UnixTimestampDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Seconds times 1000 gives milliseconds, so 90 becomes 90000; a value that cannot be read
        // as a long gives 0.
        return new Date(parser.getValueAsLong() * DateUtils.SECOND_IN_MILLIS);
    }
}
