/*
 * Checks that Jackson writes the until key of a TalkerMute both when it is null and when it holds
 * a timestamp string, so the key is present in either case.
 */
package com.prividor.android.api;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class TalkerMuteTest {

    @Test
    public void untilIsWrittenEvenWhenNull() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("{\"until\":null}", mapper.writeValueAsString(new TalkerMute(null)));
        assertEquals("{\"until\":\"2026-12-16T14:00:00Z\"}", mapper.writeValueAsString(new TalkerMute("2026-12-16T14:00:00Z")));
    }
}
