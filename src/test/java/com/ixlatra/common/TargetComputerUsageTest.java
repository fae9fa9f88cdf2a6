/*
 * Sends a fully set TargetComputerUsage through its protobuf bytes and back, checking equality and
 * the target guid and mount fields. It also checks that fromProtobuf rejects a message of another
 * type with ProtoException.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;

import java.util.Date;

import org.junit.Test;

public class TargetComputerUsageTest {

	@Test
	public void usageKeepsItsFieldsThroughTheWire() throws Exception {
		// The second argument, 22, is the target guid checked after the round trip.
		TargetComputerUsage usage = new TargetComputerUsage(11L, 22L);
		usage.setDestinationGuid(33L);
		usage.setSelectedFiles(4L);
		usage.setSelectedBytes(4096L);
		usage.setTodoFiles(1L);
		usage.setTodoBytes(1024L);
		usage.setArchiveBytes(5000L);
		usage.setPercentComplete(75.0);
		usage.setLastActivity(new Date(1000L));
		usage.setLastConnected(new Date(2000L));
		usage.setLastCompletedBackup(new Date(3000L));
		// Of the three values, 7 comes back as the fcu version and 3 as the mount version.
		usage.setMountVersionTx(new MountVersionTx(7L, 2, 3));

		// Going through the byte array and the generated parser exercises the wire encoding, not
		// just the object mapping.
		byte[] wire = usage.toProtobuf().toByteArray();
		TargetComputerUsage back = new TargetComputerUsage();
		back.fromProtobuf(CommonMessages.TargetComputerUsage.parseFrom(wire));

		assertEquals(usage, back);
		assertEquals(22L, back.getTargetGuid());
		assertEquals(Long.valueOf(7L), back.getMountVersionTx().getFcuVersion());
		assertEquals(Integer.valueOf(3), back.getMountVersionTx().getMountVersion());
	}

	@Test(expected = ProtoException.class)
	public void anotherMessageTypeIsRejected() throws Exception {
		// A default MountVersionTx message is passed where a TargetComputerUsage message belongs.
		new TargetComputerUsage().fromProtobuf(CommonMessages.MountVersionTx.getDefaultInstance());
	}
}
