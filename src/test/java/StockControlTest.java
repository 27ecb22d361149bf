/*
 * Runs one StockFrame and StockControl against a local HTTP quote server, with JVM proxy
 * properties routing the program's quote requests there. Each test copies text to the system
 * clipboard and then checks the frame's visibility and its labels' text and colours. start writes
 * quote files, starts the server and builds the frame once, so all tests share that pair. hide
 * resets the timer, the visibility and the code label before each test, so earlier tests leave no
 * quote showing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ItemEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A real StockFrame and StockControl, joined as Stock.main joins them, driven through the system
 * clipboard. The quotes come from the stand-in server in stubs/, reached through the proxy settings.
 */
class StockControlTest {
	static StockFrame sf;
	static StockControl sc;

	@BeforeAll
	static void start(@TempDir Path quotes) throws Exception {
		// 0 code, 1 change, 5 open, 6 high, 7 low, 8 last, 9 volume, the name fourth from the end.
		// Yesterday's close of 2330 is 25.2, whose limits are 26.95 and 23.45.
		quote(quotes, "2330", "0.15", "", "", "", "25.20", "26.95", "23.45", "25.35", "1520", "Alpha", "", "", "");
		// A second code whose last price is below its close, for the falling case of the colour
		// test.
		quote(quotes, "006208", "-0.50", "", "", "", "40.30", "40.50", "39.40", "39.50", "870", "Beta", "", "", "");
		// A five-digit code that has a file, so only its length can explain why it is ignored.
		quote(quotes, "12345", "0.15", "", "", "", "25.20", "26.95", "23.45", "25.35", "1520", "Gamma", "", "", "");
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed so the server can bind that
		// number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// main returns once the server has started, and the server then answers requests on its
		// own threads.
		QuoteServer.main(new String[] { "" + port, quotes.toString() });
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// Without a tray the constructor would wait on a modal message.
		assertTrue(SystemTray.isSupported(), "no system tray on this display");
		sf = new StockFrame();
		sc = new StockControl(sf);
	}

	static void quote(Path folder, String... fields) throws Exception {
		// Writes one quoted CSV line, such as "2330","0.15","","",... to <code>.csv, the file name
		// the server looks up from the request path.
		Files.writeString(folder.resolve(fields[0] + ".csv"), "\"" + String.join("\",\"", fields) + "\"\n");
	}

	@BeforeEach
	void hide() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Stops any hide timer left from an earlier test, so it cannot hide a frame that this
			// test expects to see.
			sc.timer.stop();
			sf.setVisible(false);
			// Clearing the code label lets a test read "" as proof that no quote was loaded.
			sc.StockNum.setText("");
		});
	}

	/** Copies text as another program would, then waits until lostOwnership has handled it. */
	static void copy(String text) throws Exception {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		// An empty task run on the event thread returns only after the events queued before it
		// have been handled.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Clicks 啟動/停止 in the tray menu. */
	static void watch(boolean on) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			sc.optionItem.setState(on);
			// setState on a CheckboxMenuItem fires no ItemEvent, so the event the listener expects
			// is sent by hand.
			sc.optionItem.dispatchEvent(new ItemEvent(sc.optionItem, ItemEvent.ITEM_STATE_CHANGED,
					sc.optionItem.getLabel(), on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	static void assertColours(JLabel label, int foreground, int background) {
		// The label's text is the failure message, which shows the label that failed.
		assertEquals(new Color(foreground), label.getForeground(), label.getText());
		assertEquals(new Color(background), label.getBackground(), label.getText());
	}

	@Test
	void copyingACodeShowsItsQuote() throws Exception {
		copy(" 2330\n");
		assertTrue(sf.isVisible());
		assertEquals("2330", sc.StockNum.getText());
		assertEquals("Alpha", sc.StockName.getText());
		assertEquals("25.2", sc.YesPriceNum.getText());
		assertEquals("25.20", sc.OpenPriceNum.getText());
		assertEquals("25.35", sc.NowPriceNum.getText());
		assertEquals("0.15", sc.UpDownNum.getText());
		assertEquals("26.95", sc.HighPriceNum.getText());
		assertEquals("23.45", sc.LowPriceNum.getText());
		assertEquals("1520", sc.DealNum.getText());
	}

	@Test
	void pricesAreColouredAgainstYesterdaysCloseAndItsLimits() throws Exception {
		copy("2330");
		assertColours(sc.OpenPriceNum, 0xffffff, 0x000000);
		assertColours(sc.NowPriceNum, 0xff0000, 0x000000);
		assertEquals(new Color(0xff0000), sc.UpDownNum.getForeground());
		assertColours(sc.HighPriceNum, 0xffff00, 0xff0000);
		assertColours(sc.LowPriceNum, 0xffff00, 0x4aa02c);
		copy("006208");
		assertColours(sc.OpenPriceNum, 0xff0000, 0x000000);
		assertColours(sc.NowPriceNum, 0x00ff00, 0x000000);
		assertEquals(new Color(0x00ff00), sc.UpDownNum.getForeground());
		assertColours(sc.LowPriceNum, 0x00ff00, 0x000000);
	}

	@Test
	void ignoresOtherLengthsUnknownCodesAndCopiesWhileOff() throws Exception {
		copy("12345");
		// A four-digit code with no file, so the server answers 404.
		copy("9999");
		assertFalse(sf.isVisible());
		watch(false);
		copy("2330");
		assertFalse(sf.isVisible());
		assertEquals("", sc.StockNum.getText());
		watch(true);
		copy("2330");
		assertTrue(sf.isVisible());
	}

	@Test
	void hidesAQuoteAfterItsDelay() throws Exception {
		copy("2330");
		long shown = System.currentTimeMillis();
		assertTrue(sf.isVisible());
		// Polls for at most 8 seconds, so a frame that never hides fails the test instead of
		// hanging it.
		while (sf.isVisible() && System.currentTimeMillis() - shown < 8000) {
			Thread.sleep(50);
		}
		assertFalse(sf.isVisible());
		assertTrue(System.currentTimeMillis() - shown > 4000, "hidden before its delay");
	}

	@Test
	void limitPricesUseEachSidesTick() {
		// close, limit-up, limit-down: a close in each tick band, the comment's own example, and one
		// whose limits straddle 1000.
		double[][] cases = { { 7.77, 8.31, 7.23 }, { 25.2, 26.95, 23.45 }, { 66.6, 71.2, 62.0 },
				{ 333, 356.0, 310.0 }, { 1234, 1320.0, 1150.0 }, { 1050, 1120.0, 976.5 } };
		for (double[] c : cases) {
			// countUPDOWN leaves its results in Uplimit and Downlimit, which each case reads right
			// after the call.
			sc.countUPDOWN(c[0]);
			assertEquals(c[1], sc.Uplimit, "limit-up of " + c[0]);
			assertEquals(c[2], sc.Downlimit, "limit-down of " + c[0]);
		}
	}
}
