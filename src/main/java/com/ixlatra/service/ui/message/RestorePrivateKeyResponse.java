/*
 * A response gathering SecurityKeyInfo entries, which addSecurityKeyInfo appends one at a time.
 * fromObject copies the base response fields first and then takes over the other message's list
 * object. Any entries added to this instance before that call are discarded.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.SecurityKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class RestorePrivateKeyResponse extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -8028182690874455447L;

	private List<SecurityKeyInfo> securityKeyInfoList = new ArrayList<SecurityKeyInfo>();

	public void addSecurityKeyInfo(SecurityKeyInfo ski) {
		this.securityKeyInfoList.add(ski);
	}

	public List<SecurityKeyInfo> getSecurityKeyInfoList() {
		return securityKeyInfoList;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		RestorePrivateKeyResponse msg = (RestorePrivateKeyResponse) o;
		this.securityKeyInfoList = msg.securityKeyInfoList;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
