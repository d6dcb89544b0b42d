/*
 * Stand-in support (no host type): an error collection of the stand-in host's services; it also serves as the (empty) warning collection.
 */
package stubs.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public class StubErrors implements ErrorCollection, WarningCollection {

    private final List<String> messages = new ArrayList<>();
    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);
    /**
     * Nothing here adds to this list, so hasAnyWarnings always gives false; the host's warning
     * collections can be given warnings.
     */
    private final List<String> warnings = new ArrayList<>();

    public StubErrors addErrorMessage(String message, Reason reason) {
        messages.add(message);
        reasons.add(reason);
        return this;
    }

    @Override
    public boolean hasAnyErrors() {
        return !messages.isEmpty();
    }

    @Override
    public Collection<String> getErrorMessages() {
        return messages;
    }

    @Override
    public Set<Reason> getReasons() {
        return reasons;
    }

    @Override
    public boolean hasAnyWarnings() {
        return !warnings.isEmpty();
    }

    @Override
    public Collection<String> getWarnings() {
        return warnings;
    }
}
