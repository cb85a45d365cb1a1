/*
 * Scans a range of three-part group addresses on a background thread, sending one read request per
 * address. The constructor starts the thread itself, so creating a Scanner begins the scan. During
 * the scan, tool controls are disabled and the current address is shown. Afterwards the tools
 * follow the monitor's active flag and the address display is hidden, even after an error.
 */
package plugins.knxutil;

import com.raldabex.Knx;

public class Scanner extends Thread {
    private final Knx server;
    private final int from1;
    private final int from2;
    private final int from3;
    private final int to1;
    private final int to2;
    private final int to3;

    public Scanner(Knx server, int from1, int from2, int from3, int to1, int to2, int to3) {
        this.server = server;
        this.from1 = from1;
        this.from2 = from2;
        this.from3 = from3;
        this.to1 = to1;
        this.to2 = to2;
        this.to3 = to3;
        // Called last, so that every bound is assigned before run can read it.
        start();
    }

    @Override
    public void run() {

        try {
            KnxUtil.uiSet("monitor.tools","enabled","false");
            KnxUtil.uiSet("monitor.scan.curraddr", "visible", "true");
            KnxUtil.uiSet("monitor.scan.curraddr", "text", "");
            for (int a1 = from1; a1 <= to1 && a1 <= 31; a1++) {
                // Only the first main group starts at from2 and only the last stops at to2; the
                // others cover 0 to 7. The third part works the same way over 0 to 255. So 1/7/250
                // to 2/0/3 reads 1/7/250 through 1/7/255, then 2/0/0 through 2/0/3.
                for (int a2 = a1 == from1 ? from2 : 0; a2 <= (a1 == to1 ? to2 : 7); a2++) {
                    for (int a3 = a1 == from1 && a2 == from2 ? from3 : 0; a3 <= (a1 == to1 && a2 == to2 ? to3 : 255); a3++) {
                        String group = a1 + "/" + a2 + "/" + a3;
                        KnxUtil.uiSet("monitor.scan.curraddr", "text", group);
                        server.read("1", group, false);
                    }
                }
            }
        } catch (InterruptedException iex) {
            // ignore
        } catch (Exception ex) {
            KnxUtil.log(0, "Error while scanning: " + KnxUtil.getStackTrace(ex));
        }
        KnxUtil.uiSet("monitor.tools","enabled", String.valueOf(KnxUtil.monitorActive));
        KnxUtil.uiSet("monitor.scan.curraddr", "visible", "false");
    }
}
