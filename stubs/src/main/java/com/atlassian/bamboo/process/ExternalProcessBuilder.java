// Stand-in for Bamboo's API: what process to start and where.
package com.atlassian.bamboo.process;

import java.io.File;

public class ExternalProcessBuilder {
    private String command;
    private File workingDirectory;

    public ExternalProcessBuilder commandFromString(String command) {
        this.command = command;
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public String getCommand() {
        return command;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }
}
