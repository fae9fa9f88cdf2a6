package com.renrilin.backup.restore;

import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Names the machine guid that accepts a push restore, with a hash and the signature of that hash.
 */
public class PushRestorePacket implements Serializable {

  private static final long serialVersionUID = -6721933120739891470L;

  private final long acceptingGuid;
  private final ByteArray hash;
  private final ByteArray signature;

  private final Date creationDate;

  /**
   * @param acceptingGuid -> the guid of the machine willing to accept the restore job.
   * @param hash -> the hash carried by this packet.
   * @param signature -> the signature of the above hash.
   */
  public PushRestorePacket(long acceptingGuid, ByteArray hash, ByteArray signature) {
    this.acceptingGuid = acceptingGuid;
    this.hash = hash;
    this.signature = signature;

    // Set when the packet is constructed and serialized with it, so a receiver sees the creating
    // side's clock time.
    this.creationDate = new Date();
  }

  public long getAcceptingGuid() {
    return acceptingGuid;
  }

  public ByteArray getHash() {
    return hash;
  }

  public ByteArray getSignature() {
    return signature;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append(LangUtils.getClassShortName(getClass()));
    b.append("@").append(hashCode());
    b.append("[ ");
    b.append("acceptingGuid").append('=').append(acceptingGuid);
    // The hash and signature are left out of the string form.
    b.append(", creationDate").append('=').append(creationDate);
    b.append("]");
    return b.toString();
  }

}
