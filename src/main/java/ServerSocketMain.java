import java.awt.AWTException;
import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class ServerSocketMain implements Runnable {

    public static boolean wifiShowing;
    public static boolean alive;
    public String ipAddress;
    public ServerSocket hostnameServer;
    public ServerSocket serverSocket;
    public Socket client;

    public ServerSocketMain(){

    }

    @Override
    public void run() {
        wifiShowing = true;
        try {
            final String hostName = InetAddress.getLocalHost().getHostName();
            ipAddress = localIpAddress();
            Main.nameValue.setText(hostName);
            Main.ipAddressValue.setText(ipAddress);
            hostnameServer = new ServerSocket(9997);
            serverSocket = new ServerSocket(9998);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    answerHostname(hostName);
                }
            }).start();
            while(true){
                client = serverSocket.accept();
                alive = true;
                Main.connectionStatusValue.setText("CONNECTED");
                Main.connectionStatusValue.setForeground(Color.GREEN);
                try{
                    readCommands(client.getInputStream());
                }
                catch(IOException e){
                    // DISCONNECT closes the client while it is read
                    if(!client.isClosed()){
                        Main.handleException(e);
                    }
                }
                client.close();
                alive = false;
                Main.connectionStatusValue.setText("DISCONNECTED");
                Main.connectionStatusValue.setForeground(Color.BLACK);
            }
        }
        catch(IOException | AWTException e){
            if(serverSocket == null || !serverSocket.isClosed()){
                Main.handleException(e);
            }
        }
    }

    private void answerHostname(String hostName) {
        while(!hostnameServer.isClosed()){
            try(Socket socket = hostnameServer.accept()){
                OutputStream out = socket.getOutputStream();
                out.write((hostName + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            catch(IOException e){
                if(!hostnameServer.isClosed()){
                    Main.handleException(e);
                }
            }
        }
    }

    private static String localIpAddress() throws IOException {
        for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())){
            if(!networkInterface.isUp() || networkInterface.isLoopback()){
                continue;
            }
            for(InetAddress address : Collections.list(networkInterface.getInetAddresses())){
                if(address instanceof Inet4Address){
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLocalHost().getHostAddress();
    }

    // The phone's mouse commands, one a line, over Wi-Fi and Bluetooth alike
    static void readCommands(InputStream in) throws IOException, AWTException {
        Robot robot = new Robot();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while((line = reader.readLine()) != null){
            String[] words = line.trim().split("\\s+");
            if(words.length == 3 && words[0].equals("MOVE")){
                try{
                    int dx = Integer.parseInt(words[1]);
                    int dy = Integer.parseInt(words[2]);
                    Point location = MouseInfo.getPointerInfo().getLocation();
                    robot.mouseMove(location.x + dx, location.y + dy);
                }
                catch(NumberFormatException e){
                    // not a move: skipped
                }
            }
            else if(words.length == 1 && words[0].equals("LEFT_CLICK")){
                click(robot, InputEvent.BUTTON1_DOWN_MASK);
            }
            else if(words.length == 1 && words[0].equals("RIGHT_CLICK")){
                click(robot, InputEvent.BUTTON3_DOWN_MASK);
            }
        }
    }

    private static void click(Robot robot, int button) {
        robot.mousePress(button);
        robot.mouseRelease(button);
    }
}
