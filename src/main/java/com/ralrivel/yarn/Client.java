/*
 * Submits the application from the command line. It builds a launch context that runs AppMaster
 * with the localized jar and environment, asks for 256 MB and one vcore in the default queue, and
 * then polls the application report every second until YARN reports a terminal state.
 */
package com.ralrivel.yarn;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.util.Records;

public class Client {

	public static void main(final String[] args) {
		System.out.println("Client: Initializing from main with args - " + Arrays.toString(args));
		try {
			new Client().run();
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	private void run() throws Exception {
		final YarnConfiguration conf = new YarnConfiguration();

		final YarnClient client = YarnClient.createYarnClient();
		client.init(conf);
		client.start();
		System.out.println("YarnClient: started");

		// Obtains a new application id together with a submission context that already carries
		// that id.
		final YarnClientApplication app = client.createApplication();

		final ContainerLaunchContext amCLC = Records.newRecord(ContainerLaunchContext.class);
		amCLC.setCommands(Collections.singletonList("$JAVA_HOME/bin/java -Xmx256M com.ralrivel.yarn.AppMaster 1><LOG_DIR>/stdout 2><LOG_DIR>/stderr"));

		final LocalResource jar = Records.newRecord(LocalResource.class);
		Utils.setUpLocalResource(Utils.YARNAPP_JAR_PATH, jar, conf);
		amCLC.setLocalResources(Collections.singletonMap("yarn-hello-world.jar", jar));
		// The AM's launch context is built the same way AppMaster.initContainer builds the task
		// containers' contexts, apart from the main class in the command.
		Utils.setContainerLaunchContextEnvironment(amCLC, conf);

		final ApplicationSubmissionContext appContext = createApplicationSubmissionContext(app, amCLC);

		ApplicationId id = appContext.getApplicationId();
		System.out.println("Yarn Client: Submitting application " + id);

		// The id returned here is the one used for every later report lookup.
		id = client.submitApplication(appContext);
		System.out.println("YarnClient: Submitted application " + id);

		ApplicationReport appReport = client.getApplicationReport(id);
		YarnApplicationState appState = appReport.getYarnApplicationState();

		// Only FINISHED, KILLED and FAILED end the loop; any other state keeps polling.
		while (appState != YarnApplicationState.FINISHED && appState != YarnApplicationState.KILLED && appState != YarnApplicationState.FAILED) {
			Thread.sleep(1000);
			appReport = client.getApplicationReport(id);
			appState = appReport.getYarnApplicationState();
		}

		System.out.println("Client: Finished \"" + id + "\" with state \"" + appState + "\"");
		client.stop();
	}

	private static Resource createResource() {
		final Resource res = Records.newRecord(Resource.class);
		// Sized for the AppMaster container, whose JVM is launched with -Xmx256M.
		res.setMemorySize(256);
		res.setVirtualCores(1);
		return res;
	}

	private static ApplicationSubmissionContext createApplicationSubmissionContext(final YarnClientApplication app, final ContainerLaunchContext amCLC) {
		final ApplicationSubmissionContext appContext = app.getApplicationSubmissionContext();
		appContext.setApplicationName("YARNAPP");
		appContext.setQueue("default");
		appContext.setAMContainerSpec(amCLC);
		appContext.setResource(createResource());
		return appContext;
	}
}
