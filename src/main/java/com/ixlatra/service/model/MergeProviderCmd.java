/*
 * Merges one provider's servers and destination usages into the local social network model. The
 * provider authority guid comes from the provider model at construction. execute looks up the
 * authority computer first in the local model, then in the provider's servers. Only when both
 * exist does it update the local model and return the old and new authority; otherwise it logs and
 * returns null.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.logging.Logger;

import java.util.List;

public class MergeProviderCmd {

	private static final Logger log = Logger.getLogger(MergeProviderCmd.class.getName());

	private final SocialNetworkModel myModel;
	private final ProviderSocialNetworkModel providerModel;
	private final long providerAuthorityGuid; // my provider authority guid

	public static final class ProviderMergeResult {
		public final Computer oldProviderAuthority;
		public final Computer newProviderAuthority;

		public ProviderMergeResult(Computer oldProviderAuthority, Computer newProviderAuthority) {
			this.oldProviderAuthority = oldProviderAuthority;
			this.newProviderAuthority = newProviderAuthority;
		}

		/**
		 * Both computers are non-null because execute builds a result only after finding both.
		 */
		public boolean hasAuthorityGuidChanged() {
			return oldProviderAuthority.getGuid() != newProviderAuthority.getGuid();
		}

		@Override
		public String toString() {
			return "ProviderMergeResult [old=" + oldProviderAuthority + ", new=" + newProviderAuthority + "]";
		}
	}

	public MergeProviderCmd(SocialNetworkModel myModel, ProviderSocialNetworkModel providerModel) {
		this.myModel = myModel;
		this.providerModel = providerModel;

		this.providerAuthorityGuid = providerModel.getProviderClusterGuid();
	}

	/**
	 * Both lookups come before any update, so a missing authority leaves myModel unchanged. The
	 * old authority is read before updateProviderComputers runs.
	 */
	public ProviderMergeResult execute() {

		final Computer myProviderAuthority = getProviderAuthority(providerAuthorityGuid, myModel.getComputers());
		if (myProviderAuthority == null) {
			log.warn(msg("My provider authority computer missing!"));
			return null;
		}

		final List<Computer> providerServers = providerModel.getProviderServers();
		final List<TargetComputerUsage> providerUsages = providerModel.getProviderDestinationUsages();

		final Computer remoteProviderAuthority = getProviderAuthority(providerAuthorityGuid, providerServers);
		if (remoteProviderAuthority == null) {
			log.info(msg("Remote provider authority computer missing!"));
			return null;
		}

		myModel.updateProviderComputers(providerAuthorityGuid, providerServers);
		myModel.updateProviderUsages(providerAuthorityGuid, providerUsages);
		return new ProviderMergeResult(myProviderAuthority, remoteProviderAuthority);
	}

	/**
	 * A computer matches only if it is flagged as an authority and has a non-null provider
	 * authority guid equal to the argument; the first match in list order wins.
	 */
	private Computer getProviderAuthority(long providerAuthorityGuid, List<Computer> computers) {
		for (Computer c : computers) {
			if (c.isProviderAuthority()) {
				Long provGuid = c.getProviderAuthorityGuid();
				if (provGuid != null && provGuid == providerAuthorityGuid) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Prefixes log lines with the provider authority guid so merges for different providers can be
	 * told apart.
	 */
	private final String msg(String s) {
		return "MergeProviderCmd::" + providerAuthorityGuid + ": " + s;
	}
}
