// Stand-in for Bamboo's API: the fields a user submitted on a form.
package com.atlassian.bamboo.collections;

import java.util.HashMap;

public class ActionParametersMap extends HashMap<String, String> {

    public String getString(String name) {
        return get(name);
    }
}
