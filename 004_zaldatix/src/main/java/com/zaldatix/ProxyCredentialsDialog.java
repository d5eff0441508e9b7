/*
 * Shows a modal login box for proxy credentials and stores the entered username and password on
 * the object. promptCredentials must run before the fields are read, and any choice but Login ends
 * the program.
 */
package com.zaldatix;

import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Utility object for prompting the user to enter proxy server credentials.
 * 
 *
 */
class ProxyCredentialsDialog
{
    String username, password;

    static String[] dialogOptions = {
	"Login",
	"Cancel"
    };
    static String dialogTitle = "Proxy Auth Credentials";

    void promptCredentials()
    {
	// the GUI components
	JLabel usernameLabel =
	    new JLabel ("Username:   ", JLabel.RIGHT);
	// These locals shadow the fields of the same name, which is why the final assignments need
	// this.
	JTextField username =
	    new JTextField ("", 20);

	JLabel passwordLabel =
	    new JLabel ("Password:   ", JLabel.RIGHT);
	JTextField password = 
	    new JPasswordField ("", 20);

	// labels in the left column, input fields in the right column
	JPanel labelPane = new JPanel (false);
	labelPane.setLayout (new BoxLayout (labelPane, BoxLayout.X_AXIS));
	JPanel leftColumn = new JPanel (false);
	// GridLayout(0,1) gives any number of rows in one column, so each label lines up with its
	// field.
	leftColumn.setLayout (new GridLayout (0,1));
	leftColumn.add (usernameLabel);
	leftColumn.add (passwordLabel);
	JPanel rightColumn = new JPanel (false);
	rightColumn.setLayout (new GridLayout (0,1));
	rightColumn.add (username);
	rightColumn.add (password);
	labelPane.add (leftColumn);
	labelPane.add (rightColumn);

        // With custom options the result is the index of the chosen button. Login is 0, which
        // matches OK_OPTION, Cancel is 1, and closing the window gives CLOSED_OPTION.
        int ret = JOptionPane.showOptionDialog (
		null,
		labelPane,
		dialogTitle,
		JOptionPane.OK_CANCEL_OPTION,
		JOptionPane.INFORMATION_MESSAGE,
		null,
		dialogOptions,
		dialogOptions[0]
			);
	// Cancel or closing the window exits the JVM with status 0 instead of returning.
	if (ret != JOptionPane.OK_OPTION)
	    System.exit (0);

	this.username = username.getText();
	this.password = password.getText();
    }
}
