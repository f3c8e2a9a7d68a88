import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

// Main.main runs once in a JVM, so every test shares one start, in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    static JButton wifiButton, bluetoothButton;
    static Robot robot;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Main.main(new String[0]);
        Container content = Main.mainFrame.getContentPane();
        wifiButton = (JButton) ((Container) content.getComponent(0)).getComponent(0);
        bluetoothButton = (JButton) ((Container) content.getComponent(1)).getComponent(0);
        robot = new Robot();
    }

    @Test
    public void a_startOpensWindowAndHoldsInstanceLock() throws Exception {
        assertTrue(Main.mainFrame.isVisible());
        assertTrue(wifiButton.isShowing() && bluetoothButton.isShowing());
        System.gc();
        Thread.sleep(500);
        assertThrows(BindException.class, () -> new ServerSocket(9999));
    }

    @Test
    public void b_minimisingHidesInTrayWhereThereIsOne() throws Exception {
        setState(Frame.ICONIFIED);
        assertTrue(Arrays.asList(Main.tray.getTrayIcons()).contains(Main.trayIcon));
        assertFalse(Main.mainFrame.isVisible());
        setState(Frame.NORMAL);
        assertEquals(0, Main.tray.getTrayIcons().length);
        assertTrue(Main.mainFrame.isVisible());
        SystemTray tray = Main.tray;
        Main.tray = null;
        try{
            setState(Frame.ICONIFIED);
            assertTrue(Main.mainFrame.isVisible());
            setState(Frame.NORMAL);
        }
        finally{
            Main.tray = tray;
        }
    }

    @Test
    public void c_backquoteOpensConsoleThatShowsAndCopiesErrors() throws Exception {
        Point frame = Main.mainFrame.getLocationOnScreen();
        robot.mouseMove(frame.x + 10, frame.y + 10);
        Main.mainFrame.requestFocus();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_BACK_QUOTE);
        robot.keyRelease(KeyEvent.VK_BACK_QUOTE);
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.getTitle().equals("Console") && f.isVisible()));
        Main.handleException(new IOException("phone lost"));
        assertTrue(Main.consoleText.getText().contains("java.io.IOException: phone lost"));
        click(Main.copyClipBoard);
        assertEquals(Main.consoleText.getText(),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void d_commandsSkipBadLines() throws Exception {
        robot.mouseMove(300, 300);
        ServerSocketMain.readCommands(new ByteArrayInputStream(
                "MOVE 5\nMOVE a b\n\nJUMP 1 2\nMOVE 1 2 3\nLEFT_CLICK now\nMOVE 7 8\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(new Point(307, 308), MouseInfo.getPointerInfo().getLocation());
    }

    @Test
    public void e_wifiPhoneMovesAndClicksPointer() throws Exception {
        String console = Main.consoleText.getText();
        click(wifiButton);
        try(Socket hostname = connect(9997)){
            assertEquals(InetAddress.getLocalHost().getHostName(), new BufferedReader(
                    new InputStreamReader(hostname.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
        List<Integer> pressed = new CopyOnWriteArrayList<>();
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if(e.getID() == MouseEvent.MOUSE_PRESSED) pressed.add(((MouseEvent) e).getButton());
        }, AWTEvent.MOUSE_EVENT_MASK);
        Point start = wifiButton.getLocationOnScreen();
        robot.mouseMove(start.x + 100, start.y + 100);
        try(Socket phone = connect(9998)){
            waitFor(() -> Main.connectionStatusValue.getText().equals("CONNECTED"));
            send(phone.getOutputStream(), "MOVE 40 25\nMOVE forty\nMOVE -10 5\nLEFT_CLICK\nRIGHT_CLICK\n");
            waitFor(() -> pressed.size() == 2);
            assertEquals(new Point(start.x + 130, start.y + 130), MouseInfo.getPointerInfo().getLocation());
            assertEquals(Arrays.asList(MouseEvent.BUTTON1, MouseEvent.BUTTON3), pressed);
            assertTrue(ServerSocketMain.alive);
        }
        waitFor(() -> Main.connectionStatusValue.getText().equals("DISCONNECTED"));
        try(Socket second = connect(9998)){
            waitFor(() -> Main.connectionStatusValue.getText().equals("CONNECTED"));
            click(Main.wifiDisconnect);
        }
        assertThrows(ConnectException.class, () -> new Socket("localhost", 9997));
        assertThrows(ConnectException.class, () -> new Socket("localhost", 9998));
        click(wifiButton);
        connect(9998).close();
        click(Main.wifiDisconnect);
        Thread.sleep(500);
        assertEquals(console, Main.consoleText.getText());
    }

    @Test
    public void f_bluetoothPhoneMovesPointerOneAfterAnother() throws Exception {
        String console = Main.consoleText.getText();
        click(bluetoothButton);
        robot.mouseMove(200, 200);
        CountDownLatch leave = new CountDownLatch(1);
        String[] phone = bluetoothPhone("MOVE 40 25\nMOVE 1\nMOVE -10 5\n", leave);
        waitFor(() -> Main.connectionInfoValue.getText().equals("CONNECTED"));
        assertEquals(phone[0], Main.remoteNameValue.getText());
        assertEquals(phone[1], Main.remoteAddressValue.getText());
        waitFor(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(230, 230)));
        leave.countDown();
        waitFor(() -> Main.connectionInfoValue.getText().equals("DISCONNECTED"));
        assertEquals("N/A", Main.remoteNameValue.getText());
        assertEquals("N/A", Main.remoteAddressValue.getText());
        bluetoothPhone("", new CountDownLatch(1));
        waitFor(() -> Main.connectionInfoValue.getText().equals("CONNECTED"));
        click(Main.bluetoothDisconnect);
        waitFor(() -> !SimpleSPPServer.alive);
        String[] url = {""};
        EmulatorTestsHelper.runNewEmulatorStack(() -> url[0] = findService()).join();
        assertEquals(null, url[0]);
        assertEquals(console, Main.consoleText.getText());
    }

    // A phone on its own emulated device; it answers with its name and address, and leaves when told
    private static String[] bluetoothPhone(String lines, CountDownLatch leave) throws Exception {
        String[] device = new String[2];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try{
                device[0] = LocalDevice.getLocalDevice().getFriendlyName();
                device[1] = LocalDevice.getLocalDevice().getBluetoothAddress();
                String url = findService();
                for(int i = 0; url == null && i < 5; i++){
                    url = findService();
                }
                StreamConnection connection = (StreamConnection) Connector.open(url);
                OutputStream out = connection.openOutputStream();
                send(out, lines);
                leave.await();
                out.close();
                connection.close();
            }
            catch(Exception e){
                throw new RuntimeException(e);
            }
        });
        return device;
    }

    private static String findService() {
        try{
            return LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    private static void send(OutputStream out, String lines) throws IOException {
        out.write(lines.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void setState(int state) throws Exception {
        SwingUtilities.invokeAndWait(() -> Main.mainFrame.dispatchEvent(
                new WindowEvent(Main.mainFrame, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, state)));
    }

    private static void click(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static Socket connect(int port) throws Exception {
        for(int i = 0; ; i++){
            try{
                return new Socket("localhost", port);
            }
            catch(ConnectException e){
                if(i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; i < 300 && !condition.getAsBoolean(); i++){
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
