package com.zaldatix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A generic popup message box for applets.
 * <p>
 * To use, construct an instance, add one or more choices, and invoke
 * <code>askYesNo</code>, <code>askOkay</code> or <code>ask</code>.
 * <pre>
 *	MsgBox	mbox = new MsgBox();
 *  mbox.setTitle("Shutdown?");
 *  mbox.addChoice("Yes");	// add two choices and display the message.
 *  mbox.addChoice("No");
 *  mbox.ask(message);
 * </pre>
 * An alternative calling sequence would be:
 * <pre>
 * 	MsgBox	mbox = new MsgBox();
 *  mbox.setTitle("Alert");
 *  mbox.askOkay(message);
 * </pre>
 * or plain old <code>mbox.ask(message)</code>.
 *
 */
public class MsgBox implements Runnable, ActionListener, WindowListener, KeyListener { 
	private ActionListener actionListener;
	private Dialog  dialog;
	/**
	 * Reported by userInput when the dialog is closed by Escape or the window's close box rather
	 * than by a button; setCloseWindowCommand replaces it.
	 */
	private String  closeCommand = "CloseRequested";
	private String  title;
	private Frame   frame;
	private Panel   buttonPanel = new Panel();
	private Thread  thread = null;
	/**
	 * Stays null until a button, Escape or the close box is used; run checks it so a dialog
	 * already answered is not shown again.
	 */
	private String  userInput;

    // Standard message box message id's.
    public static final int MsgReachLimit = 1;
    public static final int MsgTimeout = 2;
    public static final int MsgCannotConnect = 3;
    public static final int MsgOK = 4;
    public static final int MsgPleaseDownloadJVM = 5;

    // Standard message box messages.
    private static final String reachLimitMessage = 
        "The browser has reached the maximum number of concurrent IVE connections\n" +
        "allowed for Java applets. Please load this page again after closing another\n" +
        "Java applet page.";

    private static final String timeoutMessage =
        "Your session has been timed out by IVE server. Please sign in again.";

    private static final String cannotConnectMessage =
        "This Java applet cannot connect to the server. Your session may have expired,\n" +
        "or you may have signed in using another browser window. Try signing in again.\n" +
        "If the problem persists please contact your administrator.";

    private static final String downloadJVMMessage =
        "This Java applet requires either Microsoft Java Virtual Machine (JVM)\n" +
        "for Internet Explorer, or Sun Microsystems Java plugin (www.java.com) or Apple Computer\n" +
        "Java plugin (www.apple.com/java) version 1.4.1_02 or later. Please download and install the\n" +
        "appropriate Java plugin for the web browser.";

    /**
     * Blocks until the user answers, because run is called on this thread and a modal dialog's
     * setVisible(true) does not return until the dialog is hidden. An unknown msgId builds no
     * dialog, so run shows nothing and null is returned.
     */
    public static String popup(int msgId) {
        MsgBox mb = new MsgBox();
		mb.addChoice("OK", "ok");
        mb.askMessage(msgId);
		mb.run();
        return mb.userInput();
    }

    public static String popup(String msg) {
        MsgBox mb = new MsgBox();
		mb.addChoice("OK", "ok");
        mb.ask(msg);
		mb.run();
        return mb.userInput();
    }

    public void finalize() {
        if (thread != null) {
            thread.stop();
            thread = null;
            Runtime.getRuntime().gc();
        }
    }

	/**
	 * Synchronized so the thread started by ask and a direct call, as popup makes, take turns:
	 * whichever runs second finds userInput set and does not show the dialog again.
	 */
	public synchronized void run() {
		if (userInput == null && dialog != null)
			dialog.setVisible(true);
	}

    /**
     * The <code>userInput</code> method returns a String
     * with the action command of the button selected by the user. If the
     * user closed the dialog without selecting a button, the
     * result is the close window command ("CloseRequested" by default).
     */
    public String userInput() {
        return userInput;
    }

	/**
	 * Every way of closing ends here, so the frame built in ask is always disposed along with the
	 * dialog.
	 */
	public void actionPerformed(ActionEvent e) {
        userInput = e.getActionCommand();

		// Close the dialog and dispose of the dialog and its parent.
		dialog.setVisible(false);
		dialog.dispose();
		frame.dispose();
	}

	public void windowClosed(WindowEvent e) {       
	}
	
	public void windowClosing(WindowEvent e) {
        closeDialog();
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	// implements KeyListener
	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            closeDialog();
        }
	}
	
	public void keyReleased(KeyEvent ke) {
	}

//
//  private
//

	private void closeDialog() {
        // Routes Escape and the close box through actionPerformed, so they give closeCommand as
        // the answer and dispose the windows just like a button.
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, closeCommand));
	}

//
//	public API
//

	/**
	 * Sets the title of the dialog (default is null).
	 * @param title the new dialog title.
	 */
    public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Change the command to execute when the user simply
	 * closes the window. Default: "CloseRequested".
     * @param command the string to set as the closing command.
     */
    public void setCloseWindowCommand(String command) {
        closeCommand = command;
    }

	/**
	 * Adds a button to this dialog box. Call this method once
	 * for each button to be displayed.
	 * @param buttonLabel the label of the button
	 * @param actionCommand the action command for the button
	 * @see java.awt.Button#setActionCommand(String)
	 */
	public void addChoice(String buttonLabel, String actionCommand) {
		Button b = new Button(buttonLabel);
		b.setActionCommand(actionCommand);
		b.addActionListener(this);
        
        // must steal key events from buttons
        b.addKeyListener(this);

		buttonPanel.add(b);
	}
	
	/**
	 * Adds a button to this dialog box. Call this method once
	 * for each button to be displayed.
	 * @param buttonLabel the label of the button and the action command
	 * @see java.awt.Button#setActionCommand(String)
	 */
	public void addChoice(String buttonLabel) {
        // Use the label as the action command.      
		addChoice(buttonLabel, buttonLabel);
	}

    /**
     * Invokes <code>ask</code> with one of the following standard
     * message box messages, or does nothing if an unknown message
     * id is passed in.
     * <ul>
     *  <li>MsgReachLimit
     *  <li>MsgTimeout
     *  <li>MsgCannotConnect
     *  <li>MsgOK (no message, the OK button alone)
     *  <li>MsgPleaseDownloadJVM
     * </ul>
     */
    public void askMessage(int msgId) {
        if (msgId == MsgReachLimit) {
            ask(reachLimitMessage);
        } else if (msgId == MsgTimeout) {
            ask(timeoutMessage);
        } else if (msgId == MsgCannotConnect) {
            ask(cannotConnectMessage);
        } else if (msgId == MsgOK) {
            ask("");
        } else if (msgId == MsgPleaseDownloadJVM) {
            ask(downloadJVMMessage);
        }
    }

	/**
	 * Displays the message and buttons in a popup dialog box.
	 * @param msg the message to display - may contain line separators "\n".
	 */
        public void ask(String msg) {
        
        if (frame == null) {
            // Construct our own frame so we can destroy both
            // the dialog and the frame when unmodal.
            frame = new Frame();
        }
		// Modal, so showing it blocks the showing thread until it is hidden. A new dialog is built
		// on every call, while the frame is reused.
		dialog = new Dialog(frame, true);
		dialog.addWindowListener(this);
        dialog.addKeyListener(this);
		dialog.setTitle(title);
        dialog.setLayout(new BorderLayout(5, 5));
		
		Panel msgPanel = buildMessagePanel(msg);
		dialog.add("Center", msgPanel);
		// buttonPanel holds every choice added before this call, so add the choices first.
		dialog.add("South", buttonPanel);
		
		dialog.pack();
		// Applied after pack so it only grows the packed size, e.g. 150x90 becomes 200x120. It
		// comes before centering so the final size is what gets centred.
		enforceMinimumSize(dialog, 200, 120);

		centerOnScreen(dialog);

        // Show the popup window and return immediately since we're
        // probably in an AWT event thread.
		thread = new Thread(this);
        thread.start();
	}

    /**
     * Convenience method equivalent to:
     * <pre>
     * addChoice("Okay");
     * ask(msg);
     * </pre>
     */
    public void askOkay(String msg) {
        addChoice("Okay");
        ask(msg);
    }

    /**
     * Convenience method equivalent to:
     * <pre>
     * addChoice("Yes");
     * addChoice("No");
     * ask(msg);
     * </pre>
     */
    public void askYesNo(String msg) {
        addChoice("Yes");
        addChoice("No");
        ask(msg);
    }

	// Helpers

	/**
	 * Builds a GridBagLayout panel holding the message lines.
	 */
    private Panel buildMessagePanel(String msg) {
		Panel p = new Panel();
		
		GridBagLayout layout = new GridBagLayout();
		p.setLayout(layout);

		addMessageLabels(msg, p);
		
		return p;
	}

	/**
	 * Adds one label per message line to a GridBagLayout container.
	 */
    private void addMessageLabels(String msg, Container container) {
		GridBagConstraints labelConstraints = createLabelConstraints();
		// REMAINDER ends the row after each label, so every line sits on its own row. The zero
		// insets replace the 4-pixel ones from createLabelConstraints.
		labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		labelConstraints.insets = new Insets(0,0,0,0);
		
		GridBagLayout gbl = (GridBagLayout)container.getLayout();
		
		// Add each line of the message as its own label.
		int endOfLine = -1;
		// Splits on '\n': "a\nb" gives labels "a" and "b", "a\n\nb" gives an empty middle label,
		// and a trailing '\n' adds none. An empty message adds no labels, which is how MsgOK shows
		// just the button. A null message throws NullPointerException.
		while (msg.length() > 0) {
			// Find the next line separator and make
			// our message the next line.
			endOfLine = msg.indexOf('\n');
			String labelText;
			if (endOfLine >= 0) {
				labelText = msg.substring(0, endOfLine);
				msg = msg.substring(endOfLine+1);
			}
			else {
				// Assume no more line separators in the text.
				labelText = msg;
				msg = "";
			}
			
			// Create and add a label.
			Label label = new Label(labelText);
			gbl.setConstraints(label, labelConstraints);
			container.add(label);
		}
	}
	
	/**
	 * Creates and returns GridBagConstraints for adding
	 * a message label.
	 * @return GridBagConstraints for a left-aligned message line
	 */
	private GridBagConstraints createLabelConstraints() {
		GridBagConstraints c = new GridBagConstraints();
		
        // Have it expand horizontally and vertically.
        c.weightx = 1.0;
        c.weighty = 1.0;
		
        // Have it stay at the left edge
        // if space permits.
        c.gridheight = 1;
        c.insets = new Insets(4, 4, 4, 4);

        // NONE keeps the label at its natural size, and WEST pins it left within the extra space
        // the weights give its cell.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
		
		return c;
	}
	
	/**
	 * Centers the given Window on the default screen.
	 * A window larger than the screen is first shrunk to the
	 * screen size on each side that would overlap.
	 * 
	 * @param window
	 */
	private void centerOnScreen(Window window) {
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();

		// Make sure the dialog is no bigger than the screen.
		if (ss.width < window.getSize().width) {
			window.setSize(ss.width, window.getSize().height);
		}
		if (ss.height < window.getSize().height) {
			window.setSize(window.getSize().width, ss.height);
		}

		// After the clamping above, both offsets are zero or more; e.g. a 300x120 dialog on a
		// 1024x768 screen goes to (362, 324).
		window.setLocation(
	        (ss.width - window.getSize().width) / 2, 
	        (ss.height - window.getSize().height) / 2);
	}

	/**
	 * Scales a component up in size if it is below the stated minimum size.
	 * @param comp the Component to maybe resize
	 * @param minWidth the minimum width
	 * @param minHeight the minimum height
	 */
	private void enforceMinimumSize(Component comp, int minWidth, int minHeight) {
		if (comp.getSize().width < minWidth) {
			comp.setSize(minWidth, comp.getSize().height);
		}
		if (comp.getSize().height < minHeight) {
			comp.setSize(comp.getSize().width, minHeight);
		}
	}
}
