/*
 * Supplies pytestTask's form with defaults on create and stored values on edit, checks submitted
 * values, and stores the four fields under the keys pytestTask reads.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

public class pytestTaskConfigurator extends AbstractTaskConfigurator {

    @Override
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        // The keys must match the ones pytestTask.execute reads. The preparation field is stored
        // even when it is empty.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        config.put("tmanPyPreparation", params.getString("tmanPyPreparation"));
        config.put("tmanPyJunitXml", params.getString("tmanPyJunitXml"));
        config.put("tmanPyAllureDir", params.getString("tmanPyAllureDir"));
        config.put("tmanPyTestPath", params.getString("tmanPyTestPath"));

        return config;
    }


    @Override
    public void populateContextForCreate(Map<String, Object> context) {
        super.populateContextForCreate(context);

        // The defaults install requirements.txt and write reports under target. The test path
        // starts empty, which validate rejects, so a new task cannot be saved until a path is
        // entered.
        context.put("tmanPyPreparation", "pip install -r requirements.txt");
        context.put("tmanPyJunitXml", "target/test-reports/report.xml");
        context.put("tmanPyAllureDir", "target/allure-results");
        context.put("tmanPyTestPath", "");
    }


    @Override
    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);

        // Copies each stored value back into the form; a key absent from the stored configuration
        // yields null.
        String tmanPyPreparation = taskDefinition.getConfiguration().get("tmanPyPreparation");
        context.put("tmanPyPreparation", tmanPyPreparation);

        String tmanPyJunitXml = taskDefinition.getConfiguration().get("tmanPyJunitXml");
        context.put("tmanPyJunitXml", tmanPyJunitXml);

        String tmanPyAllureDir = taskDefinition.getConfiguration().get("tmanPyAllureDir");
        context.put("tmanPyAllureDir", tmanPyAllureDir);

        String tmanPyTestPath = taskDefinition.getConfiguration().get("tmanPyTestPath");
        context.put("tmanPyTestPath", tmanPyTestPath);

    }


    @Override
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
        // The preparation command is not checked, because pytestTask turns a blank one into an
        // empty line.
        super.validate(params, errorCollection);

        String tmanPyJunitXml = params.getString("tmanPyJunitXml");
        // A value made only of spaces also fails, since it is trimmed before the emptiness test.
        if (tmanPyJunitXml == null || tmanPyJunitXml.trim().isEmpty()) {
            errorCollection.addError("tmanPyJunitXml", "Keep it as default if not sure about this parameter");
        }

        String tmanPyAllureDir = params.getString("tmanPyAllureDir");
        if (tmanPyAllureDir == null || tmanPyAllureDir.trim().isEmpty()) {
            errorCollection.addError("tmanPyAllureDir", "Keep it as default if not sure about this parameter");
        }

        String tmanPyTestPath = params.getString("tmanPyTestPath");
        // Any non-blank path passes. Its content is not checked here, and pytestTask appends it
        // unquoted after the report options.
        if (tmanPyTestPath == null || tmanPyTestPath.trim().isEmpty()) {
            errorCollection.addError("tmanPyTestPath", "Keep it as default if not sure about this parameter");
        }
    }
}
