package com.telnerex.mobile.base.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A class for building strings using placeholders
 */
public class TemplateBuilder {
    private final String template;
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    private TemplateBuilder(String template) {
        this.template = template;
    }

    /**
     *
     * @param temp
     *      the template string
     * @return
     *      a constructed TemplateBuilder instance
     */
    public static TemplateBuilder of(String temp) {
        return new TemplateBuilder(temp);
    }

    /**
     * This method puts the object in the map with key name
     * @param name
     *      name to use for key
     * @param value
     *      object to use for value
     */
    public TemplateBuilder put(String name, Object value) {
        // The name is used inside a regex, so it must not contain regex metacharacters.
        parameters.put("\\{" + name + "\\}", value);
        return this;
    }

    public String build() {
        String result = template;
        for(Map.Entry<String, Object> entry : parameters.entrySet()) {
            // quoteReplacement keeps "$" and "\" in values literal. Entries apply in put order, so
            // a placeholder inside a value is filled by later entries.
            result = result.replaceAll(entry.getKey(), Matcher.quoteReplacement(entry.getValue().toString()));
        }
        return result;
    }
}
