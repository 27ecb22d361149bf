/*
 * Builds a borderless, always-on-top black window of 100 by 200 pixels, hidden until the
 * controller fills it and shows it.
 */
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JRootPane;

public class StockFrame extends JFrame {
	public StockFrame(){
		this.setTitle("股市資訊速查 v0.1.2");
		this.setSize(100, 200);
		this.setUndecorated(true);
		this.setVisible(false);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		this.getContentPane().setBackground(new Color(0x000000));
		this.setAlwaysOnTop(true);
	}
}
