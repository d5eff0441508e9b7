/*
 * Shows a modal Swing dialog asking for proxy credentials, stores what the user typed in the
 * username and password fields, and ends the program if the user does not confirm; callers run
 * prompt() before reading the fields.
 */
package com.zaldatix;

import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class ProxyCredentials
{
    static String OPTIONS[] = { "Login", "Cancel" };
    static String TITLE="Proxy Auth Credentials";
    /**
     * Both stay null until prompt() returns.
     */
    String username;
    String password;
    void prompt()
    {
        JLabel ulabel  = new JLabel( "Username:   ", SwingConstants.RIGHT );
        JTextField utext  = new JTextField( "", 20 );
        JLabel plabel  = new JLabel( "Password:   ", SwingConstants.RIGHT );
        JPasswordField ptext  = new JPasswordField( "", 20 );
        Container all = new JPanel( false );
        all.setLayout(new BoxLayout(all, BoxLayout.X_AXIS));

        Container labels = new JPanel(false);
        labels.setLayout(new GridLayout(0, 1));
        labels.add(ulabel);
        labels.add(plabel);

        Container fields = new JPanel(false);
        fields.setLayout(new GridLayout(0, 1));
        fields.add(utext);
        fields.add(ptext);
        // Two one-column grids placed side by side keep each label level with its field.
        all.add(labels);
        all.add(fields);

        int res = JOptionPane.showOptionDialog(null, all, TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, OPTIONS, OPTIONS[0]);
        // showOptionDialog returns the chosen button's index, so only "Login" (0) equals
        // OK_OPTION; "Cancel" (1) or closing the window (-1) exits with status 0.
        if (res != JOptionPane.OK_OPTION)
        {
            System.exit(0);
        }
        username = utext.getText();
        password = ptext.getText();
    }
}
