// Stand-in for Atlassian's process utilities: runs a process, its output going to the build log.
package com.atlassian.utils.process;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ExternalProcess {
    private final ProcessBuilder processBuilder;
    private final BuildLogger buildLogger;
    private Integer exitCode;

    public ExternalProcess(ProcessBuilder processBuilder, BuildLogger buildLogger) {
        this.processBuilder = processBuilder;
        this.buildLogger = buildLogger;
    }

    public void execute() throws IOException, InterruptedException {
        Process process = processBuilder.start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            output.lines().forEach(buildLogger::addBuildLogEntry);
        }
        exitCode = process.waitFor();
    }

    /** null until the process has run. */
    public Integer getExitCode() {
        return exitCode;
    }
}
