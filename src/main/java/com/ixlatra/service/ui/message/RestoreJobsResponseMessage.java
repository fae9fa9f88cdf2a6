/*
 * A response holding a list of RestoreJob entries, which starts empty. setJobs and fromObject
 * replace it with the given list object itself, not a copy, so later changes to that list show
 * through here.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.ArrayList;
import java.util.List;

public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -8312516088398718817L;

	private List<RestoreJob> jobs = new ArrayList<RestoreJob>();

	public List<RestoreJob> getJobs() {
		return jobs;
	}

	public void setJobs(List<RestoreJob> jobs) {
		this.jobs = jobs;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		RestoreJobsResponseMessage msg = (RestoreJobsResponseMessage) o;
		this.jobs = msg.jobs;
	}
}
