/*
 * Creates the quote window and its controller, then every 16 ms moves the window 30 pixels right
 * of and 10 pixels above the mouse pointer.
 */
import java.awt.MouseInfo;

public class Stock {
	public static void main(String[] args) throws InterruptedException{
		StockFrame f = new StockFrame();
		StockControl sc = new StockControl(f);
		while(true){
			Thread.sleep(16);
			f.setLocation(MouseInfo.getPointerInfo().getLocation().x+30, MouseInfo.getPointerInfo().getLocation().y-10);
		}
	}
	static void secondaryMain(String args[]){
	}
}
