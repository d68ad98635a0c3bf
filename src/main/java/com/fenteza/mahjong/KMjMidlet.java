/*
 * Creates the game canvas in the constructor, runs it on its own thread and makes it the current
 * screen; the start, pause and destroy callbacks do nothing.
 */
package com.fenteza.mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class KMjMidlet extends MIDlet

{
	public MahjongCanvas canvas;
	private Display display = null;

	public KMjMidlet()
	{
		display = Display.getDisplay(this);
		this.canvas = new MahjongCanvas(this);
		new Thread(this.canvas).start();

		this.display.setCurrent(this.canvas);
	}

	protected void startApp() throws MIDletStateChangeException
	{
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	{
	}

}
