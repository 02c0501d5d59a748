package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.session.PacketWriter;

import org.junit.Test;

/** Job 31, the server's part: game packets between the seats of a running table. */
public class RelayTest extends OnlineTestCase {
	byte[] received() {
		synchronized (c.pendingGameMessages) {
			return c.pendingGameMessages.get(c.pendingGameMessages.size() - 1);
		}
	}

	@Test
	public void packetsGoBetweenTheSeats() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		tapMenu(1);
		c.sendCreateRoom("Alice's table", "", 0, true, GameStorage.rules);
		idle();
		bob.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		click(screen(RoomFragment.class), R.id.button_start);
		screen(RoomFragment.class).findViewById(R.id.partners_container).findViewWithTag(bob.id).performClick();
		idle();
		assertEquals(2, c.getSeatIndex(bob.id));

		PacketWriter packet = new PacketWriter();
		packet.writeByte(10);
		packet.writeShort(300);
		c.sendGameData(packet);
		assertArrayEquals(new byte[]{10, 0, 1, 44}, bob.last("game").getByteArray("data"));

		bob.send("game", "data", new byte[]{12, 0});
		assertArrayEquals(new byte[]{12, 2, 0}, received());

		bob.send("leave", "id", c.currentRoom.getId());
		assertArrayEquals(new byte[]{1, 2, 0}, received());
		assertEquals(-1, c.seats[2]);
	}
}
