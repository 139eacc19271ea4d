// Stand-in for Bamboo's API: a task as saved in a job.
package com.atlassian.bamboo.task;

import java.util.Map;

public class TaskDefinition {
    private final Map<String, String> configuration;

    public TaskDefinition(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
