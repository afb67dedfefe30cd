// Stand-in for the CMS class of this name: users kept in memory.
package info.magnolia.cms.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    /**
     * Null when there is no such user.
     */
    public User getUser(String name) {
        return users.get(name);
    }

    public User createUser(String name, String password) {
        User user = new User(name);
        users.put(name, user);
        return user;
    }
}
