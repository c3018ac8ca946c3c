// A stand-in for the telephony server the operator panel talks to, for trying and testing the
// held-calls plug-in; not a real PBX. Run: java stubs/TelephonyServer.java PORT
// Stdin commands: hold <id> <number> <name...>, callerid <id> <number> <name...>, hangup <id>

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Keeps held calls and serves them, one line per event, to every connected client. */
public class TelephonyServer {
    private static Object lock = new Object();
    // Held call id to {name, number, note, time held}
    private static LinkedHashMap<String, String[]> heldCalls = new LinkedHashMap<String, String[]>();
    private static List<PrintWriter> clients = new ArrayList<PrintWriter>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + server.getLocalPort());
        System.out.flush();

        new Thread(new Runnable() {
            public void run() {
                readCommands();
            }
        }).start();

        while (true) {
            final Socket socket = server.accept();

            new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    private static void readCommands() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line = null;

            while ((line = in.readLine()) != null) {
                String[] field = line.split(" ", 4);

                synchronized (lock) {
                    if (field[0].equals("hold")) {
                        hold(field[1], field[3], field[2], "");
                    } else if (field[0].equals("callerid") && heldCalls.containsKey(field[1])) {
                        heldCalls.get(field[1])[0] = field[3];
                        heldCalls.get(field[1])[1] = field[2];
                        broadcast("callerid\t" + field[1] + "\t" + field[3] + "\t" + field[2]);
                    } else if (field[0].equals("hangup") && heldCalls.remove(field[1]) != null) {
                        broadcast("unheld\t" + field[1]);
                    }
                }
            }
        } catch (IOException e) {
            // Without stdin the server keeps serving clients
        }
    }

    private static void serve(Socket socket) {
        PrintWriter out = null;

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);

            synchronized (lock) {
                for (String id : heldCalls.keySet()) {
                    out.println(heldLine(id));
                }
                clients.add(out);
            }

            String line = null;

            while ((line = in.readLine()) != null) {
                System.out.println("got " + line);
                System.out.flush();
                String[] field = line.split("\t", -1);

                synchronized (lock) {
                    if (field[0].equals("transfer")) {
                        if (field[2].equals("hold") && heldCalls.remove(field[1]) != null) {
                            broadcast("unheld\t" + field[1]);
                        }
                        if (field[4].equals("hold") && !heldCalls.containsKey(field[1])) {
                            hold(field[1], field[2] + " " + field[3], "", "");
                        }
                    } else if (field[0].equals("note") && heldCalls.containsKey(field[1])) {
                        heldCalls.get(field[1])[2] = field[3];
                        broadcast("note\t" + field[1] + "\t" + field[3]);
                    }
                }
            }
        } catch (IOException e) {
            // The client went away
        }

        synchronized (lock) {
            clients.remove(out);
        }
    }

    // Callers hold the lock
    private static void hold(String id, String name, String number, String note) {
        heldCalls.put(id, new String[] {name, number, note, String.valueOf(System.currentTimeMillis())});
        broadcast(heldLine(id));
    }

    private static String heldLine(String id) {
        return "held\t" + id + "\t" + String.join("\t", heldCalls.get(id));
    }

    private static void broadcast(String line) {
        for (PrintWriter client : clients) {
            client.println(line);
        }
    }
}
