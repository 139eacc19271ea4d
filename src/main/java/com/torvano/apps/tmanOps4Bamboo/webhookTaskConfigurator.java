/*
 * Handles the form for the generic webhook task. It stores the payload URL, content type, and
 * payload body under the keys webhookTask reads, prefills defaults for a new task, reloads stored
 * values on edit, and requires all three fields to be non-blank. The keys used here and in
 * webhookTask must stay identical for the task to see the configured values.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

public class webhookTaskConfigurator extends AbstractTaskConfigurator {

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, final TaskDefinition previousTaskDefinition) {
        // The base class map is kept, and the three task fields are added on top of it.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        config.put("tmanWhPayloadUrl",  params.getString("tmanWhPayloadUrl"));
        config.put("tmanWhContentType", params.getString("tmanWhContentType"));
        config.put("tmanWhPayloadData", params.getString("tmanWhPayloadData"));
        return config;
    }

    @Override
    public void populateContextForCreate(final Map<String, Object> context) {
        super.populateContextForCreate(context);
        // The URL starts empty, so a new task cannot be saved until one is entered. The content
        // type starts as JSON, and the payload starts as an empty JSON object.
        context.put("tmanWhPayloadUrl",  "");
        context.put("tmanWhContentType", "application/json");
        context.put("tmanWhPayloadData", "{}");
    }

    @Override
    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        // Values missing from the stored configuration are placed in the context as null.
        String tmanWhPayloadUrl = taskDefinition.getConfiguration().get("tmanWhPayloadUrl");
        context.put("tmanWhPayloadUrl", tmanWhPayloadUrl);
        String tmanWhContentType = taskDefinition.getConfiguration().get("tmanWhContentType");
        context.put("tmanWhContentType", tmanWhContentType);
        String tmanWhPayloadData = taskDefinition.getConfiguration().get("tmanWhPayloadData");
        context.put("tmanWhPayloadData",  tmanWhPayloadData);
    }

    @Override
    public void validate(final  ActionParametersMap params, final ErrorCollection errorCollection) {
        // Every blank field gets its own error, so one submission reports all the problems
        // together.
        super.validate(params, errorCollection);
        String tmanWhPayloadUrl = params.getString("tmanWhPayloadUrl");
		if(tmanWhPayloadUrl == null || tmanWhPayloadUrl.trim().isEmpty()) {
			errorCollection.addError("tmanWhPayloadUrl", "Webhook Payload URL is required");
        }
        String tmanWhContentType = params.getString("tmanWhContentType");
		if(tmanWhContentType == null || tmanWhContentType.trim().isEmpty()) {
			errorCollection.addError("tmanWhContentType", "Content type is required");
        }
        String tmanWhPayloadData = params.getString("tmanWhPayloadData");
		// The default "{}" passes this check. Only an empty or whitespace-only body is rejected,
		// and the payload is not checked for valid JSON.
		if(tmanWhPayloadData == null || tmanWhPayloadData.trim().isEmpty()) {
			errorCollection.addError("tmanWhPayloadData", "Payload data is required");
        }
    }
}
