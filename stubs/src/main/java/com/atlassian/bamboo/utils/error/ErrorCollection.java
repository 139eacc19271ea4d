// Stand-in for Bamboo's API: the errors a form's check found, by field.
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollection {
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        fieldErrors.computeIfAbsent(field, name -> new ArrayList<>()).add(message);
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasAnyErrors() {
        return !fieldErrors.isEmpty();
    }
}
