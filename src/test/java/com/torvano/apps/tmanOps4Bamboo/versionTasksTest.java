/*
 * Runs the version-list task and then the deployment-variables task on two service folders in one
 * working directory, and checks the APP_VERSION and .env files they leave. It also checks that the
 * deployment task fails without its archive, and that a script fails when bamboo.home has no temp
 * folder.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class versionTasksTest {

    @TempDir
    Path workDir;

    @Test
    void versionListIsPackedThenUnpackedIntoDotEnv() throws Exception {
        // The list is expected sorted by folder name, svc-a before svc-b, one name=version line
        // per folder, each taken from that folder's VERSION file without its newline.
        Files.createDirectories(workDir.resolve("svc-a"));
        Files.writeString(workDir.resolve("svc-a/VERSION"), "1.2.0\n");
        Files.createDirectories(workDir.resolve("svc-b"));
        Files.writeString(workDir.resolve("svc-b/VERSION"), "2.0.1\n");

        // Each task gets its own context, and with it a new bamboo.home and temp folder.
        CommonTaskContext generate = tmanTestSupport.context(workDir, Map.of());
        assertEquals(TaskState.SUCCESS, new generateServiceVersionListTask(new ProcessService()).execute(generate).getTaskState());
        assertEquals("svc-a=1.2.0\nsvc-b=2.0.1\n", Files.readString(workDir.resolve("APP_VERSION")));

        // APP_VERSION must come back from the VERSION archive.
        Files.delete(workDir.resolve("APP_VERSION"));
        CommonTaskContext collect = tmanTestSupport.context(workDir, Map.of());
        assertEquals(TaskState.SUCCESS, new collectDeploymentVariablesTask(new ProcessService()).execute(collect).getTaskState());
        assertEquals("svc-a=1.2.0\nsvc-b=2.0.1\n", Files.readString(workDir.resolve("APP_VERSION")));
        // .env must hold the plan variables under their bamboo_ names, planKey among them, and end
        // with the version lines.
        String dotEnv = Files.readString(workDir.resolve(".env"));
        assertTrue(dotEnv.contains("bamboo_planKey=PROJ-PLAN\n"), dotEnv);
        assertTrue(dotEnv.endsWith("\nsvc-a=1.2.0\nsvc-b=2.0.1\n"), dotEnv);
    }

    @Test
    void deploymentVariablesFailWithoutVersionArchive() throws Exception {
        // No version list was made in this fresh directory, so the task must fail and leave no
        // .env behind.
        CommonTaskContext collect = tmanTestSupport.context(workDir, Map.of());
        assertEquals(TaskState.FAILED, new collectDeploymentVariablesTask(new ProcessService()).execute(collect).getTaskState());
        assertFalse(Files.exists(workDir.resolve(".env")));
    }

    @Test
    void scriptFailsAndLogsWhenBambooHomeHasNoTempFolder() throws Exception {
        CommonTaskContext taskContext = tmanTestSupport.context(workDir, Map.of());
        // Set after context, which would otherwise replace it with a new home; the path does not
        // exist, so there is no temp folder. The property stays set after this test until the next
        // context call replaces it.
        System.setProperty("bamboo.home", workDir.resolve("no-such-home").toString());
        assertEquals(TaskState.FAILED, tmanUtils.executeScript(new ProcessService(), taskContext, "taskTest", "#!/bin/sh\necho ran\n").getTaskState());
        // The failure is logged once to the error log, and the empty build log shows that the
        // script's echo never ran.
        assertEquals(1, taskContext.getBuildLogger().getErrorLog().size());
        assertTrue(taskContext.getBuildLogger().getBuildLog().isEmpty());
    }
}
