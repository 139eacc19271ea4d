/*
 * Handles the Bamboo task form for the SonarQube report task. It copies the five submitted fields
 * into the stored configuration and prefills the create form with Bamboo variable references. On
 * edit it reloads the stored values, and it rejects the form when any field is blank. The keys
 * used here are the ones sendSonarWebhookTask reads at execution time, so renaming one requires
 * the same change in both classes.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

public class sendSonarWebhookTaskConfigurator extends AbstractTaskConfigurator {

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, final TaskDefinition previousTaskDefinition) {
        // Starts from the base class map, so any entries it adds are kept alongside the five task
        // fields.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        config.put("tmanSrSonarServer",  params.getString("tmanSrSonarServer"));
        config.put("tmanSrSonarToken",   params.getString("tmanSrSonarToken"));
        config.put("tmanSrSonarProject", params.getString("tmanSrSonarProject"));
        config.put("tmanSrSonarBranch",  params.getString("tmanSrSonarBranch"));
        config.put("tmanSrEndpoint",    params.getString("tmanSrEndpoint"));
        return config;
    }

    @Override
    public void populateContextForCreate(final Map<String, Object> context) {
        super.populateContextForCreate(context);
        // The defaults are variable references rather than literal values, for example the token
        // defaults to ${bamboo.sonar.token.secret}. The user only needs to define those plan or
        // global variables.
        context.put("tmanSrSonarServer",  "${bamboo.sonar.server}");
        context.put("tmanSrSonarToken",   "${bamboo.sonar.token.secret}");
        context.put("tmanSrSonarProject", "${bamboo.shortPlanKey}");
        context.put("tmanSrSonarBranch",  "${bamboo.repository.branch.name}");
        context.put("tmanSrEndpoint",    "${bamboo.jira.sonar.endpoint}");
    }

    @Override
    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        // Keys absent from an older stored configuration come back as null and are put into the
        // context unchanged.
        String tmanSrSonarServer = taskDefinition.getConfiguration().get("tmanSrSonarServer");
        context.put("tmanSrSonarServer", tmanSrSonarServer);
        String tmanSrSonarToken = taskDefinition.getConfiguration().get("tmanSrSonarToken");
        context.put("tmanSrSonarToken", tmanSrSonarToken);
        String tmanSrSonarProject = taskDefinition.getConfiguration().get("tmanSrSonarProject");
        context.put("tmanSrSonarProject", tmanSrSonarProject);
        String tmanSrSonarBranch = taskDefinition.getConfiguration().get("tmanSrSonarBranch");
        context.put("tmanSrSonarBranch", tmanSrSonarBranch);
        String tmanSrEndpoint = taskDefinition.getConfiguration().get("tmanSrEndpoint");
        context.put("tmanSrEndpoint",  tmanSrEndpoint);
    }

    @Override
    public void validate(final  ActionParametersMap params, final ErrorCollection errorCollection) {
        // Errors are collected per field rather than returned on the first failure. A form with
        // several blank fields therefore shows every error at once.
        super.validate(params, errorCollection);
        String tmanSrSonarServer = params.getString("tmanSrSonarServer");
		// A value made only of whitespace counts as missing, because it is trimmed before the
		// emptiness check.
		if(tmanSrSonarServer == null || tmanSrSonarServer.trim().isEmpty()) {
			errorCollection.addError("tmanSrSonarServer", "SonarQube Server is required");
        }
        String tmanSrSonarToken = params.getString("tmanSrSonarToken");
		if(tmanSrSonarToken == null || tmanSrSonarToken.trim().isEmpty()) {
			errorCollection.addError("tmanSrSonarToken", "SonarQube Token is required");
        }
        String tmanSrSonarProject = params.getString("tmanSrSonarProject");
		if(tmanSrSonarProject == null || tmanSrSonarProject.trim().isEmpty()) {
			errorCollection.addError("tmanSrSonarProject", "SonarQube Project Key is required");
        }
        String tmanSrSonarBranch = params.getString("tmanSrSonarBranch");
		if(tmanSrSonarBranch == null || tmanSrSonarBranch.trim().isEmpty()) {
			errorCollection.addError("tmanSrSonarBranch", "SonarQube Project Branch is required");
        }
        // The endpoint is required like the other four fields, and its error is attached to the
        // tmanSrEndpoint field.
        String tmanSrEndpoint = params.getString("tmanSrEndpoint");
		if(tmanSrEndpoint == null || tmanSrEndpoint.trim().isEmpty()) {
			errorCollection.addError("tmanSrEndpoint", "Send Sonar report summary to this endpoint URL");
        }
    }
}
