// Stand-in for the phone app, which is not part of this project: it sends the lines of its
// standard input to the computer as the phone's mouse commands, over Wi-Fi or Bluetooth.
//   java -cp target/mousedroid-1.0.jar stubs/Phone.java wifi HOST
//   java -cp target/mousedroid-1.0.jar -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost stubs/Phone.java bluetooth
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Phone {

    public static void main(String[] args) throws IOException {
        if(args.length == 2 && args[0].equals("wifi")){
            try(Socket hostname = new Socket(args[1], 9997)){
                System.out.println("Host name: " + new BufferedReader(new InputStreamReader(
                        hostname.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
            try(Socket socket = new Socket(args[1], 9998)){
                send(socket.getOutputStream());
            }
        }
        else if(args.length == 1 && args[0].equals("bluetooth")){
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if(url == null){
                System.err.println("No Serial Port service found");
                System.exit(1);
            }
            System.out.println("Connecting to " + url);
            StreamConnection connection = (StreamConnection) Connector.open(url);
            OutputStream out = connection.openOutputStream();
            send(out);
            out.close();
            connection.close();
            System.exit(0);
        }
        else{
            System.err.println("Usage: Phone wifi HOST | Phone bluetooth");
            System.exit(2);
        }
    }

    private static void send(OutputStream out) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while((line = in.readLine()) != null){
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
