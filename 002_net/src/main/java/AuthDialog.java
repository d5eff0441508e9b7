import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 *  Dialog for getting the (web) proxy username and password at run time.
 */

class AuthDialog extends JFrame implements ActionListener {
    
    public JPanel panel = new JPanel();   // The main panel
    
    // Header components
    public JPanel headerPanel = new JPanel();
    public JLabel headerLabel = new JLabel();
    
    // Username components
    public JPanel usernamePanel = new JPanel();
    public JLabel usernameLabel = new JLabel();
    public JTextField usernameField = new JTextField();
    
    // Password components
    public JPanel passwordPanel = new JPanel();
    public JLabel passwordLabel = new JLabel();
    public JPasswordField passwordField = new JPasswordField();
    
    // Button components
    public JPanel buttonPanel = new JPanel();
    public JButton okButton;
    public JButton cancelButton;
    
    // Footer components
    public JPanel footerPanel = new JPanel();
    public JLabel footerLabel = new JLabel();
    
    /** The authenticator that owns this dialog */
    public ProxyAuth m_proxy_auth;
    
    // Langauge to use in the menus
    public int m_lan;
    
    /**
     *  Builds the username/password prompt.
     */
    public AuthDialog(ProxyAuth proxy_auth) {
        
        m_proxy_auth = proxy_auth;
        PAResLCText resLCText = new PAResLCText();
        m_lan = setLanguage(m_proxy_auth.getLanguage());
        
        // Layout the GUI
        getContentPane().setLayout(new BorderLayout());
        panel.setLayout(new GridLayout(5, 1));
        
        // Do the header
        headerPanel.setLayout(new FlowLayout());
        headerLabel.setFont(new Font("Header", Font.BOLD, 11));
        headerLabel.setText(resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_JAVA_PROXY_AUTH_PROMPT) + "*");
        headerPanel.add(headerLabel);
        panel.add(headerPanel);
        
        // Do the username
        usernamePanel.setLayout(new FlowLayout());
        usernameLabel.setFont(new Font("Username", Font.BOLD, 11));
        usernameLabel.setText(resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_USERNAME_COLON));
        usernamePanel.add(usernameLabel);
        usernameField.setColumns(16);
        if (m_proxy_auth.getUsername() != null) {
            usernameField.setText(m_proxy_auth.getUsername());
        }
        usernamePanel.add(usernameField);
        panel.add(usernamePanel);
        
        // Do the password
        passwordPanel.setLayout(new FlowLayout());
        passwordLabel.setFont(new Font("Password", Font.BOLD, 11));
        passwordLabel.setText(resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_PASSWORD_COLON));
        passwordPanel.add(passwordLabel);
        passwordField.setColumns(16);
        if (m_proxy_auth.getPassword() != null) {
            passwordField.setText(m_proxy_auth.getPassword());
        }
        passwordPanel.add(passwordField);
        panel.add(passwordPanel);
        
        // Do the buttons
        buttonPanel.setLayout(new FlowLayout());
        okButton = new JButton(resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_JSAM_MSG_STATUS_GOOD));
        cancelButton = new JButton(resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_CANCEL));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel);
        
        // Do the footer
        footerPanel.setLayout(new FlowLayout());
        footerLabel.setFont(new Font("Footer", Font.BOLD, 8));
        footerLabel.setText("*" + resLCText.PA_get_localized_text(m_lan, resLCText.PA_I18N_JAVA_PROXY_AUTH_FOOTNOTE));
        footerPanel.add(footerLabel);
        panel.add(footerPanel);
        
        // Blank panels as a border
        getContentPane().add(new JPanel(), BorderLayout.NORTH);
        getContentPane().add(new JPanel(), BorderLayout.SOUTH);
        getContentPane().add(new JPanel(), BorderLayout.EAST);
        getContentPane().add(new JPanel(), BorderLayout.WEST);
        
        // Add in the new panel
        getContentPane().add(panel, BorderLayout.CENTER);
        
        // Compact the window
        pack();
    }
    
    /**
     * User clicked OK or Cancel
     */
    public void actionPerformed(ActionEvent newEvent)
    {
        // Get the username and password
        if (newEvent.getSource() == okButton) {
            
            String username = usernameField.getText();
            m_proxy_auth.setUsername(username);
            
            String password = new String(passwordField.getPassword());
            m_proxy_auth.setPassword(password);
        }
        
        // Make the window go away and notify the requestor for the PW
        this.setVisible(false);
        synchronized (m_proxy_auth.mutex) {
            m_proxy_auth.mutex.notify();
        }
    }
    
    /**
     * Maps a language code to a PAResLCText language index.
     */
    public int setLanguage(String lan) {
        PAResLCText resLCText = new PAResLCText();
        
        if (lan == null)
            return resLCText.PA_LANGUAGE_EN;
        if (lan.equals("de"))
            return resLCText.PA_LANGUAGE_DE;
        if (lan.equals("es"))
            return resLCText.PA_LANGUAGE_ES;
        if (lan.equals("fr"))
            return resLCText.PA_LANGUAGE_FR;
        if (lan.equals("ja"))
            return resLCText.PA_LANGUAGE_JA;
        if (lan.equals("ko"))
            return resLCText.PA_LANGUAGE_KO;
        if (lan.equals("zh"))
            return resLCText.PA_LANGUAGE_TCN;
        if (lan.equals("zh-cn"))
            return resLCText.PA_LANGUAGE_SCN;
        
        // Default
        return resLCText.PA_LANGUAGE_EN;
    }
    
}
