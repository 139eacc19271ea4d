package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.task.CommonTaskContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives a task what Bamboo gives it: a bamboo.home with a temp folder, and a context with the plan
 * variables the scripts read.
 */
final class tmanTestSupport {

    private tmanTestSupport() {
    }

    static CommonTaskContext context(Path workingDirectory, Map<String, String> configuration) throws IOException {
        Path bambooHome = Files.createTempDirectory("bamboo-home");
        Files.createDirectory(bambooHome.resolve("temp"));
        System.setProperty("bamboo.home", bambooHome.toString());
        Map<String, String> variables = new HashMap<>();
        variables.put("planKey", "PROJ-PLAN");
        variables.put("buildNumber", "7");
        variables.put("working.directory", workingDirectory.toString());
        return new CommonTaskContext(workingDirectory.toFile(), new HashMap<>(configuration), variables);
    }

    static String log(CommonTaskContext taskContext) {
        return String.join("\n", taskContext.getBuildLogger().getBuildLog());
    }
}
