// Stand-in for the CMS class of this name: a failed install task.
package info.magnolia.module.delta;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
