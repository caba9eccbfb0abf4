/*
 * Runs as the YARN ApplicationMaster. It registers with the ResourceManager, asks for two
 * containers of 128 MB and one vcore, and launches each allocated container through NMClient with
 * a command that runs com.ralrivel.yarn.Container. The async RM client calls the callback
 * methods of this object on its own thread, so activeContainersCount is shared between those
 * callbacks and the polling loop in run. NMClient must be started before any container requests
 * are added, because allocations can arrive as soon as the requests are sent. run returns only
 * after every requested container has reported completion, or after a launch or the RM client
 * fails.
 */
package com.ralrivel.yarn;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.UpdatedContainer;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.NMClient;
import org.apache.hadoop.yarn.client.api.async.AMRMClientAsync;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.util.Records;

public class AppMaster extends AMRMClientAsync.AbstractCallbackHandler {

	private YarnConfiguration conf = new YarnConfiguration();

	private NMClient nmClient;

	private static final int numTotalContainers = 2;

	/**
	 * Starts at the number of requested containers and drops by one for each completion report, so
	 * zero means all work is done.
	 */
	private volatile int activeContainersCount = numTotalContainers;

	/** Set when a container could not be launched or the RM client reported an error. */
	private volatile boolean failed;

	public static void main(final String[] args) {
		System.out.println("AppMaster: Initializing");
		try {
			new AppMaster().run();
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	public void run() throws Exception {
		conf = new YarnConfiguration();

		nmClient = NMClient.createNMClient();
		nmClient.init(conf);
		nmClient.start();
		System.out.println("NMClient: started");

		// Heartbeats to the ResourceManager every 1000 ms and routes allocation and completion
		// events to this handler.
		final AMRMClientAsync<AMRMClient.ContainerRequest> rmClient = AMRMClientAsync.createAMRMClientAsync(1000, this);
		rmClient.init(conf);
		rmClient.start();
		System.out.println("AMRMClientAsync: started");

		// Registers with an empty host, port 0 and an empty tracking URL, so no tracking endpoint
		// is advertised.
		rmClient.registerApplicationMaster("", 0, "");
		System.out.println("AppMaster: Registered with Application Master");

		System.out.println("AppMaster: Requesting " + activeContainersCount + " containers");
		for (int i = 0; i < activeContainersCount; i++) {
			// Null node and rack lists leave placement unconstrained; every request uses priority
			// 0.
			rmClient.addContainerRequest(new AMRMClient.ContainerRequest(createResource(), null, null, createPriority(0)));
			System.out.println("AMRMClientAsync: added container request for iteration " + i);
		}

		// Polls every 200 ms until onContainersCompleted has counted the remaining containers down
		// to zero, or until a launch or the RM client fails.
		while(!areContainersFinished() && !failed) {
			Thread.sleep(200);
		}

		System.out.println("Containers are finished");

		System.out.println("AppMaster: Unregistered");
		// Reports SUCCEEDED whatever exit statuses the containers returned, FAILED on a failure above.
		rmClient.unregisterApplicationMaster(failed ? FinalApplicationStatus.FAILED : FinalApplicationStatus.SUCCEEDED, "", "");
		rmClient.stop();
		nmClient.stop();
	}

	private boolean areContainersFinished() {
		return activeContainersCount == 0;
	}

	private static Priority createPriority(final int priority) {
		final Priority pri = Records.newRecord(Priority.class);
		pri.setPriority(priority);
		return pri;
	}

	private static Resource createResource() {
		final Resource capability = Records.newRecord(Resource.class);
		capability.setMemorySize(128);
		capability.setVirtualCores(1);
		return capability;
	}


	@Override
	public void onContainersAllocated(final List<org.apache.hadoop.yarn.api.records.Container> containers) {
		for (final org.apache.hadoop.yarn.api.records.Container container : containers) {
			try {
				// Each container gets a freshly built launch context, so the jar resource and
				// environment are prepared once per container.
				nmClient.startContainer(container, initContainer());
				System.out.println("AppMaster: Container " + container.getId() + " launched ");
			} catch (final Throwable t) {
				System.err.println("AppMaster: Container " + container.getId() + " failed to launch due to : " + t.getMessage());
				t.printStackTrace();
				failed = true;
			}
		}
	}

	@Override
	public void onContainersCompleted(final List<ContainerStatus> statusOfContainers) {
		for (final ContainerStatus status : statusOfContainers) {
			System.out.println("AppMaster: Container finished " + status.getContainerId());
			// The decrement runs on the callback thread and is guarded on this instance.
			synchronized (this) {
				activeContainersCount--;
			}
		}
	}

	@Override
	public void onError(final Throwable e) {
		System.err.println("onError : " +  e.getMessage());
		failed = true;
	}

	@Override
	public void onNodesUpdated(final List<NodeReport> nodeReports) {
		System.out.println("onNodesUpdated : \n ");
		nodeReports.stream()
		.forEach(node -> System.out.println(node.getHealthReport()));
	}

	@Override
	public void onShutdownRequest() {
		System.out.println("onShutdownRequest");
	}

	@Override
	public float getProgress() {
		// Casting to float avoids integer division. With 2 total and 1 still active, this gives (2
		// - 1) / 2.0 = 0.5, and it reaches 1.0 when the count hits zero.
		return (numTotalContainers - activeContainersCount) / (float) numTotalContainers;
	}

	@Override
	public void onContainersUpdated(final List<UpdatedContainer> containers) {
		System.out.println("onNodesUpdated : \n ");
		containers.stream()
		.forEach(c -> System.out.println("Container : " + c.getContainer().getId()));

	}

	private ContainerLaunchContext initContainer() {
		try {
			ContainerLaunchContext cCLC = Records.newRecord(ContainerLaunchContext.class);
			// YARN expands <LOG_DIR> to the container's log directory, so the task's stdout and
			// stderr land there.
			cCLC.setCommands(Collections.singletonList("$JAVA_HOME/bin/java -Xmx256M com.ralrivel.yarn.Container 1><LOG_DIR>/stdout 2><LOG_DIR>/stderr"));

			LocalResource jar = Records.newRecord(LocalResource.class);
			Utils.setUpLocalResource(Utils.YARNAPP_JAR_PATH, jar, conf);
			// The jar is exposed in the container's working directory under the link name
			// yarn-hello-world.jar.
			cCLC.setLocalResources(Collections.singletonMap("yarn-hello-world.jar", jar));
			Utils.setContainerLaunchContextEnvironment(cCLC, conf);
			return cCLC;
		}
		catch(Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
