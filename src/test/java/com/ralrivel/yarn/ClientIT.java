/*
 * Runs Client end to end against the HDFS and YARN clusters that YarnClusterStandIn starts in this
 * JVM, and inspects what was submitted through a YarnClient. The tests share that cluster and must
 * run in their set order. The first calls Client before any jar is uploaded and expects no
 * application. The second uploads the built jar, calls Client again, and checks the final report
 * and the containers' stdout logs.
 */
package com.ralrivel.yarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/** The whole job on the stand-in cluster, run after the jar is built. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(300)
class ClientIT {

	private static Configuration conf;

	private static final YarnClient yarn = YarnClient.createYarnClient();

	@BeforeAll
	static void startCluster() throws Exception {
		// Containers get this class path without the program's own classes, which they must load
		// from the localized jar; Client finds the cluster's configuration in target/test-classes.
		final String program = new File(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		// Comparing absolute paths removes the program's entry however the class path spells it.
		final String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !new File(entry).getAbsolutePath().equals(program))
				.collect(Collectors.joining(File.pathSeparator));
		conf = YarnClusterStandIn.start(new File("target/test-classes"), classPath);
		// The client is built from the configuration the cluster returns, so it talks to that
		// cluster's ResourceManager.
		yarn.init(conf);
		yarn.start();
	}

	@Test
	@Order(1)
	void missingJarSubmitsNothing() throws Exception {
		Client.main(new String[0]);
		// An application submitted by a later test would also show up here, which is why this test
		// runs first.
		assertTrue(yarn.getApplications().isEmpty());
	}

	@Test
	@Order(2)
	void bothContainersGreetAndTheApplicationSucceeds() throws Exception {
		FileSystem.get(conf).copyFromLocalFile(new Path("target/yarn-hello-world.jar"), new Path(Utils.YARNAPP_JAR_PATH));
		Client.main(new String[0]);

		final ApplicationReport report = yarn.getApplications().get(0);
		assertEquals(YarnApplicationState.FINISHED, report.getYarnApplicationState());
		assertEquals(FinalApplicationStatus.SUCCEEDED, report.getFinalApplicationStatus());
		final List<java.nio.file.Path> stdouts;
		try (Stream<java.nio.file.Path> files = Files.walk(Paths.get("target/test/data"))) {
			// Path.endsWith matches whole name elements, so only files named exactly stdout count,
			// and the application id filter skips logs of other applications.
			stdouts = files.filter(f -> f.endsWith("stdout") && f.toString().contains(report.getApplicationId().toString())).collect(Collectors.toList());
		}
		int greetings = 0;
		for (final java.nio.file.Path stdout : stdouts) {
			greetings += Files.readString(stdout).contains("Hello World!") ? 1 : 0;
		}
		// Exactly two greetings are required, so a missing container log or an extra greeting
		// fails the test.
		assertEquals(2, greetings);
	}
}
