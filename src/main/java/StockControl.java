/*
 * Watches the system clipboard and, when copied text of 4 or 6 characters is a known stock code,
 * downloads that code's quote CSV, colors the prices against the previous close and the computed
 * limit prices, and pops the frame up. The constructor takes clipboard ownership so that
 * lostOwnership fires when another program copies something; that callback takes ownership back,
 * checks the code with isIDExist, then calls getStockData. getStockData calls countUPDOWN before
 * any coloring, because the Uplimit and Downlimit fields it sets decide the limit highlighting. A
 * Swing timer restarted after each update fires actionPerformed with no menu command, which hides
 * the frame; the tray menu toggles watching, shows an about box, or exits.
 */
import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Acts as its own clipboard owner, menu listener and timer listener, so one actionPerformed serves
 * both the tray menu items and the hide timer.
 */
public class StockControl extends Thread implements ClipboardOwner,ActionListener,ItemListener{
	public StockFrame sf;
	public Clipboard sysClipBoard;
	public Transferable clipcontent;
	private TrayIcon trayIcon;
	private SystemTray tray = null;
    /**
     * The relative file name is resolved against the process working directory, so the tray icon
     * image is only found when the program starts from the folder holding it.
     */
    private final Image image = Toolkit.getDefaultToolkit().getImage("Taiwan-icon.png");
    public PopupMenu popup = new PopupMenu();
    public CheckboxMenuItem optionItem = null;
    public MenuItem aboutItem = null;
    public MenuItem exitItem = null;
	/**
	 * Top grid row showing the stock code and name taken from the CSV.
	 */
	JLabel StockNum = new JLabel();
	JLabel StockName = new JLabel();
	
	/**
	 * Value cells in the right column; getStockData rewrites their text and colors on every quote.
	 */
	JLabel OpenPriceNum = new JLabel();
	JLabel UpDownNum = new JLabel();
	JLabel HighPriceNum = new JLabel();
	JLabel LowPriceNum = new JLabel();
	JLabel NowPriceNum = new JLabel();
	JLabel YesPriceNum = new JLabel();
	JLabel DealNum = new JLabel();
	

	
	/**
	 * Fixed captions in the left column, paired with the value labels by the order in which they
	 * are added to the grid.
	 */
	JLabel YesPrice = new JLabel("昨收:");
	JLabel OpenPrice = new JLabel("開盤:");
	JLabel NowPrice = new JLabel("成交:");
	JLabel UpDown = new JLabel("漲跌:");
	JLabel HighPrice = new JLabel("最高:");
	JLabel LowPrice = new JLabel("最低:");
	JLabel Deal = new JLabel("張數:");
	
	/**
	 * Read by lostOwnership before any lookup; true from construction and flipped by the tray
	 * checkbox.
	 */
	public boolean watching;
	/**
	 * Parsed from the latest CSV line; price_yesterday alone is derived, as current price minus
	 * change.
	 */
	public double price_start;
	public double price_high;
	public double price_low;
	public double price_now;
	public double price_dif;
	public double price_yesterday;
	public String how_many_sum;
	/**
	 * Written only by countUPDOWN and compared with == against the parsed prices; both stay 0.0
	 * until the first quote arrives.
	 */
	public double Uplimit;
	public double Downlimit;
	
	Timer timer;
	
	public StockControl(StockFrame Sto) {
		sf = Sto;
		watching = true;
		// Not started here: getStockData restarts it after each quote, and its first tick, 4.5
		// seconds later, reaches actionPerformed, which hides the frame and stops it.
		timer = new Timer(4500, this);
		sysClipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Putting the current contents back with this as owner makes this object the clipboard
		// owner, which is what lets lostOwnership fire on the next outside copy.
		clipcontent = sysClipBoard.getContents(null);
		sysClipBoard.setContents(clipcontent, this);
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			// Builds the menu items inside popup before the tray icon is created with it.
			setMenu();
			trayIcon = new TrayIcon(image, "股市資訊速查", popup);
			trayIcon.setImageAutoSize(true);
			try {
				// If adding fails, the program runs without a tray icon, but clipboard watching
				// still works.
				tray.add(trayIcon);
			} catch (AWTException e) {
			}
		} else {
			JOptionPane.showMessageDialog(null, "系統不支援縮小");
		}
		// 0xffff is cyan (red 0), 0xff8040 is orange, 0xffff00 is yellow.
		StockNum.setForeground(new Color(0xffff));
		StockName.setForeground(new Color(0xffff));
		YesPrice.setForeground(new Color(0xff8040));
		OpenPrice.setForeground(new Color(0xff8040));
		NowPrice.setForeground(new Color(0xff8040));
		UpDown.setForeground(new Color(0xff8040));
		HighPrice.setForeground(new Color(0xff8040));
		LowPrice.setForeground(new Color(0xff8040));
		Deal.setForeground(new Color(0xff8040));
		DealNum.setForeground(new Color(0xffff00));
		YesPriceNum.setForeground(Color.WHITE);
		
		
		// Zero rows with two columns means rows grow as needed, so each caption lands to the left
		// of the value added right after it.
		sf.getContentPane().setLayout(new GridLayout(0, 2));
		sf.getContentPane().add(StockNum);
		sf.getContentPane().add(StockName);
		sf.getContentPane().add(YesPrice);
		sf.getContentPane().add(YesPriceNum);
		sf.getContentPane().add(OpenPrice);
		sf.getContentPane().add(OpenPriceNum);
		sf.getContentPane().add(NowPrice);
		sf.getContentPane().add(NowPriceNum);
		sf.getContentPane().add(UpDown);
		sf.getContentPane().add(UpDownNum);
		sf.getContentPane().add(HighPrice);
		sf.getContentPane().add(HighPriceNum);
		sf.getContentPane().add(LowPrice);
		sf.getContentPane().add(LowPriceNum);
		sf.getContentPane().add(Deal);
		sf.getContentPane().add(DealNum);	
	}

    private void setMenu() {
        optionItem = new CheckboxMenuItem("啟動/停止");
        // Starts checked to match watching, which the constructor sets to true before calling this.
        optionItem.setState(true);
        aboutItem = new MenuItem("關於");
        exitItem = new MenuItem("離開");
        popup.add(optionItem);
        popup.add(aboutItem);
        popup.addSeparator();
        popup.add(exitItem);
        optionItem.addItemListener(this);
        aboutItem.addActionListener(this);
        exitItem.addActionListener(this);
    }
    

	/**
	 * The hide timer has no action command, so its ticks match neither menu label and only run the
	 * two lines after the if.
	 */
	public void actionPerformed(ActionEvent Aev) {
		String Acmd = Aev.getActionCommand();
        if ("關於".equals(Acmd)) {
            JOptionPane.showMessageDialog(null, "作者: Jane Doe \n版本: 0.1.2 \nBUG回報PTT站內信 ID: example_user", "關於", JOptionPane.INFORMATION_MESSAGE);
        } else if ("離開".equals(Acmd)) {
            System.exit(0);
        }
        // Runs after About as well, so opening the about box also hides the quote window.
        sf.setVisible(false);
        timer.stop();
	}

	/**
	 * Any checkbox change just copies its new state into watching.
	 */
	public void itemStateChanged(ItemEvent Iev) {
		// watching gates lostOwnership, so unchecking makes copies be ignored.
		if (optionItem.getState() == true) {
            watching = true;
        } else {
            watching = false;
        }
	}
	
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		
		// Take ownership again so the next copy also triggers this callback
		try{
			Thread.sleep(20);
			clipcontent = clipboard.getContents(null);
			// Re-owning here is required because ownership is lost on every outside copy; without
			// it only the first copy would ever be noticed.
			clipboard.setContents(clipcontent, this);
		}catch(Exception e){
			
		}
		
		try {
			// Non-text contents such as images are skipped, and any exception from reading the
			// data is swallowed below.
			if (clipcontent.isDataFlavorSupported(DataFlavor.stringFlavor) == true) {
				if (watching == true) {
					String text = (String) clipcontent.getTransferData(DataFlavor.stringFlavor);
					// Only trimmed lengths 4 or 6 are looked up; for example "2330 " trims to 4
					// characters and passes, while "23301" is ignored.
					if (text.trim().length() == 6 || text.trim().length() == 4) {
						// isIDExist and getStockData each download the same CSV, so a valid code
						// costs two requests.
						if (isIDExist(text.trim())){
							getStockData(text.trim());
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Downloads the quote CSV for StockID and updates every value label from each line read, so
	 * with several lines the last one is what stays shown.
	 */
	public void getStockData(String StockID) {
		String line;
		try{
		URL url;
		URLConnection connection;
		url = new URL("http://mis.twse.com.tw/data/" + StockID + ".csv");
		connection = url.openConnection();
		connection.setDoOutput(false);
		try (BufferedReader infile = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
		while ((line = infile.readLine()) != null) {
			// Column layout used below: 0 code, 1 change, 5 open, 6 high, 7 low, 8 current, 9
			// volume, and the name fourth from the end; quotes are stripped from each.
			String[] st = line.split(",");
			StockNum.setText(st[0].replace("\"", ""));
			StockName.setText(st[st.length - 4].replace("\"", ""));
			price_start = Double.parseDouble(st[5].replace("\"", ""));
			price_high = Double.parseDouble(st[6].replace("\"", ""));
			price_low = Double.parseDouble(st[7].replace("\"", ""));
			price_now = Double.parseDouble(st[8].replace("\"", ""));
			price_dif = Double.parseDouble(st[1].replace("\"", ""));
			// BigDecimal built from the decimal strings gives an exact difference; for example
			// current 21.4 minus change 0.35 gives exactly 21.05.
			BigDecimal s1 = new BigDecimal(Double.toString(price_now));
			BigDecimal s2 = new BigDecimal(Double.toString(price_dif));
			price_yesterday = (s1.subtract(s2)).doubleValue();
			// Must run before the comparisons below, which read the Uplimit and Downlimit it sets.
			countUPDOWN(price_yesterday);

			// Above the previous close shows red text, equal shows white and below shows green; a
			// price exactly at the limit instead gets yellow text on a red (up) or green (down)
			// background.
			if (price_start > price_yesterday) {
				if (price_start == Uplimit) {
					OpenPriceNum.setOpaque(true);
					OpenPriceNum.setForeground(new Color(0xffff00));
					OpenPriceNum.setBackground(new Color(0xff0000));
					OpenPriceNum.setText(st[5].replace("\"", ""));
				} else {
					OpenPriceNum.setOpaque(true);
					OpenPriceNum.setBackground(new Color(0x000000));
					OpenPriceNum.setForeground(new Color(0xff0000));
					OpenPriceNum.setText(st[5].replace("\"", ""));
				}
			} else if (price_start == price_yesterday) {
				OpenPriceNum.setOpaque(true);
				OpenPriceNum.setBackground(new Color(0x000000));
				OpenPriceNum.setForeground(Color.WHITE);
				OpenPriceNum.setText(st[5].replace("\"", ""));
			} else if (price_start < price_yesterday) {
				if (price_start == Downlimit) {
					OpenPriceNum.setOpaque(true);
					OpenPriceNum.setForeground(new Color(0xffff00));
					OpenPriceNum.setBackground(new Color(0x4aa02c));
					OpenPriceNum.setText(st[5].replace("\"", ""));
				} else {
					OpenPriceNum.setOpaque(true);
					OpenPriceNum.setBackground(new Color(0x000000));
					OpenPriceNum.setForeground(new Color(0x00ff00));
					OpenPriceNum.setText(st[5].replace("\"", ""));
				}
			}
			// High price uses the same color scheme as the open price.
			if (price_high > price_yesterday) {
				if (price_high == Uplimit) {
					HighPriceNum.setOpaque(true);
					HighPriceNum.setForeground(new Color(0xffff00));
					HighPriceNum.setBackground(new Color(0xff0000));
					HighPriceNum.setText(st[6].replace("\"", ""));
				} else {
					HighPriceNum.setOpaque(true);
					HighPriceNum.setBackground(new Color(0x000000));
					HighPriceNum.setForeground(new Color(0xff0000));
					HighPriceNum.setText(st[6].replace("\"", ""));
				}
			} else if (price_high == price_yesterday) {
				HighPriceNum.setOpaque(true);
				HighPriceNum.setBackground(new Color(0x000000));
				HighPriceNum.setForeground(Color.WHITE);
				HighPriceNum.setText(st[6].replace("\"", ""));
			} else if (price_high < price_yesterday) {
				if (price_high == Downlimit) {
					HighPriceNum.setOpaque(true);
					HighPriceNum.setForeground(new Color(0xffff00));
					HighPriceNum.setBackground(new Color(0x4aa02c));
					HighPriceNum.setText(st[6].replace("\"", ""));
				} else {
					HighPriceNum.setOpaque(true);
					HighPriceNum.setBackground(new Color(0x000000));
					HighPriceNum.setForeground(new Color(0x00ff00));
					HighPriceNum.setText(st[6].replace("\"", ""));
				}
			}
			// Low price uses the same color scheme as the open price.
			if (price_low > price_yesterday) {
				if (price_low == Uplimit) {
					LowPriceNum.setOpaque(true);
					LowPriceNum.setForeground(new Color(0xffff00));
					LowPriceNum.setBackground(new Color(0xff0000));
					LowPriceNum.setText(st[7].replace("\"", ""));
				} else {
					LowPriceNum.setOpaque(true);
					LowPriceNum.setBackground(new Color(0x000000));
					LowPriceNum.setForeground(new Color(0xff0000));
					LowPriceNum.setText(st[7].replace("\"", ""));
				}
			} else if (price_low == price_yesterday) {
				LowPriceNum.setOpaque(true);
				LowPriceNum.setBackground(new Color(0x000000));
				LowPriceNum.setForeground(Color.WHITE);
				LowPriceNum.setText(st[7].replace("\"", ""));
			} else if (price_low < price_yesterday) {
				if (price_low == Downlimit) {
					LowPriceNum.setOpaque(true);
					LowPriceNum.setForeground(new Color(0xffff00));
					LowPriceNum.setBackground(new Color(0x4aa02c));
					LowPriceNum.setText(st[7].replace("\"", ""));
				} else {
					LowPriceNum.setOpaque(true);
					LowPriceNum.setBackground(new Color(0x000000));
					LowPriceNum.setForeground(new Color(0x00ff00));
					LowPriceNum.setText(st[7].replace("\"", ""));
				}
			}
			// The change label gets the same red, white or green text color as the current price,
			// but no limit background.
			if (price_now > price_yesterday) {
				if (price_now == Uplimit) {
					NowPriceNum.setOpaque(true);
					NowPriceNum.setForeground(new Color(0xffff00));
					NowPriceNum.setBackground(new Color(0xff0000));
					NowPriceNum.setText(st[8].replace("\"", ""));
					UpDownNum.setForeground(new Color(0xff0000));
					UpDownNum.setText(st[1].replace("\"", ""));
				} else {
					NowPriceNum.setOpaque(true);
					NowPriceNum.setBackground(new Color(0x000000));
					NowPriceNum.setForeground(new Color(0xff0000));
					NowPriceNum.setText(st[8].replace("\"", ""));
					UpDownNum.setForeground(new Color(0xff0000));
					UpDownNum.setText(st[1].replace("\"", ""));
				}

			} else if (price_now == price_yesterday) {
				NowPriceNum.setOpaque(true);
				NowPriceNum.setBackground(new Color(0x000000));
				NowPriceNum.setForeground(Color.WHITE);
				NowPriceNum.setText(st[8].replace("\"", ""));
				UpDownNum.setForeground(Color.WHITE);
				UpDownNum.setText(st[1].replace("\"", ""));
			} else if (price_now < price_yesterday) {
				if (price_now == Downlimit) {
					NowPriceNum.setOpaque(true);
					NowPriceNum.setForeground(new Color(0xffff00));
					NowPriceNum.setBackground(new Color(0x4aa02c));
					NowPriceNum.setText(st[8].replace("\"", ""));
					UpDownNum.setForeground(new Color(0x00ff00));
					UpDownNum.setText(st[1].replace("\"", ""));
				} else {
					NowPriceNum.setOpaque(true);
					NowPriceNum.setBackground(new Color(0x000000));
					NowPriceNum.setForeground(new Color(0x00ff00));
					NowPriceNum.setText(st[8].replace("\"", ""));
					UpDownNum.setForeground(new Color(0x00ff00));
					UpDownNum.setText(st[1].replace("\"", ""));
				}
			}
			DealNum.setText(st[9].replace("\"", ""));
			// String concatenation prints the double, so 21.05 appears as "21.05" and 21 as
			// "21.0".
			YesPriceNum.setText("" + price_yesterday);

			// Each successful line shows the frame and starts the 4.5 second countdown again, so a
			// new quote keeps the window up longer.
			sf.setVisible(true);
			timer.stop();
			timer.restart();
		}
		}
		
		
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Returns true only if the whole CSV body for StockID could be read without an IOException;
	 * the content itself is not checked.
	 */
	public boolean isIDExist(String StockID){
		try{
			URL url;
			URLConnection connection;
			url = new URL("http://mis.twse.com.tw/data/"+StockID+".csv");
			connection = url.openConnection();
			connection.setDoOutput(false);
			try (BufferedReader infile = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String line="";
			while ((line=infile.readLine())!=null)
			{
			}
			}
			// An empty body still counts as existing.
			return true;
		}catch(IOException e){
			return false;
		}
	}
	
	

	// Limit-up / limit-down prices (+/-7%) rounded to the tick size of each price band
	public void countUPDOWN(double countPrice) {
		// Example: countPrice 100 gives Uptemp 107 and Dowtemp 93, which matches the branch using
		// 0.5 ticks up and 0.1 ticks down, giving Uplimit 107 and Downlimit 93.
		double UpRatio = 1.07;
		double DownRatio = 0.93;
		double Uptemp = countPrice * UpRatio;
		double Dowtemp = countPrice * DownRatio;

		// Bands are chosen from both raw limits. The up limit is rounded down and the down limit
		// up to its tick, so neither moves past 7%. If no branch matches, such as Uptemp exactly
		// 10 with Dowtemp below 10, both fields keep the previous call's values.
		if (Uptemp < 10 && Dowtemp < 10) {
			// Scaling by 10000, taking floor, then dividing twice by 100 cuts the result to four
			// decimals, which drops binary noise left by the tick multiplication.
			Uplimit = (Math.floor(Math.floor(Uptemp * 100) * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp * 100) * 100) / 100) / 100;
		} else if (Uptemp > 10 && Dowtemp < 10) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.05) * 0.05 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp * 100) * 100) / 100) / 100;
		} else if (Uptemp >= 10 && Dowtemp >= 10 && Uptemp <= 50 && Dowtemp < 50) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.05) * 0.05 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.05) * 0.05 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 50 && Dowtemp >= 50 && Uptemp < 100 && Dowtemp < 100) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.1) * 0.1 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.1) * 0.1 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 50 && Dowtemp < 50) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.1) * 0.1 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.05) * 0.05 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 100 && Dowtemp >= 100 && Uptemp < 1000 && Dowtemp < 1000) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.5) * 0.5 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.5) * 0.5 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 100 && Dowtemp < 100) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 0.5) * 0.5 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.1) * 0.1 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 1000 && Dowtemp <= 1000) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 5.0) * 5.0 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 0.5) * 0.5 * 100 * 100) / 100) / 100;
		} else if (Uptemp >= 1000 && Dowtemp >= 1000) {
			Uplimit = (Math.floor(Math.floor(Uptemp / 5.0) * 5.0 * 100 * 100) / 100) / 100;
			Downlimit = (Math.floor(Math.ceil(Dowtemp / 5.0) * 5.0 * 100 * 100) / 100) / 100;
		}
	}
	
	
	
}
