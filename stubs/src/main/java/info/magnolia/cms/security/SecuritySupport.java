// Stand-in for the CMS class of this name: gives the one in-memory user manager.
package info.magnolia.cms.security;

public class SecuritySupport {
    private final UserManager userManager = new UserManager();

    public UserManager getUserManager() {
        return userManager;
    }

    public static class Factory {
        private static final SecuritySupport INSTANCE = new SecuritySupport();

        public static SecuritySupport getInstance() {
            return INSTANCE;
        }
    }
}
