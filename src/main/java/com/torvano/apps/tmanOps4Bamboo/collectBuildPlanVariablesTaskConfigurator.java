package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;

import java.util.Map;

/**
 * Stores the build version read by collectBuildPlanVariablesTask; the key here must match the one
 * it reads.
 */
public class collectBuildPlanVariablesTaskConfigurator extends AbstractTaskConfigurator {

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, final TaskDefinition previousTaskDefinition) {
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        // The key is stored even when the form lacks the field, because the descriptor test
        // compares these keys with the field names in the edit template.
        config.put("tmanBuildVersion", params.getString("tmanBuildVersion"));
        return config;
    }

    /**
     * Loads the saved value back into the form under the same key used when saving.
     */
    @Override
    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        String tmanBuildVersion = taskDefinition.getConfiguration().get("tmanBuildVersion");
        context.put("tmanBuildVersion", tmanBuildVersion);
    }
}
