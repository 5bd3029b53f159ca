/*
 * Entry point of the game: builds a title form with Play, Help and Exit commands and a help form,
 * and switches the display between them and the game canvas as commands arrive. The canvas is
 * created once in the constructor. Its repaint thread is started by startApp and stopped by
 * pauseApp and destroyApp, so each resume starts a new thread.
 */
package BeltaLio.BeltaLioGame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BeltaLioMIDlet extends MIDlet implements CommandListener
{
    private GameCanvas canvas;

	private Form mMainForm;
	
	private Form mHelpForm;

	private final Image logo;

	private final Command cmdPlay;
	
	private final Command cmdHelp;

    public BeltaLioMIDlet()
    {
        // Create the interface.
        final Display display = Display.getDisplay(this);
        // The canvas is only shown once Play is chosen; it carries its own Restart and Exit
        // commands and listener.
        canvas = new GameCanvas(this, display);

		logo = loadImage("/icon.png");
		cmdPlay = new Command("Play", Command.SCREEN, 1);
		cmdHelp = new Command("Help", Command.SCREEN, 1);

		// Create main form.
        final String about =
            "\nBeltaLio v1.4.0\n"+
            "Copyright 2002-2004\n"+
            "by Alex Sample\n"+
            "alex.sample@mail.example";

        mMainForm = new Form("BeltaLio");
		mMainForm.append(about);
		mMainForm.addCommand(cmdPlay);
		mMainForm.addCommand(cmdHelp);
		mMainForm.addCommand(new Command("Exit", Command.EXIT, 1));
		mMainForm.setCommandListener(this);

		// Create help form.
        final String help =
            "The object is to clear all the boxes from the playing "+
			"area and get the highest score possible. Only boxes that are "+
			"next to a matching color will clear. Boxes with matching colors "+
			"that are next to each other will clear as a group."+
			" As boxes are cleared the other boxes around them will move to "+
			"a new position. Have fun!";

        mHelpForm = new Form("Help");
		mHelpForm.append(help);
		mHelpForm.addCommand(cmdPlay);
		mHelpForm.setCommandListener(this);
    }

    public void startApp()
    {
        // Each start or resume returns to the title form rather than the game, and the repaint
        // thread runs whichever screen is current.
        Display.getDisplay(this).setCurrent(mMainForm);
		canvas.start();
    }

    public void pauseApp()
    {
        canvas.stop();
    }

    public void destroyApp(final boolean unconditional)
    {
        canvas.stop();
    }


	/**
	 * Tells the MIDlet that the exit has been requested.
	 */
    void exitRequested()
    {
        // Stops the repaint thread before telling the platform the MIDlet has finished.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Handle commands.
     */
	public void commandAction(final Command c, final Displayable d)
	{
		// Commands are compared by identity, so the one Play instance added to both forms matches
		// here; any other command, including the title form's Exit, ends the MIDlet.
		if (c == cmdPlay)
		{
           Display.getDisplay(this).setCurrent(canvas);
		}
		else
		if (c == cmdHelp)
		{
           Display.getDisplay(this).setCurrent(mHelpForm);
		}
        else
		{
            exitRequested();
		}
	}

    private Image loadImage(final String name)
    {
	// Returns null when the resource is missing or cannot be decoded, because every exception is
	// swallowed.
	Image ret = null;
	try { ret = Image.createImage(name); }
	catch (final Exception e) {}
	return ret;
    }
	
}
