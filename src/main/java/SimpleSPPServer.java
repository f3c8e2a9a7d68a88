import java.awt.AWTException;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class SimpleSPPServer implements Runnable {

    public static boolean bluetoothShowing;
    public static boolean alive;
    public String devName;
    public String localDevName;
    public StreamConnection connection;
    private StreamConnectionNotifier notifier;
    private InputStream input;

    public SimpleSPPServer(){

    }

    @Override
    public void run() {
        bluetoothShowing = true;
        try{
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevName = localDevice.getFriendlyName();
            Main.localNameValue.setText(localDevName);
            Main.localAddressValue.setText(localDevice.getBluetoothAddress());
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=MouseDroid");
            connection = notifier.acceptAndOpen();
        }
        catch(IOException e){
            // DISCONNECT closes the service while it waits
            if(bluetoothShowing){
                Main.handleException(e);
            }
            return;
        }
        alive = true;
        try{
            RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection);
            devName = remoteDevice.getFriendlyName(false);
            Main.remoteNameValue.setText(devName);
            Main.remoteAddressValue.setText(remoteDevice.getBluetoothAddress());
            Main.connectionInfoValue.setText("CONNECTED");
            Main.connectionInfoValue.setForeground(Color.GREEN);
            input = connection.openInputStream();
            ServerSocketMain.readCommands(input);
        }
        catch(IOException | AWTException e){
            if(bluetoothShowing){
                Main.handleException(e);
            }
        }
        alive = false;
        closeService();
        Main.renewBluetooth();
        if(bluetoothShowing){
            Main.mmBluetoothThread = new Thread(Main.SPP);
            Main.mmBluetoothThread.start();
        }
    }

    public void closeBluetooth() {
        bluetoothShowing = false;
        closeService();
    }

    private void closeService() {
        try{
            // the link stays up until its stream is closed too
            if(input != null){
                input.close();
            }
            if(connection != null){
                connection.close();
            }
            if(notifier != null){
                notifier.close();
            }
        }
        catch(IOException e){
            Main.handleException(e);
        }
    }
}
