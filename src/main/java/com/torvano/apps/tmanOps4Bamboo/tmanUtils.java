/*
 * Holds the shared helpers for the plugin's tasks. Callers build a shell script as text, escape
 * each configured value with one of the two quoting helpers, and pass the script to executeScript.
 * executeScript writes it to a temporary file, runs it in the task's working directory, and
 * converts the exit code into a TaskResult.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.utils.process.ExternalProcess;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class tmanUtils {
    
    /**
     * The script file goes under the bamboo.home system property's temp folder, and its name
     * combines the build key and scriptTitle. The file is deleted in every outcome.
     */
    public static TaskResult executeScript(ProcessService processService, CommonTaskContext taskContext, String scriptTitle, String scriptBody) {
        BuildLogger buildLogger = taskContext.getBuildLogger();
        String buildKey = taskContext.getCommonContext().getBuildKey().getKey();
        TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext);
        File workingDir = taskContext.getWorkingDirectory();
        Path tempDir = Paths.get(System.getProperty("bamboo.home") + "/temp");
        File tempScriptFile = null;
        try {
            // createTempFile needs tempDir to exist already. Otherwise it throws, and the catch
            // below turns that into a failed result.
            tempScriptFile = Files.createTempFile(tempDir, buildKey + "-" + scriptTitle + "-", ".sh").toFile();
            // The writer is closed before the process starts, so the whole script is flushed to
            // disk when it runs.
            try (PrintWriter writer = new PrintWriter(tempScriptFile)) {
                writer.write(scriptBody);
            }
            // The file path itself is the command, so it needs the executable bit, and its shebang
            // line picks the interpreter.
            tempScriptFile.setExecutable(true);
            ExternalProcess process = processService.createExternalProcess(taskContext, new ExternalProcessBuilder()
                .commandFromString(tempScriptFile.getAbsolutePath())
                .workingDirectory(workingDir));
            process.execute();
            // Only exit code 0 counts as success.
            return builder.checkReturnCode(process, 0).build();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Error executing shell script: " + e.getMessage(), e);
            return TaskResultBuilder.newBuilder(taskContext).failed().build();
        } finally {
            if (tempScriptFile != null) {
                tempScriptFile.delete();
            }
        }
    }

    // Makes a value safe to place inside a single-quoted shell string
    static String escapeSingleQuoted(String value) {
        // Each quote closes the string, adds an escaped quote, and reopens it, so it's becomes
        // it'\''s.
        return String.valueOf(value).replace("'", "'\\''");
    }

    // Makes a value safe to place inside a double-quoted shell string
    static String escapeDoubleQuoted(String value) {
        // The backslash is replaced first, so the backslashes added for the later characters are
        // not doubled again. For example, a"$b becomes a\"\$b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }
}
