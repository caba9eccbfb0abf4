/*
 * A stand-in for a YARN cluster with HDFS, for running the program where none is installed. It
 * hands on to Hadoop's own MiniDFSCluster (a NameNode and a DataNode) and MiniYARNCluster (a
 * ResourceManager and a NodeManager, which starts each container as a JVM of its own), all in this
 * JVM. Once both are up it writes their configuration as yarn-site.xml and core-site.xml into the
 * folder named as its argument, for clients to find on their class path, and runs until stopped.
 */
package com.ralrivel.yarn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

public class YarnClusterStandIn {

	public static void main(final String[] args) throws Exception {
		start(new File(args[0]), System.getProperty("java.class.path"));
		System.out.println("YarnClusterStandIn: ready, configuration in " + args[0]);
		Thread.currentThread().join();
	}

	/**
	 * Starts both clusters. Containers get the configuration folder and the entries of classPath,
	 * made absolute, as their class path, since they run in working directories of their own.
	 */
	static Configuration start(final File confDir, final String classPath) throws Exception {
		final YarnConfiguration conf = new YarnConfiguration();
		final StringBuilder appClassPath = new StringBuilder(confDir.getAbsolutePath());
		for (final String entry : classPath.split(File.pathSeparator)) {
			appClassPath.append(',').append(new File(entry).getAbsolutePath());
		}
		conf.set(YarnConfiguration.YARN_APPLICATION_CLASSPATH, appClassPath.toString());
		// A JVM reserves far more virtual memory than the default ratio allows.
		conf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);

		new MiniDFSCluster.Builder(conf).build();
		final MiniYARNCluster yarn = new MiniYARNCluster("stand-in", 1, 1, 1);
		yarn.init(conf);
		yarn.start();

		confDir.mkdirs();
		for (final String name : new String[] {"yarn-site.xml", "core-site.xml"}) {
			try (OutputStream out = new FileOutputStream(new File(confDir, name))) {
				yarn.getConfig().writeXml(out);
			}
		}
		return yarn.getConfig();
	}
}
