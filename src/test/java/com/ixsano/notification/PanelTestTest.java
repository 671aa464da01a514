/*
 * Drives PanelTest through plain Swing components registered with it, clicking the button to
 * toggle the connection and reading the results from the text area. The test runs one full cycle:
 * connect to the local broker, print a notification from a Producer, disconnect, then fail to
 * connect on an unused port.
 */
package com.ixsano.notification;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import bridge.LocalBridge;
import fr.welrator.notifs.producer.Producer;

public class PanelTestTest {

    @Test
    void buttonConnectsPrintsNotificationsAndDisconnects() throws Exception {
        LocalBridge.start();
        JTextField host = new JTextField();
        // The host field and spinner are not filled before the first click, yet the expected
        // message names localhost:33633.
        JSpinner port = new JSpinner();
        JButton button = new JButton();
        JTextArea text = new JTextArea();
        PanelTest panel = new PanelTest();
        panel.registerConnectBtn(button);
        panel.registerHostField(host);
        panel.registerPortSpinner(port);
        panel.registerTextArea(text);

        button.doClick(0);
        assertTrue(text.getText().endsWith("Connection established on localhost:33633\n"));
        assertFalse(host.isEnabled());
        assertFalse(port.isEnabled());
        assertEquals("Disconnect", button.getText());

        Producer producer = new Producer();
        producer.connect();
        producer.sendMessage("GPS", "1", new Properties());
        producer.disconnect();
        // Checks every 100 ms for at most 50 rounds, about five seconds, because the notification
        // is printed from a delivery thread.
        for (int i = 0; i < 50 && !text.getText().contains("__\n[snd "); i++) {
            Thread.sleep(100);
        }
        assertTrue(text.getText().contains("\n_________________________________\n[snd "));

        button.doClick(0);
        assertTrue(text.getText().endsWith("> data.length 0\n\nConnection localhost:33633 closed\n"));
        assertTrue(host.isEnabled());
        assertEquals("Connect", button.getText());

        // The third click uses this free port, so it should fail and enable the fields again.
        int unused = LocalBridge.unusedPort();
        port.setValue(unused);
        button.doClick(0);
        assertTrue(text.getText().endsWith("Connection localhost:" + unused + " could not be opened\n"));
        assertTrue(port.isEnabled());
    }
}
