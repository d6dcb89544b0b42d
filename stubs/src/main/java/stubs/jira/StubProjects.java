/*
 * Stand-in support (no host type): the host's projects, issues and project entity properties, in memory.
 */
package stubs.jira;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection.Reason;

import io.atlassian.fugue.Option;

/**
 * Projects by key, issues by key, and string properties per (project, key). The property service
 * acts for a user: without one every call is invalid (FORBIDDEN); an unknown project is invalid
 * (NOT_FOUND); a value must be a JSON value, as the host stores only JSON.
 */
public class StubProjects implements ProjectManager, IssueManager, ProjectPropertyService {

    private final Map<String, StubProject> projects = new LinkedHashMap<>();
    private final Map<String, StubIssue> issues = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

    public synchronized StubProject add(StubProject project) {
        projects.put(project.getKey(), project);
        return project;
    }

    public StubIssue addIssue(StubIssue issue) {
        issues.put(issue.getKey(), issue);
        return issue;
    }

    /** Drops projects, issues and properties. */
    public synchronized void clear() {
        projects.clear();
        issues.clear();
        properties.clear();
    }

    @Override
    public synchronized Project getProjectByCurrentKey(String projectKey) {
        return projectKey == null ? null : projects.get(projectKey);
    }

    @Override
    public synchronized List<Project> getProjects() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return key == null ? null : issues.get(key);
    }

    @Override
    public PropertyResult getProperty(ApplicationUser user, String projectKey, String propertyKey) {
        StubErrors errors = check(user, projectKey);
        Option<EntityProperty> property = Option.none();
        if (!errors.hasAnyErrors()) {
            String value = propertiesOf(projectKey).get(propertyKey);
            if (value != null) {
                property = Option.some(new Property(value));
            }
        }
        return new PropertyResult(errors, errors, property);
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, String projectKey,
            PropertyInput propertyInput) {
        StubErrors errors = check(user, projectKey);
        if (!errors.hasAnyErrors()) {
            if (propertyInput.getPropertyKey() == null || propertyInput.getPropertyKey().isBlank()) {
                errors.addErrorMessage("The property key must not be empty.", Reason.VALIDATION_FAILED);
            } else if (!isJson(propertyInput.getPropertyValue())) {
                errors.addErrorMessage("The property value must be valid JSON: " + propertyInput.getPropertyValue(),
                        Reason.VALIDATION_FAILED);
            }
        }
        return new SetValidation(errors, projectKey, propertyInput);
    }

    @Override
    public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validationResult) {
        if (!(validationResult instanceof SetValidation set) || !set.isValid()) {
            throw new IllegalStateException("Not a valid result of validateSetProperty: " + validationResult);
        }
        propertiesOf(set.projectKey).put(set.input.getPropertyKey(), set.input.getPropertyValue());
        StubErrors errors = new StubErrors();
        return new PropertyResult(errors, errors, Option.some(new Property(set.input.getPropertyValue())));
    }

    @Override
    public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String projectKey,
            String propertyKey) {
        StubErrors errors = check(user, projectKey);
        if (!errors.hasAnyErrors() && !propertiesOf(projectKey).containsKey(propertyKey)) {
            errors.addErrorMessage("Property \"" + propertyKey + "\" of project " + projectKey + " not found.",
                    Reason.NOT_FOUND);
        }
        return new DeleteValidation(errors, projectKey, propertyKey);
    }

    @Override
    public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult) {
        if (!(validationResult instanceof DeleteValidation delete) || !delete.isValid()) {
            throw new IllegalStateException("Not a valid result of validateDeleteProperty: " + validationResult);
        }
        propertiesOf(delete.projectKey).remove(delete.propertyKey);
    }

    private StubErrors check(ApplicationUser user, String projectKey) {
        StubErrors errors = new StubErrors();
        // Only a missing user is refused: any logged-in user may read, set and delete every
        // project's properties here, whereas the host also checks that user's permissions on the
        // project.
        if (user == null) {
            errors.addErrorMessage("You do not have permission to access the properties of project " + projectKey + ".",
                    Reason.FORBIDDEN);
        } else if (getProjectByCurrentKey(projectKey) == null) {
            errors.addErrorMessage("No project with key " + projectKey + " found.", Reason.NOT_FOUND);
        }
        return errors;
    }

    private Map<String, String> propertiesOf(String projectKey) {
        return properties.computeIfAbsent(projectKey, k -> new ConcurrentHashMap<>());
    }

    /**
     * A light check of a JSON value: a literal, a number, or text opened and closed as a string, an
     * object or an array.
     */
    static boolean isJson(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        if (v.equals("true") || v.equals("false") || v.equals("null")) {
            return true;
        }
        // Only the first and last characters are looked at, so a value such as {x} or [1,] passes
        // here. The host parses the whole value as JSON and refuses such text.
        if (v.length() >= 2 && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("{") && v.endsWith("}"))
                || (v.startsWith("[") && v.endsWith("]")))) {
            return true;
        }
        return v.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    }

    private record Property(String value) implements EntityProperty {

        @Override
        public String getValue() {
            return value;
        }
    }

    private static final class SetValidation extends SetPropertyValidationResult {

        private final String projectKey;
        private final PropertyInput input;

        SetValidation(StubErrors errors, String projectKey, PropertyInput input) {
            super(errors, errors);
            this.projectKey = projectKey;
            this.input = input;
        }
    }

    private static final class DeleteValidation extends DeletePropertyValidationResult {

        private final String projectKey;
        private final String propertyKey;

        DeleteValidation(StubErrors errors, String projectKey, String propertyKey) {
            super(errors, errors);
            this.projectKey = projectKey;
            this.propertyKey = propertyKey;
        }
    }
}
