import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class Main {

    public static JFrame mainFrame;
    public static JLabel localAddress;
    public static JLabel localAddressValue;
    public static JLabel localName;
    public static JLabel localNameValue;
    public static JButton wifiDisconnect;
    /**
     * Kept so each server object and the thread running it stay reachable from the static
     * handlers.
     */
    public static Thread mmBluetoothThread,mmWifiThread;
    public static ServerSocketMain SSM;
    public static SimpleSPPServer SPP;
    public static ServerSocket instanceLock;

    public static JLabel remoteAddress;
    public static JLabel remoteAddressValue;
    public static JLabel remoteName;
    public static JLabel remoteNameValue;
    public static JLabel connectionInfo;
    public static JLabel connectionInfoValue;

    public static JButton bluetoothDisconnect;


    public static JLabel ipAddress;
    public static JLabel ipAddressValue;
    public static JLabel name;
    public static JLabel nameValue;
    public static JLabel connectionStatus;
    public static JLabel connectionStatusValue;

    /**
     * True while a console window is open; it is set and cleared only by the console code.
     */
    public static boolean consoleShowing = false;
    /**
     * Initial header text; stack traces from handleException are appended after it.
     */
    public static JTextArea consoleText = new JTextArea("Visit http://support.example/faq on how to report an error.\n" +
            "====================================================\n");
    public static JScrollPane scrollBox = new JScrollPane(consoleText);
    public static JButton copyClipBoard = new JButton("Copy to clipboard");

    public static TrayIcon trayIcon;
    public static SystemTray tray;
    public Main(){

    }




    public static void main(String[] args) throws IOException {
        try {
            // Nimbus is used only if it is installed. Otherwise the default look and feel stays,
            // and any failure is logged to the console area.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            // If Nimbus is not available, you can set the GUI to another look and feel.
            handleException(e);
        }

        mainFrame = new JFrame("MOUSEDROID");

        // Closing the window ends the process. Minimizing is what sends it to the tray, in the
        // window state listener below.
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The bound port acts as a single-instance lock
        try{
            // The socket stays bound for the life of the process because it is held in a static
            // field. Only BindException is handled here; any other IOException escapes main.
            instanceLock = new ServerSocket(9999);
        }
        catch(BindException bindException){
            JOptionPane.showMessageDialog(mainFrame, "One instance of the MouseDroid client is already running.");
            System.exit(0);
        }
    if(SystemTray.isSupported()){
        System.out.println("System tray is supported");
        tray = SystemTray.getSystemTray();
        // ImageIO.read throws IOException on a read failure, which propagates out of main.
        Image image = ImageIO.read(Main.class.getResource("/images/testLogo.png"));
        ActionListener exitListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Exiting...");
                System.exit(0);
            }
        };
        PopupMenu popup = new PopupMenu();
        MenuItem defaultItem = new MenuItem("Exit");
        defaultItem.addActionListener(exitListener);
        popup.add(defaultItem);
        defaultItem = new MenuItem("Open");
        defaultItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Restoring to NORMAL fires the window state listener, which removes the tray
                // icon.
                mainFrame.setVisible(true);
                mainFrame.setExtendedState(JFrame.NORMAL);
            }
        });
        popup.add(defaultItem);

        trayIcon = new TrayIcon(image, "MouseDroid", popup);
        trayIcon.setImageAutoSize(true);

        }
        else{
            System.out.println("System tray not supported");
        }

        mainFrame.addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                // tray stays null when the platform has no system tray. Every state change is then
                // ignored and the window minimizes normally.
                if(tray == null){
                    return;
                }
                if(e.getNewState() == Frame.ICONIFIED){
                    try{
                        tray.add(trayIcon);

                        mainFrame.setVisible(false);
                        System.out.println("Added to systemTray");
                        // Bluetooth is checked first. The wifi message appears only when the
                        // Bluetooth status panel is not showing.
                        if(SimpleSPPServer.bluetoothShowing){
                            if(SimpleSPPServer.alive){
                                trayIcon.displayMessage("Bluetooth Connected", "Remote Device: "+SPP.devName,
                                        TrayIcon.MessageType.NONE);
                            }
                            else{
                                trayIcon.displayMessage("Listening for bluetooth", "Local Device: "+SPP.localDevName,
                                        TrayIcon.MessageType.NONE);
                            }
                        }
                        else if(ServerSocketMain.wifiShowing){
                            if(ServerSocketMain.alive){
                                trayIcon.displayMessage("Wifi Connected", "Local IP: " + SSM.ipAddress, TrayIcon.MessageType.NONE);
                            }
                            else{
                                trayIcon.displayMessage("Listening for wifi", "Local IP: " + SSM.ipAddress,
                                        TrayIcon.MessageType.NONE);
                            }
                        }
                        else{
                            trayIcon.displayMessage("Minimized","Unconnected", TrayIcon.MessageType.NONE);
                        }
                     }
                    catch(AWTException ex){
                        System.out.println("Unable to add to systemTray");
                    }
                }
                // The window state is a bitmask. Minimizing a maximized window reports
                // ICONIFIED|MAXIMIZED_BOTH, which fails the plain ICONIFIED test above. This
                // branch hides to the tray but shows no balloon message.
                if(e.getNewState() == (Frame.ICONIFIED|Frame.MAXIMIZED_BOTH)){
                    try{
                        tray.add(trayIcon);
                        mainFrame.setVisible(false);
                        System.out.println("Added to system tray");
                    }
                    catch(AWTException ex){
                        System.out.println("Unable to add to system tray");
                    }
                }
                // Restoring or maximizing removes the tray icon, so either the window or the icon
                // is showing, not both.
                if(e.getNewState() == Frame.MAXIMIZED_BOTH || e.getNewState() == Frame.NORMAL){
                    tray.remove(trayIcon);
                    mainFrame.setVisible(true);
                    System.out.println("Tray icon removed");
                }
            }
        });

       // A class loader path has no leading slash. This names the same resource as
       // "/images/testLogo.png" above.
       mainFrame.setIconImage(ImageIO.read(Main.class.getClassLoader().getResource("images/testLogo.png")));
        if(trayIcon != null){
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // Only a double click restores the window. A single click does nothing.
                if(e.getClickCount() >= 2){
                    mainFrame.setVisible(true);
                    mainFrame.setExtendedState(JFrame.NORMAL);
                }
            }
        });
        }
        Container content = mainFrame.getContentPane();
        JButton wifiButton = new JButton();
        wifiButton.setSize(512,512);
        Image wifiImg = ImageIO.read(Main.class.getResource("/images/wi_fi.png"));
        wifiButton.setIcon(new ImageIcon(wifiImg));
        wifiButton.setDisabledIcon(new ImageIcon(wifiImg));
        JButton bluetoothButton = new JButton();
        bluetoothButton.setSize(512,512);
        Image bluetoothImg = ImageIO.read(Main.class.getResource("/images/bluetooth.png"));
        bluetoothButton.setIcon(new ImageIcon(bluetoothImg));
        bluetoothButton.setDisabledIcon(new ImageIcon(bluetoothImg));
        // One row of two equal columns: wifiPanel on the left and bluetoothPanel on the right, in
        // the order they are added below.
        GridLayout layout = new GridLayout(1,2);
        mainFrame.setLayout(layout);



        name = new JLabel("COMPUTER NAME:");
        nameValue = new JLabel("N/A");
        // Status labels stay hidden until a connection mode is chosen.
        name.setVisible(false);
        nameValue.setVisible(false);
        ipAddress = new JLabel("IP ADDRESS:");
        ipAddressValue = new JLabel("N/A");
        ipAddress.setVisible(false);
        ipAddressValue.setVisible(false);
        connectionStatus = new JLabel("CONNECTION STATUS:");
        connectionStatusValue = new JLabel("DISCONNECTED");
        connectionStatus.setVisible(false);
        connectionStatusValue.setVisible(false);
        wifiDisconnect = new JButton("DISCONNECT");


        final JPanel bluetoothPanel = new JPanel();
        bluetoothPanel.setLayout(new BoxLayout(bluetoothPanel, BoxLayout.Y_AXIS));
        bluetoothPanel.add(bluetoothButton);

        localAddress = new JLabel("LOCAL DEVICE ADDRESS:");
        localAddressValue = new JLabel("N/A");
        localAddress.setVisible(false);
        localAddressValue.setVisible(false);
        localName = new JLabel("LOCAL DEVICE NAME:");
        localNameValue = new JLabel("N/A");
        localName.setVisible(false);
        localNameValue.setVisible(false);
        remoteAddress = new JLabel("REMOTE DEVICE ADDRESS:");
        remoteAddressValue = new JLabel("N/A");
        remoteAddress.setVisible(false);
        remoteAddressValue.setVisible(false);
        remoteName = new JLabel("REMOTE DEVICE NAME:");
        remoteNameValue = new JLabel("N/A");
        remoteName.setVisible(false);
        remoteNameValue.setVisible(false);
        connectionInfo = new JLabel("CURRENT CONNECTION STATUS:");
        connectionInfoValue = new JLabel("N/A");
        connectionInfo.setVisible(false);
        connectionInfoValue.setVisible(false);
        bluetoothDisconnect = new JButton("DISCONNECT");

        final JPanel wifiPanel = new JPanel();
        wifiPanel.setLayout(new BoxLayout(wifiPanel, BoxLayout.Y_AXIS));
        wifiPanel.add(wifiButton);

        content.add(wifiPanel);
        content.add(bluetoothPanel);


        // Starts the wifi server on its own thread, then replaces the right-hand panel's button
        // with the wifi status labels. The wifi details are shown in bluetoothPanel, not
        // wifiPanel.
        wifiButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                SSM = new ServerSocketMain();

                mmWifiThread = new Thread(SSM);
                mmWifiThread.start();

                // The button is disabled but left visible. Its disabled icon is the same image, so
                // it does not grey out.
                wifiButton.setEnabled(false);
                bluetoothButton.setVisible(false);
                bluetoothPanel.remove(bluetoothButton);

                // Eight rows: six labels, the separator and the disconnect button.
                bluetoothPanel.setLayout(new GridLayout(8, 1));

                bluetoothPanel.add(Main.name);
                Main.name.setFont(Main.name.getFont().deriveFont(Font.BOLD, 16f));
                bluetoothPanel.add(Main.nameValue);
                // A left inset of 50 indents each value under its heading.
                Main.nameValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.nameValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                bluetoothPanel.add(Main.ipAddress);
                Main.ipAddress.setFont(Main.ipAddress.getFont().deriveFont(Font.BOLD, 16f));
                bluetoothPanel.add(Main.ipAddressValue);
                Main.ipAddressValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.ipAddressValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                bluetoothPanel.add(Main.connectionStatus);
                Main.connectionStatus.setFont(Main.connectionStatus.getFont().deriveFont(Font.BOLD, 16f));
                bluetoothPanel.add(Main.connectionStatusValue);
                Main.connectionStatusValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.connectionStatusValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                bluetoothPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
                bluetoothPanel.add(Main.wifiDisconnect);
                Main.wifiDisconnect.setFont(Main.wifiDisconnect.getFont().deriveFont(24f));

                Main.ipAddress.setVisible(true);
                Main.ipAddressValue.setVisible(true);
                Main.name.setVisible(true);
                Main.nameValue.setVisible(true);
                Main.connectionStatus.setVisible(true);
                Main.connectionStatusValue.setVisible(true);
                bluetoothPanel.setBorder(BorderFactory.createTitledBorder(null, "Wifi connection",
                        TitledBorder.CENTER, TitledBorder.TOP, new Font("Arial", Font.BOLD, 16), Color.BLUE));

                bluetoothPanel.repaint();

            }
        });

        bluetoothButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exact match on the os.name property. Returning here means no thread is started
                // and the layout is untouched.
                if(System.getProperty("os.name").equals("Mac OS X")){
                    JOptionPane.showMessageDialog(mainFrame,
                            "MouseDroid Bluetooth is not supported on Mac OS X");
                    return;
                }
                SPP = new SimpleSPPServer();
                mmBluetoothThread = new Thread(SPP);
                mmBluetoothThread.start();

                bluetoothButton.setEnabled(false);
                wifiButton.setVisible(false);
                wifiPanel.remove(wifiButton);

                // Twelve rows: ten labels, the separator and the disconnect button.
                wifiPanel.setLayout(new GridLayout(12, 1));

                wifiPanel.add(Main.localName);
                Main.localName.setFont(Main.localName.getFont().deriveFont(Font.BOLD, 16f));
                wifiPanel.add(Main.localNameValue);
                Main.localNameValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.localNameValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                wifiPanel.add(Main.localAddress);
                Main.localAddress.setFont(Main.localAddress.getFont().deriveFont(Font.BOLD, 16f));
                wifiPanel.add(Main.localAddressValue);
                Main.localAddressValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.localAddressValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                wifiPanel.add(Main.remoteAddress);
                Main.remoteAddress.setFont(Main.remoteAddress.getFont().deriveFont(Font.BOLD, 16f));
                wifiPanel.add(Main.remoteAddressValue);
                Main.remoteAddressValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.remoteAddressValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));
                wifiPanel.add(Main.remoteName);
                Main.remoteName.setFont(Main.remoteName.getFont().deriveFont(Font.BOLD, 16f));
                wifiPanel.add(Main.remoteNameValue);
                Main.remoteNameValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.remoteNameValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));

                wifiPanel.add(Main.connectionInfo);
                Main.connectionInfo.setFont(Main.connectionInfo.getFont().deriveFont(Font.BOLD, 16f));
                wifiPanel.add(Main.connectionInfoValue);
                Main.connectionInfoValue.setBorder(new EmptyBorder(0, 50, 0, 0));
                Main.connectionInfoValue.setFont(new Font("Lucida sans regular", Font.BOLD, 32));

                wifiPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
                wifiPanel.add(Main.bluetoothDisconnect);
                Main.bluetoothDisconnect.setFont(Main.bluetoothDisconnect.getFont().deriveFont(24f));

                Main.localAddress.setVisible(true);
                Main.localAddressValue.setVisible(true);
                Main.localNameValue.setVisible(true);
                Main.localName.setVisible(true);
                Main.remoteAddress.setVisible(true);
                Main.remoteAddressValue.setVisible(true);
                Main.remoteName.setVisible(true);
                Main.remoteNameValue.setVisible(true);
                Main.connectionInfo.setVisible(true);
                Main.connectionInfoValue.setVisible(true);

                wifiPanel.setBorder(BorderFactory.createTitledBorder(null, "Bluetooth connection",
                        TitledBorder.CENTER, TitledBorder.TOP, new Font("Arial", Font.BOLD, 16), Color.BLUE));

                wifiPanel.repaint();
            }
        });

        // Puts the left panel back in its starting state, with only the wifi button in a vertical
        // BoxLayout, before the Bluetooth side is closed.
        bluetoothDisconnect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                wifiPanel.removeAll();
                wifiPanel.setBorder(null);
                wifiPanel.setLayout(new BoxLayout(wifiPanel, BoxLayout.Y_AXIS));
                wifiPanel.add(wifiButton);
                wifiButton.setVisible(true);
                wifiButton.setEnabled(true);
                bluetoothButton.setEnabled(true);

                mainFrame.repaint();

                SPP.closeBluetooth();
            }
        });
        // Each socket is closed only if it exists and is still open. A failed close is printed and
        // the panel reset still runs.
        wifiDisconnect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

               if(SSM.hostnameServer != null && !SSM.hostnameServer.isClosed()){
                   try {
                       SSM.hostnameServer.close();
                       System.out.println("Hostname closed");
                   }
                   catch(IOException e1){
                       e1.printStackTrace();
                   }
               }
                if(SSM.serverSocket != null && !SSM.serverSocket.isClosed()){
                    try{
                        // The accepted client is closed before the listening socket.
                        if(SSM.client != null){
                            SSM.client.close();
                        }
                        SSM.serverSocket.close();
                        System.out.println("SSM closed");

                    }
                    catch(IOException e1){
                        e1.printStackTrace();
                    }
                }
                connectionStatusValue.setText("DISCONNECTED");
                connectionStatusValue.setForeground(Color.BLACK);
                // The right panel goes back to holding only the Bluetooth button, matching its
                // state at startup.
                bluetoothPanel.removeAll();
                bluetoothPanel.setBorder(null);
                bluetoothPanel.setLayout(new BoxLayout(bluetoothPanel, BoxLayout.Y_AXIS));
                bluetoothPanel.add(bluetoothButton);
                bluetoothButton.setVisible(true);
                bluetoothButton.setEnabled(true);
                wifiButton.setEnabled(true);

                mainFrame.repaint();

                renewWifi();
            }
        });



        mainFrame.setResizable(false);
        mainFrame.setVisible(true);

        // pack sizes the frame to its components' preferred sizes. setLocationRelativeTo(null)
        // then centres it on screen.
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setFocusable(true);
        bluetoothPanel.setFocusable(true);



        consoleText.setEditable(false);
        scrollBox.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Auto-scroll: when the maximum grows because text was appended, jump to the bottom.
        // Remembering the last maximum means scrolling by hand, with no new text, is left alone.
        scrollBox.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            int maximum;
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if(e.getAdjustable().getMaximum() != maximum){
                    maximum = e.getAdjustable().getMaximum();
                    e.getAdjustable().setValue(maximum);
                }
            }
        });
        copyClipBoard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringSelection stringSelection = new StringSelection(consoleText.getText());
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                clip.setContents(stringSelection, null);
            }
        });



        KeyListener consoleStart = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                char key = e.getKeyChar();
                // Backquote and tilde are the same key, unshifted and shifted, on common layouts.
                // consoleShowing stops a second console window from opening.
                if((key == '`' || key == '~') && !consoleShowing){
                    showConsole();
                }
                System.out.println("Hey");
            }

            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {

            }
        };
        // Key events reach only the focused component. That is why the frame and the panel are
        // both made focusable above.
        mainFrame.addKeyListener(consoleStart);
        bluetoothPanel.addKeyListener(consoleStart);

    }

    /**
     * scrollBox and copyClipBoard are single shared components. Adding them to a new frame moves
     * them there, so the console text built up so far is kept each time it reopens.
     */
    private static void showConsole() {
        consoleShowing = true;
        JFrame console = new JFrame("Console");
        console.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        console.setSize(400,300);
        console.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                consoleShowing = false;
                super.windowClosed(e);
            }
        });
        console.getContentPane().add(scrollBox);
        console.getContentPane().add(copyClipBoard, BorderLayout.SOUTH);
        console.setVisible(true);
        console.setResizable(false);
    }

    /**
     * Clears the static wifiShowing flag through the old instance, then replaces SSM. The
     * replacement is not started here; only the wifi button starts a server thread.
     */
    public static void renewWifi(){
        SSM.wifiShowing = false;
        SSM = new ServerSocketMain();
    }
    /**
     * Resets the remote fields to their initial "N/A" and "DISCONNECTED" values, closes the open
     * connection if there is one, and replaces SPP without starting it.
     */
    public static void renewBluetooth(){
        System.out.println("Has it exited the loop?");

        remoteAddressValue.setText("N/A");
        remoteAddressValue.setForeground(Color.BLACK);
        remoteNameValue.setText("N/A");
        remoteNameValue.setForeground(Color.BLACK);
        connectionInfoValue.setText("DISCONNECTED");
        connectionInfoValue.setForeground(Color.BLACK);
        if(SPP.connection != null){
            try{
                SPP.connection.close();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
        SPP = new SimpleSPPServer();


    }

    /**
     * The stack trace goes into the console text area, where "Copy to clipboard" can capture it,
     * and also to standard error.
     */
    public static void handleException(Exception e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            consoleText.append(sw.toString());

        e.printStackTrace();
    }


}
