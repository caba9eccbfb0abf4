/*
 * Checks that AppMaster's progress starts at zero and rises by one half for each completed
 * container reported, reaching one after two.
 */
package com.ralrivel.yarn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.hadoop.yarn.api.records.ContainerState;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.junit.jupiter.api.Test;

class AppMasterTest {

	@Test
	void eachCompletionCountsTowardsTheEnd() {
		final AppMaster appMaster = new AppMaster();
		// One COMPLETE status with exit status zero, reused so that each call reports a single
		// completion.
		final List<ContainerStatus> one = List.of(ContainerStatus.newInstance(null, ContainerState.COMPLETE, "", 0));
		assertEquals(0f, appMaster.getProgress());
		appMaster.onContainersCompleted(one);
		assertEquals(0.5f, appMaster.getProgress());
		appMaster.onContainersCompleted(one);
		assertEquals(1f, appMaster.getProgress());
	}
}
