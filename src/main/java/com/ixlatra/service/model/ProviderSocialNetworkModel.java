/*
 * Holds a separate social network snapshot for one provider cluster, whose guid is fixed at
 * construction. updateProviderSocialNetwork tags host computers with provider flags and that guid
 * before storing them. The getters then filter the snapshot down to the authority, the host
 * servers, or usages that have a destination. Most methods lock on the inner providerSocial model,
 * and the list getters return new ArrayLists built under that lock.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProviderSocialNetworkModel extends Model implements Serializable {

	private static final long serialVersionUID = 2217285712987727006L;
	
	private static final Logger log = LoggerFactory.getLogger(ProviderSocialNetworkModel.class.getName());

	/**
	 * Also written onto each host computer as its provider authority guid during an update.
	 */
	private final long providerClusterGuid; // for whom was this model created...
	private final SocialNetworkModel providerSocial = new SocialNetworkModel();

	public ProviderSocialNetworkModel(long providerClusterGuid) {
		this.providerClusterGuid = providerClusterGuid;
	}

	public long getProviderClusterGuid() {
		return providerClusterGuid;
	}

	public SocialNetworkModel getProviderSocial() {
		return providerSocial;
	}

	/**
	 * Returns the first computer flagged as authority, or null if none is.
	 */
	public Computer getProviderAuthority() {
		synchronized (providerSocial) {
			for (final Computer c : providerSocial.getComputers()) {
				if (c.isProviderAuthority()) {
					return c;
				}
			}
			return null;
		}
	}

	
	/**
	 * Changes the caller's Computer objects in place and only ever sets flags to true. Example: a
	 * host that is both Cpc and an available target becomes authority, destination and storage
	 * server, tagged with providerClusterGuid.
	 */
	public void updateProviderSocialNetwork(final Collection<User> users, final Collection<Computer> computers,
	final Collection<TargetComputerUsage> targetComputerUsages) {
		synchronized (providerSocial) {
			// Make sure all the computers representing a host have these two flags
			// captured properly so merging slices into clouds (via union) shows
			// all the TCUs associated for a given provider server merged appropriately.
			for (final Computer c : computers) {
				if (c.isHost()) {
					if (c.isCpc()) {
						c.setProviderAuthority(true);
					}
					if (c.isAvailableTarget()) {
						c.setProviderDestination(true);
					}
					c.setProviderAuthorityGuid(providerClusterGuid);
					c.setStorageServer(true);
				}
			}

			providerSocial.update(users, computers, targetComputerUsages, true);
		}
	}

	/**
	 * Keeps only computers where isHost is true.
	 */
	public List<Computer> getProviderServers() {
		synchronized (providerSocial) {
			List<Computer> servers = new ArrayList<>();
			for (Computer computer : providerSocial.getComputers()) {
				if (computer.isHost()) {
					servers.add(computer);
				}
			}
			return servers;
		}
	}

	/**
	 * Unlike the other readers, this does not lock on providerSocial.
	 */
	public boolean hasNullAddressDestinations() {
		final List<Computer> computers = providerSocial.getComputers();
		return SocialNetworkModel.hasNullAddressDestinations(computers);
	}

	/**
	 * Keeps usages whose destination guid is non-null.
	 */
	public List<TargetComputerUsage> getProviderDestinationUsages() {
		synchronized (providerSocial) {
			List<TargetComputerUsage> serverUsages = new ArrayList<>();
			for (TargetComputerUsage usage : providerSocial.getTargetComputerUsages()) {
				if (usage.getDestinationGuid() != null) {
					serverUsages.add(usage);
				}
			}
			return serverUsages;
		}
	}

	public void log() {
		log.info("ProviderSocialNetworkModel.providerClusterGuid=" + providerClusterGuid);
		providerSocial.log();
		log.info("ProviderSocialNetworkModel =END=");
	}

}
