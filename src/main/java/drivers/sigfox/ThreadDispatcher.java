/*
 * Listens on the callback port and hands each accepted connection, with the driver, to a
 * CallbackThread run on a fixed pool of 100 threads. The accept loop stops once the driver's end()
 * closes the server socket, and end() also shuts down the pool.
 */
package drivers.sigfox;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadDispatcher extends Thread {
    
    public ThreadPoolExecutor executor;
    public ServerSocket callbackSocket;
    public Driver driver;
    
    public ThreadDispatcher(int callbackport, Driver d) throws Exception {
        driver = d;
        try {
            callbackSocket = new ServerSocket(callbackport);
            // The 3 s timeout wakes accept regularly, so the loop rechecks isClosed even when no
            // connection arrives.
            callbackSocket.setSoTimeout(3000);
        }
        catch (IOException e) {
            throw new Exception(e.getMessage());
        }
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(100);
    }
    
    @Override
    public void run() {
        Socket connectionSocket = null;

        while (!callbackSocket.isClosed()) {
            try {
                connectionSocket = callbackSocket.accept();
                CallbackThread cbt = new CallbackThread(connectionSocket, driver);
                executor.execute(cbt);
            } catch (SocketTimeoutException _sste) {
            } catch (Exception e) {
                try {
                    connectionSocket.close();
                } catch (Exception _x) {
                }
            }
        }
    }
}
