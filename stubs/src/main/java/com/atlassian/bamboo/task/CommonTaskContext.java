// Stand-in for Bamboo's API: what a task is run with.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.File;
import java.util.Map;

public class CommonTaskContext {
    private final File workingDirectory;
    private final Map<String, String> configurationMap;
    private final Map<String, String> variables;
    private final BuildLogger buildLogger = new BuildLogger();

    /** variables are the plan variables without their bamboo. prefix, e.g. planKey. */
    public CommonTaskContext(File workingDirectory, Map<String, String> configurationMap, Map<String, String> variables) {
        this.workingDirectory = workingDirectory;
        this.configurationMap = configurationMap;
        this.variables = variables;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public Map<String, String> getConfigurationMap() {
        return configurationMap;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public CommonContext getCommonContext() {
        return () -> () -> variables.get("planKey");
    }

    public interface CommonContext {
        Key getBuildKey();
    }

    public interface Key {
        String getKey();
    }
}
