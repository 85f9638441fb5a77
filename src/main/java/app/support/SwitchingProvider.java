package app.support;

import android.content.Context;

import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.DataCollectionConfigStorage;

import app.tasks.RequestTask;
import app.tasks.TaskClient;
import app.tasks.TaskRequest;

public final class SwitchingProvider implements Provider {
	public final int caseId;

	public final Object first;

	public final Object second;

	public SwitchingProvider(Object first, Object second, int caseId) {
		this.caseId = caseId;
		this.first = first;
		this.second = second;
	}

	@Override
	public final Object get() {
		// Case 0 builds a new DataCollectionConfigStorage from a CoreApp and a Context. Any other case submits a
		// RequestTask, so first and second must have the types that case expects.
		int id = this.caseId;
		if (id == 0) {
			CoreApp app = (CoreApp) this.first;
			Context context = (Context) this.second;
			return new DataCollectionConfigStorage(context, app.getKey(), (Publisher) app.components.lookup(Publisher.class));
		}
		TaskRequest request = (TaskRequest) this.first;
		TaskClient client = (TaskClient) this.second;
		return client.executor.submit(new RequestTask(client, request));
	}
}
