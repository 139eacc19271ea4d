/*
 * Runs the pytest task on a one-test Python project and checks the JUnit report and the single
 * Allure result it leaves. It then checks which of the four form fields the configurator requires,
 * and that a saved form loads back unchanged.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.TaskState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class pytestTaskTest {

    @Test
    void passingTestLeavesJunitReportAndAllureResult(@TempDir Path workDir) throws Exception {
        Files.createDirectories(workDir.resolve("tests"));
        Files.writeString(workDir.resolve("tests/test_sample.py"), "def test_passes():\n    assert 1 + 1 == 2\n");
        // PYTHONPATH points at stubs/allure resolved against the JVM's working directory, so the
        // test finds it only when run from the folder that holds stubs; PYTEST_PLUGINS loads
        // allure_standin from there.
        Map<String, String> config = Map.of(
                "tmanPyPreparation", "export PYTHONPATH=" + Paths.get("stubs/allure").toAbsolutePath() + " PYTEST_PLUGINS=allure_standin",
                "tmanPyJunitXml", "target/test-reports/report.xml",
                "tmanPyAllureDir", "target/allure-results",
                "tmanPyTestPath", "tests");
        assertEquals(TaskState.SUCCESS, new pytestTask(new ProcessService()).execute(tmanTestSupport.context(workDir, config)).getTaskState());
        // The report lands at the configured path under the working directory and must name the
        // test function.
        assertTrue(Files.readString(workDir.resolve("target/test-reports/report.xml")).contains("name=\"test_passes\""));
        try (Stream<Path> results = Files.list(workDir.resolve("target/allure-results"))) {
            List<Path> allure = results.collect(Collectors.toList());
            // Exactly one result file for one test; the fresh temp directory keeps earlier results
            // out of the count.
            assertEquals(1, allure.size());
            String result = Files.readString(allure.get(0));
            // The result must carry the node id, the test path relative to the working directory
            // plus the function name, and the passed status.
            assertTrue(result.contains("tests/test_sample.py::test_passes") && result.contains("\"passed\""), result);
        }
    }

    @Test
    void configuratorRequiresAllButThePreparation() {
        pytestTaskConfigurator configurator = new pytestTaskConfigurator();
        // A preparation of a single space is not flagged, while each of the other three fields is
        // flagged whether empty or a space.
        assertEquals(Set.of("tmanPyJunitXml", "tmanPyAllureDir", "tmanPyTestPath"), tmanTestSupport.errorFields(configurator,
                tmanTestSupport.form("tmanPyPreparation", " ", "tmanPyJunitXml", "", "tmanPyAllureDir", " ", "tmanPyTestPath", "")));
        // The empty preparation must come back as an empty string, since the loaded edit form must
        // equal the saved one exactly.
        tmanTestSupport.assertSavedFormLoadsBack(configurator, tmanTestSupport.form("tmanPyPreparation", "",
                "tmanPyJunitXml", "target/test-reports/report.xml", "tmanPyAllureDir", "target/allure-results", "tmanPyTestPath", "tests"));
    }
}
