/*
 * Stand-in support (no host type): a user directory of the stand-in host (id, name, type, configuration attributes).
 */
package stubs.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

/** For an LDAP directory the attributes carry e.g. {@code ldap.url}, {@code ldap.basedn}, {@code ldap.userdn}. */
public class StubDirectory implements Directory {

    private final Long id;
    private final String name;
    private final DirectoryType type;
    private final String implementationClass;
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public StubDirectory(long id, String name, DirectoryType type, String implementationClass) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.implementationClass = implementationClass;
    }

    public StubDirectory setValue(String attribute, String value) {
        if (value == null) {
            attributes.remove(attribute);
        } else {
            attributes.put(attribute, value);
        }
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public String getValue(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
