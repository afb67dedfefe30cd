// Stand-in for the CMS class of this name: a user's name and roles.
package info.magnolia.cms.security;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class User {
    private final String name;
    private final Set<String> roles = ConcurrentHashMap.newKeySet();

    User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public void addRole(String role) {
        roles.add(role);
    }

    public void removeRole(String role) {
        roles.remove(role);
    }
}
