package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.BambooRunner;

import javax.xml.parsers.DocumentBuilderFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class pluginDescriptorTest {

    @Test
    void buildVersionEnteredInTheFormReachesVersionFile(@TempDir Path root) throws Exception {
        Path workDir = root.resolve("PROJ-PLAN");
        assertEquals(0, BambooRunner.run("collectBuildPlanVariablesTask", workDir.toString(),
                "tmanBuildVersion=1.4.2", "bamboo.buildTimeStamp=2026-12-12T07:42:50.000Z"));
        List<String> env = Files.readAllLines(workDir.resolve("env"));
        assertEquals("workdir=" + workDir, env.get(0));
        assertTrue(env.get(1).matches("tempdir=.+"), env.get(1));
        assertEquals(List.of("scandir=" + root + "/PROJ-PLAN-SJ", "testdir=" + root + "/PROJ-PLAN-TJ", "builddate=2026-12-12"), env.subList(2, 5));
        assertEquals("1.4.2\n", Files.readString(workDir.resolve("VERSION")));
    }

    @Test
    void everyClassAndTemplateNamedInTheDescriptorIsThere() throws Exception {
        NodeList taskTypes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("taskType");
        assertEquals(7, taskTypes.getLength());
        for (int i = 0; i < taskTypes.getLength(); i++) {
            Element taskType = (Element) taskTypes.item(i);
            assertTrue(CommonTaskType.class.isAssignableFrom(Class.forName(taskType.getAttribute("class"))));
            NodeList configuration = taskType.getElementsByTagName("configuration");
            if (configuration.getLength() > 0) {
                AbstractTaskConfigurator configurator = (AbstractTaskConfigurator) Class.forName(((Element) configuration.item(0)).getAttribute("class"))
                        .getDeclaredConstructor().newInstance();
                String location = ((Element) taskType.getElementsByTagName("resource").item(0)).getAttribute("location");
                assertEquals(configurator.generateTaskConfigMap(new ActionParametersMap(), null).keySet(),
                        Set.copyOf(BambooRunner.templateFields(location)), location);
            }
        }
    }
}
