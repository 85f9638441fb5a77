// Stand-in for the Firebase SDK's app-core internals that app/support calls (not rebuilt): only those members.
package app.tasks;

public class RequestTask implements Runnable {
    public RequestTask(TaskClient client, TaskRequest request) {}

    @Override
    public void run() {}
}
