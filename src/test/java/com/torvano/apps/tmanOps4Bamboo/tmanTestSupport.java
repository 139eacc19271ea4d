/*
 * Each helper is static and keeps no state of its own, but context sets the JVM-wide bamboo.home
 * property on every call. A test that wants its own bamboo.home must therefore set it after
 * calling context.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import standin.BambooRunner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Gives a task what Bamboo gives it: a bamboo.home with a temp folder, and a context with the plan
 * variables the scripts read; and fills, checks and saves a configurator's form as Bamboo does.
 */
final class tmanTestSupport {

    private tmanTestSupport() {
    }

    /**
     * Unlike BambooRunner, this sets no buildTimeStamp, tmp.directory or shortPlanKey, and the
     * build number is 7, so a task run here finds only these three plan variables.
     */
    static CommonTaskContext context(Path workingDirectory, Map<String, String> configuration) throws IOException {
        BambooRunner.newBambooHome();
        Map<String, String> variables = new HashMap<>();
        variables.put("planKey", "PROJ-PLAN");
        variables.put("buildNumber", "7");
        variables.put("working.directory", workingDirectory.toString());
        // The configuration is copied, so callers can pass an immutable Map.of and the task still
        // gets a map it can change.
        return new CommonTaskContext(workingDirectory.toFile(), new HashMap<>(configuration), variables);
    }

    /**
     * Takes names and values in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name, and a repeated name keeps its last value.
     */
    static ActionParametersMap form(String... namesAndValues) {
        ActionParametersMap params = new ActionParametersMap();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    static Set<String> errorFields(AbstractTaskConfigurator configurator, ActionParametersMap params) {
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        // Only the names of flagged fields are returned, not their messages; a form with no errors
        // gives an empty set.
        return errors.getFieldErrors().keySet();
    }

    static void assertSavedFormLoadsBack(AbstractTaskConfigurator configurator, ActionParametersMap params) {
        Map<String, Object> editForm = new HashMap<>();
        // Saves the form with no previous definition, then loads the result into an empty edit
        // map; any key added, lost or changed on the way fails the equality check.
        configurator.populateContextForEdit(editForm, new TaskDefinition(configurator.generateTaskConfigMap(params, null)));
        assertEquals(new HashMap<String, Object>(params), editForm);
    }

    static String log(CommonTaskContext taskContext) {
        return String.join("\n", taskContext.getBuildLogger().getBuildLog());
    }
}
