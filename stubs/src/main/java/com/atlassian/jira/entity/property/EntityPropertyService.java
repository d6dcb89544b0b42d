/*
 * Stands in for the host type com.atlassian.jira.entity.property.EntityPropertyService so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.jira.entity.property;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

import io.atlassian.fugue.Option;

/**
 * Only the nested result and input types are called; the entity services (e.g. the project property
 * service) declare the calls themselves.
 */
public interface EntityPropertyService<E> {

    class PropertyResult extends ServiceResultImpl {

        private final Option<EntityProperty> entityProperty;

        public PropertyResult(ErrorCollection errorCollection, WarningCollection warningCollection,
                Option<EntityProperty> entityProperty) {
            super(errorCollection, warningCollection);
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    class SetPropertyValidationResult extends ServiceResultImpl {

        public SetPropertyValidationResult(ErrorCollection errorCollection, WarningCollection warningCollection) {
            super(errorCollection, warningCollection);
        }
    }

    class DeletePropertyValidationResult extends ServiceResultImpl {

        public DeletePropertyValidationResult(ErrorCollection errorCollection, WarningCollection warningCollection) {
            super(errorCollection, warningCollection);
        }
    }

    class PropertyInput {

        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
