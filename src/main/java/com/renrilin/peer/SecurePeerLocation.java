package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.ILocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * SecurePeerLocation is an extension of {@link PeerLocation} that additionally carries an optional transport public
 * key for the endpoint and whether such a key can be requested.
 * <br><br>
 * It is used in much the same way a PeerLocation is used and can be serialized to and from a protobuf message.
 */
public class SecurePeerLocation extends PeerLocation implements Serializable, IProtobufSerializable {

	private static final long serialVersionUID = 3850622360750398266L;

	/**
	 * The public key of the endpoint. Optional.
	 */
	private X509PublicKey transportPublicKey;

	/**
	 * Whether or not a transport public key can be requested for this location.
	 */
	private boolean transportPublicKeyRequestable;

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the fields declared here. Equal objects still hash alike, because equals
		// also requires super.equals. 1231 and 1237 are the values Boolean.hashCode gives for true
		// and false.
		result = prime * result + ((transportPublicKey == null) ? 0 : transportPublicKey.hashCode());
		result = prime * result + (transportPublicKeyRequestable ? 1231 : 1237);
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Superclass fields are compared first. The getClass check below then makes sure a plain
		// PeerLocation is never equal to a SecurePeerLocation from this side.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SecurePeerLocation other = (SecurePeerLocation) obj;
		if (transportPublicKey == null) {
			if (other.transportPublicKey != null) {
				return false;
			}
		}
		else if (!transportPublicKey.equals(other.transportPublicKey)) {
			return false;
		}
		if (transportPublicKeyRequestable != other.transportPublicKeyRequestable) {
			return false;
		}
		return true;
	}

	public SecurePeerLocation() {
	}

	/**
	 * CONSTRUCTOR.
	 */
	public SecurePeerLocation(long peerId, ILocation location) {
		super(peerId, location);
	}

	public SecurePeerLocation(long peerId, String address, int port) {
		super(peerId, address, port);
	}

	/**
	 * Copy constructor
	 */
	public SecurePeerLocation(SecurePeerLocation copy) {
		super(copy);
		// The key reference is shared with the copy, not cloned.
		this.transportPublicKey = copy.transportPublicKey;
		this.transportPublicKeyRequestable = copy.transportPublicKeyRequestable;
	}

	/**
	 * @see #transportPublicKey
	 */
	public X509PublicKey getTransportPublicKey() {
		return this.transportPublicKey;
	}

	/**
	 * @see #transportPublicKey
	 */
	public void setTransportPublicKey(X509PublicKey transportPublicKey) {
		this.transportPublicKey = transportPublicKey;
	}

	/**
	 * @see #transportPublicKeyRequestable
	 */
	public boolean isTransportPublicKeyRequestable() {
		return this.transportPublicKeyRequestable;
	}

	/**
	 * @see #transportPublicKeyRequestable
	 */
	public void setTransportPublicKeyRequestable(boolean transportPublicKeyRequestable) {
		this.transportPublicKeyRequestable = transportPublicKeyRequestable;
	}

	/**
	 * For debugging purposes.
	 *
	 * @see com.renrilin.peer.PeerLocation#toString()
	 */
	@Override
	public String toString() {
		// When a key is present, only the key is shown. The requestable flag appears only when
		// there is no key and the flag is true.
		return "[" + super.toString() +
					(this.transportPublicKey != null ? ", transportPbK=" + this.transportPublicKey :
						 (this.transportPublicKeyRequestable ? ", pbKRequestable=true" : "")) +
					"]";
	}

	public Message toProtobuf() {
		// Starts from the superclass message so its fields carry over. This relies on
		// super.toProtobuf() returning a PeerMessages.PeerLocation.
		PeerMessages.PeerLocation.Builder builder = PeerMessages.PeerLocation.newBuilder((PeerMessages.PeerLocation) super.toProtobuf());
		// The key is an optional proto field. Leaving it unset when null makes
		// hasTransportPublicKey() false on the reading side.
		if (this.transportPublicKey != null)
			builder.setTransportPublicKey(ByteString.copyFrom(this.transportPublicKey.array()));
		builder.setTransportPublicKeyRequestable(this.transportPublicKeyRequestable);
		assert builder.isInitialized();
		return builder.build();
	}

	public void fromProtobuf(Message message) throws ProtoException {
		// Null and foreign message types are rejected before any field, including superclass
		// state, is touched.
		if (message == null || !(message instanceof PeerMessages.PeerLocation))
			throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf " +
											 "message is invalid.");
		PeerMessages.PeerLocation peerLoc = (PeerMessages.PeerLocation) message;
		super.fromProtobuf(peerLoc);
		// With no key in the message, the current key is kept, not reset to null. The requestable
		// flag is always overwritten.
		if (peerLoc.hasTransportPublicKey())
			this.transportPublicKey = new X509PublicKey(peerLoc.getTransportPublicKey().toByteArray());
		this.transportPublicKeyRequestable = peerLoc.getTransportPublicKeyRequestable();
	}
}
