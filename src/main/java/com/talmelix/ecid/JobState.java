/*
 * Five lifecycle states of a job, from INIT through FINISHED.
 */
package com.talmelix.ecid;

enum JobState {
	INIT,
	STARTING,
	RUNNING,
	CANCELLING,
	FINISHED
}
