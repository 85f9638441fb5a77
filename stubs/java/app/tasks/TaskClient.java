// Stand-in for the Firebase SDK's app-core internals that app/support calls (not rebuilt): only those members.
package app.tasks;

import java.util.concurrent.ExecutorService;

public class TaskClient {
    public final ExecutorService executor;

    public TaskClient(ExecutorService executor) { this.executor = executor; }
}
