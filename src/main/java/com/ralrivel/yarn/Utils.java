/*
 * Helpers shared by Client and AppMaster: the place of the application's jar on the cluster's
 * file system, the LocalResource that localizes it into a container, and the environment that
 * lets a container's JVM load the Hadoop classes and that jar.
 */
package com.ralrivel.yarn;

import java.io.IOException;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

public class Utils {

	/** Where the jar lies on the cluster's default file system. */
	public static final String YARNAPP_JAR_PATH = "/apps/yarn-hello-world.jar";

	public static void setUpLocalResource(final String resourcePath, final LocalResource resource, final Configuration conf) throws IOException {
		final FileSystem fs = FileSystem.get(conf);
		final FileStatus status = fs.getFileStatus(new Path(resourcePath));
		resource.setResource(URL.fromPath(fs.makeQualified(status.getPath())));
		resource.setSize(status.getLen());
		resource.setTimestamp(status.getModificationTime());
		resource.setType(LocalResourceType.FILE);
		resource.setVisibility(LocalResourceVisibility.APPLICATION);
	}

	public static void setContainerLaunchContextEnvironment(final ContainerLaunchContext clc, final Configuration conf) {
		final StringBuilder classPath = new StringBuilder();
		for (final String entry : conf.getTrimmedStrings(YarnConfiguration.YARN_APPLICATION_CLASSPATH, YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH)) {
			classPath.append(entry).append(ApplicationConstants.CLASS_PATH_SEPARATOR);
		}
		// The jar is linked into the container's working directory.
		classPath.append(Environment.PWD.$$()).append("/*");
		clc.setEnvironment(Collections.singletonMap(Environment.CLASSPATH.name(), classPath.toString()));
	}
}
