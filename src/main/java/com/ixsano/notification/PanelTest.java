/*
 * Swing window that connects to a bridge server, subscribes one unfiltered consumer with itself as
 * the NotificationListener, and prints each incoming message into a text area. main builds the
 * widgets and hands them to the register methods, which must run before the button is pressed
 * because the handlers use the stored fields. The single button toggles between connecting and
 * disconnecting based on whether the current Connection reports itself opened.
 */
package com.ixsano.notification;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Small GUI application displaying incoming messages.
 * Use "localhost" and "33633" as host and port
 * to connect to a bridge server running locally.
 */
public class PanelTest implements NotificationListener {

    private JTextField hostField;
    private JSpinner portSpinner;
    private JButton connectBtn;
    private JTextArea textArea;
    private static String BTN_CONNECT_TEXT = "Connect";
    private static String BTN_DISCONNECT_TEXT = "Disconnect";

    private Connection connection;
    private Consumer consumer;
    /**
     * Copied from the connection just before it is closed so the disconnect message can name the
     * endpoint; "none" and -1 until the first disconnect.
     */
    private String lastHost = "none";
    private int lastPort = -1;

    public void registerTextArea(JTextArea textArea) {
        this.textArea = textArea;
    }

    public void registerHostField(JTextField hostField) {
        this.hostField = hostField;
        // Prefills the field so a locally running bridge can be reached without typing.
        this.hostField.setText(Connection.DEFAULT_HOST);
    }

    public void registerPortSpinner(JSpinner portSpinner) {
        this.portSpinner = portSpinner;
        this.portSpinner.setValue(Connection.DEFAULT_PORT);
    }

    public void registerConnectBtn(JButton connectBtn) {
        this.connectBtn = connectBtn;
        this.connectBtn.setText(BTN_CONNECT_TEXT);
        this.connectBtn.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doPushButton();
                }
            }
        );
    }

    /**
     * If the connection is open it is closed and the widgets reset; in every other case a new
     * connection is attempted with the values currently in the fields.
     */
    private void doPushButton() {
        // a null connection (first press) falls through to connecting
        try {
            if(connection.isOpened()) {
                lastPort = connection.getPort();
                lastHost = connection.getHost();
                doDisconnect();
                doDisconnectSuccess();
                return;
            }
        } catch(ConnectionException dce) {
            // On a close failure the widgets keep their connected state, but Connection.close has
            // already cleared isOpened in its finally block, so the next press goes on to
            // reconnect.
            return;
        } catch(Exception e) {
        }
        try {
            doConnect();
            // Reached only if both opening the connection and creating the consumer succeeded.
            doConnectSuccess();
        } catch(ConnectionException cce) {
            doConnectError();
        }
    }

    private void doConnectSuccess() {
        doDisplayMessage("Connection established on "+connection.getHost()+":"+connection.getPort());
        hostField.setEnabled(false);
        portSpinner.setEnabled(false);
        connectBtn.setText(BTN_DISCONNECT_TEXT);
    }

    private void doDisconnectSuccess() {
        doDisplayMessage("Connection "+lastHost+":"+lastPort+" closed");
        hostField.setEnabled(true);
        portSpinner.setEnabled(true);
        connectBtn.setText(BTN_CONNECT_TEXT);
    }

    private void doConnectError() {
        String host = hostField.getText();
        // The cast holds because the spinner built in main uses the default number model, whose
        // values are Integer.
        int port = (Integer)portSpinner.getValue();
        doDisplayMessage("Connection "+host+":"+port+" could not be opened");
        hostField.setEnabled(true);
        portSpinner.setEnabled(true);
        connectBtn.setText(BTN_CONNECT_TEXT);
    }

    private void doDisconnect() throws ConnectionException {
        connection.close();
    }

    private  void doConnect() throws ConnectionException {
        String host = hostField.getText();
        int port = (Integer)portSpinner.getValue();
        // A fresh Connection object replaces the previous one, which at this point is either null
        // or closed.
        connection = new Connection(host, port);
        // Without a filter this window receives every message published on the connection's topic.
        consumer = connection.createConsumer(this);
    }

    public void doDisplayMessage(String message) {
        // Leading and trailing newlines separate status lines from the message dumps around them.
        doNewline();
        textArea.append(message);
        doNewline();
        doAutoScroll();
    }

    public void notificationReceived(MessageData msg) {
        // Separator line so consecutive messages stay visually distinct.
        textArea.append("_________________________________\n");
        textArea.append(msg.toString());
        doNewline();
        doAutoScroll();
    }

    private void doNewline() {
        textArea.append("\n");
    }

    private void doAutoScroll() {
        // Placing the caret at the document end makes the enclosing scroll pane follow the newest
        // text.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        GridBagLayout gbl = new GridBagLayout();
        frame.setLayout(gbl);
        JLabel   hostLabel = new JLabel("Host");
        JTextField hostField = new JTextField();
        JLabel   portLabel = new JLabel("Port");
        JSpinner portSpinner = new JSpinner();
        JButton  connectBtn = new JButton("connect");
        JTextArea textArea = new JTextArea();

        final PanelTest test = new PanelTest();
        test.registerConnectBtn(connectBtn);
        test.registerHostField(hostField);
        test.registerPortSpinner(portSpinner);
        test.registerTextArea(textArea);

        GridBagConstraints c;

        //first row
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        // Internal padding widens the label cells relative to their text.
        c.ipadx = 15;
        c.ipady = 15;
        gbl.setConstraints(hostLabel, c);
        frame.add(hostLabel);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        gbl.setConstraints(hostField, c);
        frame.add(hostField);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipadx = 15;
        gbl.setConstraints(portLabel, c);
        frame.add(portLabel);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.3;
        // The spinner spans two columns, so the button lands after it in the same row.
        c.gridwidth = 2;
        gbl.setConstraints(portSpinner, c);
        frame.add(portSpinner);

        c = new GridBagConstraints();
        // REMAINDER closes the first row, so the scroll pane added next starts a new one.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(connectBtn, c);
        frame.add(connectBtn);

        //second row
        c = new GridBagConstraints();
        // Weights of 1.0 in both directions give the text area all extra space when the window is
        // resized.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        gbl.setConstraints(scroll, c);
        frame.add(scroll);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        // Called after pack, so this fixed size replaces the preferred size pack computed.
        frame.setSize(640,480);
        frame.setVisible(true);
    }

}
