// Stand-in for Bamboo's API: a build's log, printed as it is written.
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

public class BuildLogger {
    private final List<String> buildLog = new ArrayList<>();
    private final List<String> errorLog = new ArrayList<>();

    public void addBuildLogEntry(String line) {
        buildLog.add(line);
        System.out.println(line);
    }

    public void addErrorLogEntry(String message, Throwable cause) {
        errorLog.add(message);
        System.out.println("ERROR: " + message);
    }

    public List<String> getBuildLog() {
        return buildLog;
    }

    public List<String> getErrorLog() {
        return errorLog;
    }
}
