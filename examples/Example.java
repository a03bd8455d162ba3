import com.welberel.hwsdk.WelberelFPMultiTerminal;
import com.welberel.hwsdk.WelberelFPTerminal;

/**
 * Finds the terminals on the network, connects to each and prints who it is.
 */
public class Example {
    public static void main(String[] args) {
        WelberelFPMultiTerminal terminals = new WelberelFPMultiTerminal();
        System.out.println("Terminals found: " + terminals.discoverAll());
        terminals.activateAll();
        for (WelberelFPTerminal t : terminals)
            System.out.println(t.getSerialNumber() + " at " + t.getIPAddress() + ": " + t.getVersion()
                    + ", " + t.getHardwareType() + ", display " + t.getDisplayType());
        terminals.deactivateAll();
    }
}
