/*
 * Stand-in for Google Analytics' HitBuilders: builds the parameter map of an event hit.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of hits for {@link Tracker#send(Map)}.
 */
public class HitBuilders
{
    public static class EventBuilder
    {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder()
        {
            hit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category)
        {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build()
        {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}
