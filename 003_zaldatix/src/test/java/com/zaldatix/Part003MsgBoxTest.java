package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** R7 through part 003's MsgBox: part 002's test, each answer comes back. */
class Part003MsgBoxTest extends MsgBoxTest
{
    @Test
    void messageBoxSizedForItsButton() throws Exception
    {
        // MsgOK too; the box is packed with its button in it
        for (int id : new int[] { MsgBox.MsgPleaseDownloadJVM, MsgBox.MsgOK }) {
            // height, preferred height, button width
            int[] seen = { 0, 1, 0 };
            Thread clicker = new Thread(() -> {
                try {
                    for (Button b = null; b == null; Thread.sleep(100))
                        for (Window w : Window.getWindows())
                            if (w.isShowing() && (b = button(w)) != null) {
                                Thread.sleep(300);
                                seen[0] = w.getHeight();
                                seen[1] = w.getPreferredSize().height;
                                seen[2] = b.getWidth();
                                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                                    new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
                                break;
                            }
                }
                catch (InterruptedException e) {
                }
            });
            clicker.setDaemon(true);
            clicker.start();
            assertEquals("ok", MsgBox.popup(id));
            assertTrue(seen[0] >= seen[1] && seen[2] > 0, Arrays.toString(seen));
        }
    }

    static Button button(Container c)
    {
        for (Component child : c.getComponents()) {
            Button b = child instanceof Button ? (Button) child
                : child instanceof Container ? button((Container) child) : null;
            if (b != null)
                return b;
        }
        return null;
    }
}
