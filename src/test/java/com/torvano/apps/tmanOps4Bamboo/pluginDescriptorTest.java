/*
 * Reads the plug-in descriptor through BambooRunner to check that every task class and form
 * template it names exists and matches. It also runs collectBuildPlanVariablesTask end to end,
 * from a form field to the env and VERSION files in its working directory.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import standin.BambooRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class pluginDescriptorTest {

    @Test
    void buildVersionEnteredInTheFormReachesVersionFile(@TempDir Path root) throws Exception {
        // PROJ-PLAN is also the plan key BambooRunner sets, so the expected PROJ-PLAN-SJ and
        // PROJ-PLAN-TJ folders next to it hold whichever of the two names the task builds them
        // from.
        Path workDir = root.resolve("PROJ-PLAN");
        // The given bamboo.buildTimeStamp replaces the current time BambooRunner would set, so
        // builddate below is the fixed date part of that timestamp; exit code 0 means the task
        // ended in SUCCESS.
        assertEquals(0, BambooRunner.run("collectBuildPlanVariablesTask", workDir.toString(),
                "tmanBuildVersion=1.4.2", "bamboo.buildTimeStamp=2026-12-12T07:42:50.000Z"));
        List<String> env = Files.readAllLines(workDir.resolve("env"));
        assertEquals("workdir=" + workDir, env.get(0));
        // Only the form of the tempdir line is checked, because BambooRunner makes a new temp
        // folder on every run.
        assertTrue(env.get(1).matches("tempdir=.+"), env.get(1));
        assertEquals(List.of("scandir=" + root + "/PROJ-PLAN-SJ", "testdir=" + root + "/PROJ-PLAN-TJ", "builddate=2026-12-12"), env.subList(2, 5));
        assertEquals("1.4.2\n", Files.readString(workDir.resolve("VERSION")));
        // Quotes in the version are kept as typed.
        assertEquals(0, BambooRunner.run("collectBuildPlanVariablesTask", workDir.toString(), "tmanBuildVersion=1.5.0 \"beta\""));
        assertEquals("1.5.0 \"beta\"\n", Files.readString(workDir.resolve("VERSION")));
    }

    @Test
    void everyClassAndTemplateNamedInTheDescriptorIsThere() throws Exception {
        List<Element> taskTypes = BambooRunner.taskTypes();
        // The descriptor must hold exactly seven taskType elements.
        assertEquals(7, taskTypes.size());
        for (Element taskType : taskTypes) {
            assertTrue(CommonTaskType.class.isAssignableFrom(Class.forName(taskType.getAttribute("class"))));
            AbstractTaskConfigurator configurator = BambooRunner.configurator(taskType);
            // A task whose descriptor entry has no configuration element has no form, so only its
            // class is checked.
            if (configurator != null) {
                // Saving an empty form must give exactly the keys the template names in name="..."
                // attributes, so a field added to one and not the other fails here, with the task
                // key as the message.
                assertEquals(configurator.generateTaskConfigMap(new ActionParametersMap(), null).keySet(),
                        Set.copyOf(BambooRunner.templateFields(taskType)), taskType.getAttribute("key"));
            }
        }
    }
}
