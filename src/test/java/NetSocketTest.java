/*
 * Exercises the NetSocket window end to end by typing into its components and clicking its
 * buttons, with a loopback ServerSocket acting as the remote peer. Each test gets a fresh window
 * from open() and loses it in close(). Every touch of Swing state goes through edt(), so it runs
 * on the event dispatch thread and has finished before the next step. Effects that come from the
 * window's receive thread are polled with await() rather than asserted at once.
 */
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window as a user does; a loopback ServerSocket stands in for the device.
 */
public class NetSocketTest {
	/**
	 * Reset before every test; the components are looked up by their position in the content pane,
	 * not by name.
	 */
	NetSocket f;
	JTextArea all, send;
	JTextField address, port;
	JButton connect, clear, help;

	@BeforeEach
	void open() throws Exception {
		// init() runs after setVisible; the indices 0 to 4, 7 and 8 fix the expected layout order,
		// and any reordering makes a cast fail with ClassCastException.
		edt(() -> {
			f = new NetSocket();
			f.setVisible(true);
			f.init();
			Container c = f.getContentPane();
			all = (JTextArea) ((JScrollPane) c.getComponent(0)).getViewport().getView();
			send = (JTextArea) ((JScrollPane) c.getComponent(1)).getViewport().getView();
			connect = (JButton) c.getComponent(2);
			address = (JTextField) c.getComponent(3);
			port = (JTextField) c.getComponent(4);
			clear = (JButton) c.getComponent(7);
			help = (JButton) c.getComponent(8);
		});
	}

	@AfterEach
	void close() throws Exception {
		// Only f is disposed here, so any other window a test opens must be disposed by that test.
		edt(f::dispose);
	}

	@Test
	void mainOpensTheWindow() throws Exception {
		NetSocket.main(new String[0]);
		// Two windows are expected: f from open() plus the one main() creates.
		await(() -> shown(NetSocket.class).size() == 2);
		for (Window w : shown(NetSocket.class)) {
			assertEquals("Socket connection", ((NetSocket) w).getTitle());
			if (w != f) edt(w::dispose);
		}
	}

	@Test
	void connectSendReceiveAndDisconnect() throws Exception {
		// Try-with-resources closes the peer and the server even when an assertion fails.
		try (ServerSocket server = loopback(); Socket peer = connect(server)) {
			assertTrue(all.getText().contains("Connected with 127.0.0.1 : " + server.getLocalPort() + " !"));
			assertEquals("Disconnect", connect.getText());
			edt(() -> send.setText("ping"));
			enter(0);
			assertEquals("ping", reader(peer).readLine());
			peer.getOutputStream().write("pong\n".getBytes());
			// The reply arrives on another thread, so the panel text is polled rather than read
			// once.
			await(() -> all.getText().contains("> pong\n"));
			edt(connect::doClick);
			assertEquals("Connect", connect.getText());
		}
	}

	@Test
	void peerCloseOrResetStopsReadingUntilDisconnect() throws Exception {
		try (ServerSocket server = loopback()) {
			// Closing at once gives the window an orderly end of stream.
			connect(server).close();
			// waiting in delay, not reading the ended stream again and again
			await(() -> f.rc.getState() == Thread.State.TIMED_WAITING);
			edt(connect::doClick);
			Socket peer = connect(server);
			// A linger time of zero makes close() send a reset instead of a normal close, which
			// the window shows as "Connection reset".
			peer.setSoLinger(true, 0);
			peer.close();
			await(() -> all.getText().endsWith("ERROR : Connection reset\n"));
			await(() -> f.rc.getState() == Thread.State.TIMED_WAITING);
		}
	}

	@Test
	void connectToClosedPortShowsError() throws Exception {
		// Binding and then closing yields a port that nobody listens on, so connecting is refused.
		ServerSocket closed = loopback();
		closed.close();
		edt(() -> { address.setText("127.0.0.1"); port.setText("" + closed.getLocalPort()); connect.doClick(); });
		// This is checked without await, so the error must already be written when the click
		// returns.
		assertEquals("ERROR : Connection refused\n", all.getText());
		assertEquals("Connect", connect.getText());
	}

	@Test
	void withoutConnectionReturnEchoesAndShiftReturnSplits() throws Exception {
		edt(() -> send.setText("first"));
		// Shift+Return only adds a newline and sends nothing.
		enter(SHIFT_DOWN_MASK);
		assertEquals("first\n", send.getText());
		assertEquals("", all.getText());
		edt(() -> send.append("second"));
		enter(0);
		assertEquals("first\nsecond\n", all.getText());
		assertEquals("", send.getText());
	}

	@Test
	void upAndDownRecallEarlierLines() throws Exception {
		try (ServerSocket server = loopback(); Socket peer = connect(server)) {
			BufferedReader in = reader(peer);
			edt(() -> send.setText("one"));
			enter(0);
			edt(() -> send.setText("second"));
			enter(SHIFT_DOWN_MASK);
			edt(() -> send.append("line"));
			enter(0);
			assertEquals("one", in.readLine());
			assertEquals("second", in.readLine());
			assertEquals("line", in.readLine());
			// After sending "one" and "second\nline", the table lists the text expected after each
			// key; whenever the direction changes, the line already shown stays.
			int[] keys = { VK_UP, VK_UP, VK_DOWN, VK_DOWN, VK_UP };
			String[] shown = { "second\nline", "one", "one", "second\nline", "second\nline" };
			for (int i = 0; i < keys.length; i++) {
				key(KEY_PRESSED, 0, keys[i], CHAR_UNDEFINED);
				assertEquals(shown[i], send.getText());
			}
			// The recalled two-line entry goes out as two lines.
			enter(0);
			assertEquals("second", in.readLine());
			assertEquals("line", in.readLine());
		}
	}

	@Test
	void clearEmptiesTheUpperPanel() throws Exception {
		edt(() -> { f.echo("text"); clear.doClick(); });
		assertEquals("", all.getText());
	}

	@Test
	void helpShowsUsage() throws Exception {
		// invokeLater is used because the help dialog blocks the click until it closes, which
		// would hang invokeAndWait.
		SwingUtilities.invokeLater(help::doClick);
		await(() -> shown(JDialog.class).size() == 1);
		JDialog dialog = (JDialog) shown(JDialog.class).get(0);
		Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
		assertTrue(message.toString().contains("Use up&down arrows to recall previous lines"));
		edt(dialog::dispose);
	}

	Socket connect(ServerSocket server) throws Exception {
		// Backlog 1 is enough because the test accepts exactly this one connection.
		edt(() -> { address.setText("127.0.0.1"); port.setText("" + server.getLocalPort()); connect.doClick(); });
		Socket peer = server.accept();
		// The 5000 ms timeout bounds every readLine on the peer, so a missing line fails the test
		// instead of hanging it.
		peer.setSoTimeout(5000);
		// the receive thread opens the socket's streams shortly after connecting
		await(() -> f.rc.ou != null);
		return peer;
	}

	void enter(int mods) throws Exception {
		// Both the key press and the typed character are sent, so handling works whichever event
		// the window listens to.
		key(KEY_PRESSED, mods, VK_ENTER, '\n');
		key(KEY_TYPED, mods, VK_UNDEFINED, '\n');
	}

	void key(int id, int mods, int code, char c) throws Exception {
		edt(() -> send.dispatchEvent(new KeyEvent(send, id, System.currentTimeMillis(), mods, code, c)));
	}

	static ServerSocket loopback() throws Exception {
		// Port 0 lets the system choose a free port.
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	static BufferedReader reader(Socket s) throws Exception {
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	static List<Window> shown(Class<?> kind) {
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && kind.isInstance(w)).toList();
	}

	static void await(BooleanSupplier ok) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s, then asserts once more so that a timeout is
		// reported as a failure.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(ok.getAsBoolean());
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
