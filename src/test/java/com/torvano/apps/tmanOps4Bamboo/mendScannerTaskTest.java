/*
 * Runs the mend scanner task in a temporary working directory and checks the config file it
 * writes, the product, project and file list it logs, and which form fields its configurator
 * rejects. Every run goes through the scan helper, which fills the same five connection and naming
 * fields and varies only the configuration type. Contexts come from tmanTestSupport, so the plan
 * key is always PROJ-PLAN and the build number 7.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class mendScannerTaskTest {

    /**
     * JUnit makes a new empty directory for each test, so a config file or source tree left by one
     * test never reaches the next.
     */
    @TempDir
    Path workDir;

    /**
     * Asserts the end state inside the helper and hands back the context, so a caller can still
     * read the build log of that run; an unexpected state fails the test here, before any file
     * check.
     */
    private CommonTaskContext scan(String configuration, TaskState expected) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("tmanWsWssUrl", "http://127.0.0.1:9090/agent");
        config.put("tmanWsApiKey", "key-1");
        config.put("tmanWsUserKey", "user-1");
        config.put("tmanWsProductName", "PROJ-PLAN");
        config.put("tmanWsProjectName", "My Project");
        config.put("tmanWsConfiguration", configuration);
        CommonTaskContext taskContext = tmanTestSupport.context(workDir, config);
        assertEquals(expected, new mendScannerTask(new ProcessService()).execute(taskContext).getTaskState());
        return taskContext;
    }

    @Test
    void mavenScanNamesProductFromPlanKeyAndSkipsTestSources() throws Exception {
        // Two of the three files lie outside src/test, so the log below must count two and list
        // only those.
        for (String file : new String[] {"src/main/A.java", "lib/b.jar", "src/test/T.java"}) {
            Files.createDirectories(workDir.resolve(file).getParent());
            Files.createFile(workDir.resolve(file));
        }
        String log = tmanTestSupport.log(scan("maven", TaskState.SUCCESS));
        // The maven setting is expected with a capital True and the npm one below with a lowercase
        // true; contains compares exactly, so the case matters.
        assertTrue(Files.readString(workDir.resolve("wss-generated-file.config")).contains("maven.resolveDependencies=True"));
        // PROJ is PROJ-PLAN cut at its dash; plan key and product name both hold PROJ-PLAN here,
        // so this line does not tell which of the two the task cut. Paths are relative to the
        // working directory and sorted, lib/b.jar before src/main/A.java.
        assertTrue(log.contains("\nProduct: PROJ\nProject: My Project\n2 files matched:\nlib/b.jar\nsrc/main/A.java\n"), log);
        assertFalse(log.contains("T.java"), log);
    }

    @Test
    void onlyMavenAndNpmWriteAConfig() throws Exception {
        scan("npm", TaskState.SUCCESS);
        assertTrue(Files.readString(workDir.resolve("wss-generated-file.config")).contains("npm.resolveDependencies=true"));
        // The npm config is deleted first, so the check after the gradle run can only see a file
        // that run wrote.
        Files.delete(workDir.resolve("wss-generated-file.config"));
        scan("gradle", TaskState.FAILED);
        assertFalse(Files.exists(workDir.resolve("wss-generated-file.config")));
    }

    @Test
    void configuratorFlagsEachMissingOrWrongField() {
        mendScannerTaskConfigurator configurator = new mendScannerTaskConfigurator();
        // All eight fields are flagged: a blank URL, API key and product name, an absent user key
        // and product token, an empty project token with no project name, and the configuration
        // Maven, which is rejected as written while npm passes below. Product token and project
        // name are flagged along with their partners, so each name and token pair is checked
        // together.
        assertEquals(Set.of("tmanWsWssUrl", "tmanWsApiKey", "tmanWsUserKey", "tmanWsConfiguration", "tmanWsProductName",
                        "tmanWsProductToken", "tmanWsProjectName", "tmanWsProjectToken"),
                tmanTestSupport.errorFields(configurator, tmanTestSupport.form("tmanWsWssUrl", " ", "tmanWsApiKey", "",
                        "tmanWsProductName", " ", "tmanWsProjectToken", "", "tmanWsConfiguration", "Maven")));
        // Product and project each pass with only one of name or token filled: the product has
        // only a token, the project only a name.
        var valid = tmanTestSupport.form("tmanWsWssUrl", "http://127.0.0.1:9090/agent", "tmanWsApiKey", "key-1",
                "tmanWsUserKey", "user-1", "tmanWsProductName", "", "tmanWsProductToken", "product-token",
                "tmanWsProjectName", "My Project", "tmanWsProjectToken", "", "tmanWsConfiguration", "npm");
        assertEquals(Set.of(), tmanTestSupport.errorFields(configurator, valid));
        // The empty product name and project token must also load back as empty strings, since the
        // whole form is compared.
        tmanTestSupport.assertSavedFormLoadsBack(configurator, valid);
    }
}
