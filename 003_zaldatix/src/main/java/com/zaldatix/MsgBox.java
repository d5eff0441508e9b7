/*
 * Builds a modal AWT dialog that shows a message, one label per line, above a row of buttons, and
 * records the command of the choice made. Choices are added with addChoice before ask, which lays
 * out the dialog and sizes it to at least 200 by 120. ask then centers it and starts a thread
 * whose run shows it; the static popup helpers also call run directly and block until the modal
 * dialog closes. A button, Escape or closing the window all end in actionPerformed, which stores
 * the command and disposes the dialog and its owner frame.
 */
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

public class MsgBox implements Runnable, ActionListener, WindowListener, KeyListener {
    private ActionListener listener;
    private Dialog dialog;
    /**
     * Reported as the input when the dialog is dismissed with Escape or the close box.
     */
    private String closeCommand;
    private String title;
    private Frame frame;

    /**
     * Buttons accumulate here across addChoice calls, and ask places this same panel in the
     * dialog.
     */
    private Panel buttonPanel;
    private Thread thread;
    /**
     * Stays null until a choice is made; run checks it so an answered dialog is not shown again.
     */
    private String input;
    /**
     * Message codes for askMessage; any other value shows nothing.
     */
    public static final int MsgReachLimit = 1;
    public static final int MsgTimeout = 2;
    public static final int MsgCannotConnect = 3;
    public static final int MsgOK = 4;
    public static final int MsgPleaseDownloadJVM = 5;

    public MsgBox() {
        this.closeCommand = "CloseRequested";
        this.buttonPanel = new Panel();
        this.thread = null;
    }

    /**
     * Disposing the frame as well releases the hidden owner frame created by ask.
     */
    public void actionPerformed(ActionEvent e) {
        this.input = e.getActionCommand();
        this.dialog.setVisible(false);
        this.dialog.dispose();
        this.frame.dispose();
    }

    public void addChoice(String label) {
        addChoice(label, label);
    }

    /**
     * The command, not the label, becomes userInput when the button is pressed. The key listener
     * lets Escape dismiss the dialog while a button has focus.
     */
    public void addChoice(String label, String command) {
        Button button = new Button(label);
        button.setActionCommand(command);
        button.addActionListener(this);
        button.addKeyListener(this);
        this.buttonPanel.add(button);
    }

    /**
     * Splits on '\n' and adds one left-aligned label per line, each on its own row through
     * REMAINDER. For example, "a\n\nb" gives three labels, the middle one empty, while a trailing
     * newline adds no label.
     */
    private void addLines(String message, Container cont) {
        GridBagConstraints constraints = defaultConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 0, 0, 0);
        GridBagLayout layout = (GridBagLayout) cont.getLayout();
        while (message.length() > 0) {
            String line;
            int endOfLine = message.indexOf('\n');
            if (endOfLine >= 0) {
                line = message.substring(0, endOfLine);
                message = message.substring(endOfLine + 1);
            } else {
                line = message;
                message = "";
            }
            Label label = new Label(line);
            layout.setConstraints(label, constraints);
            cont.add(label);
        }
    }

    /**
     * Creates the owner frame once and a new modal dialog on each call. The dialog is shown by
     * run, not here.
     */
    public void ask(String message) {
        if (this.frame == null) {
            this.frame = new Frame();
        }
        this.dialog = new Dialog(this.frame, true);
        this.dialog.addWindowListener(this);
        this.dialog.addKeyListener(this);
        this.dialog.setTitle(this.title);
        this.dialog.setLayout(new BorderLayout(5, 5));
        Panel textPanel = createMessagePanel(message);
        this.dialog.add("Center", textPanel);
        this.dialog.add("South", this.buttonPanel);
        this.dialog.pack();
        ensureMinSize(this.dialog, 200, 120);
        centerWindow(this.dialog);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * MsgOK shows an empty message with only the buttons.
     */
    public void askMessage(int messageType) {
        if (messageType == MsgReachLimit) {
            ask(reachLimitMessage);
        } else if (messageType == MsgTimeout) {
            ask(timeoutMessage);
        } else if (messageType == MsgCannotConnect) {
            ask(cannotConnectMessage);
        } else if (messageType == MsgOK) {
            ask("");
        } else if (messageType == MsgPleaseDownloadJVM) {
            ask(jvmRequiredMessage);
        }
    }

    public void askOkay(String message) {
        addChoice("Okay");
        ask(message);
    }

    public void askYesNo(String message) {
        addChoice("Yes");
        addChoice("No");
        ask(message);
    }

    /**
     * Shrinks the window to fit the screen first, so the origin is never negative. For example, a
     * 300x200 window on a 1024x768 screen lands at (362, 284).
     */
    private void centerWindow(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (screen.width < window.getSize().width) {
            window.setSize(screen.width, window.getSize().height);
        }
        if (screen.height < window.getSize().height) {
            window.setSize(window.getSize().width, screen.height);
        }
        window.setLocation((screen.width - window.getSize().width) / 2, (screen.height - window.getSize().height) / 2);
    }

    private Panel createMessagePanel(String message) {
        Panel panel = new Panel();
        panel.setLayout(new GridBagLayout());
        addLines(message, panel);
        return panel;
    }

    private void ensureMinSize(Component comp, int width, int height) {
        if (comp.getSize().width < width) {
            comp.setSize(width, comp.getSize().height);
        }
        if (comp.getSize().height < height) {
            comp.setSize(comp.getSize().width, height);
        }
    }

    public void finalize() {
        if (this.thread != null) {
            this.thread.stop();
            this.thread = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Acts like a button press with closeCommand, so Escape and the close box report that command.
     */
    private void dismiss() {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.closeCommand));
    }

    /**
     * addLines overrides gridwidth and sets zero insets for its labels.
     */
    private GridBagConstraints defaultConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridheight = 1;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        return constraints;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dismiss();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Returns "ok", or closeCommand if the dialog was dismissed, once the modal dialog has closed.
     */
    public static String popup(int messageType) {
        MsgBox msgBox = new MsgBox();
        msgBox.addChoice("OK", "ok");
        msgBox.askMessage(messageType);
        msgBox.run();
        return msgBox.userInput();
    }

    public static String popup(String message) {
        MsgBox msgBox = new MsgBox();
        msgBox.addChoice("OK", "ok");
        msgBox.ask(message);
        msgBox.run();
        return msgBox.userInput();
    }

    /**
     * Synchronized, so the thread from ask and a direct call cannot both show the dialog.
     * Whichever gets the lock second waits out the modal show, finds input set and returns.
     */
    public synchronized void run() {
        if (this.input == null) {
            this.dialog.setVisible(true);
        }
    }

    /**
     * Takes effect only if it is set before the dialog is dismissed.
     */
    public void setCloseWindowCommand(String command) {
        this.closeCommand = command;
    }

    /**
     * ask reads the title, so it must be set before ask.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String userInput() {
        return this.input;
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        dismiss();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    private static final String reachLimitMessage = "The browser has reached the maximum number of concurrent IVE connections\nallowed for Java applets. Please load this page again after closing another\nJava applet page.";
    private static final String timeoutMessage = "Your session has been timed out by IVE server. Please sign in again.";
    private static final String cannotConnectMessage = "This Java applet cannot connect to the server. Your session may have expired,\nor you may have signed in using another browser window. Try signing in again.\nIf the problem persists please contact your administrator.";
    private static final String jvmRequiredMessage = "This Java applet requires either Microsoft Java Virtual Machine (JVM)\nfor Internet Explorer, or Sun Microsystems Java plugin (www.java.com) or Apple Computer\nJava plugin (www.apple.com/java) version 1.4.1_02 or later. Please download and install the\nappropriate Java plugin for the web browser.";
}
